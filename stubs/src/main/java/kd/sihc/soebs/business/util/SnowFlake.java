// Stand-in for the sibling app's id generator: unique, increasing long ids made of a timestamp,
// the data-centre and worker ids and a per-millisecond sequence.
package kd.sihc.soebs.business.util;

public class SnowFlake {

    private static final long EPOCH = 1577836800000L;

    private final long workerId;
    private final long dataCenterId;
    private long lastMillis = -1L;
    private long sequence;

    public SnowFlake(long workerId, long dataCenterId) {
        this.workerId = workerId & 0x1F;
        this.dataCenterId = dataCenterId & 0x1F;
    }

    public synchronized long nextId() {
        long now = System.currentTimeMillis();
        if (now < lastMillis) {
            now = lastMillis;
        }
        if (now == lastMillis) {
            sequence = (sequence + 1) & 0xFFF;
            if (sequence == 0) {
                while (now <= lastMillis) {
                    now = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0;
        }
        lastMillis = now;
        return ((now - EPOCH) << 22) | (dataCenterId << 17) | (workerId << 12) | sequence;
    }
}
