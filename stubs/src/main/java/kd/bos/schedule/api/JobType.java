// Stand-in for the platform's job type enum.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
