// Stand-in for the platform's logger interface: only the calls the project makes.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message, Throwable error);
}
