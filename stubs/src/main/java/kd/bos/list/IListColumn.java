// Stand-in for the platform's list column interface: only the member this project calls.
package kd.bos.list;

public interface IListColumn {

    void setFixed(boolean fixed);
}
