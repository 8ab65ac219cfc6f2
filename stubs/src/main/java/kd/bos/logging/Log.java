// Stand-in for the platform's logger interface: {} placeholders are filled from the arguments; a
// Throwable left over as the last argument is printed with its stack trace.
package kd.bos.logging;

public interface Log {
    boolean isInfoEnabled();

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
