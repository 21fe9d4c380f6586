// Stand-in for the platform's enum of a form's operation status: only the constants this project uses.
package kd.bos.bill;

public enum OperationStatus {
    VIEW,
    ADDNEW
}
