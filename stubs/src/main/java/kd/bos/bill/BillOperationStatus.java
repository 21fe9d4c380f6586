// Stand-in for the platform's enum of a bill's operation status: only the constant this project uses.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
