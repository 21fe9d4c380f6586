// Stand-in for the platform's transaction entry point: a plain handle, nothing is undone.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }
}
