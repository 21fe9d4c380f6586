// Stand-in for the platform's query result set: only named as a return type.
package kd.bos.algo;

public interface DataSet {
}
