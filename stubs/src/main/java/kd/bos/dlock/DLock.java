// Stand-in for the platform's distributed lock: an in-process lock per key; tryLock fails only
// while the same key is held.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public String getKey() {
        return key;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            return HELD.add(key);
        }
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(key);
        }
    }
}
