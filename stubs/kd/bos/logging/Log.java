// Stand-in for the platform's log interface; messages take {} placeholders.
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
