package kd.bos.logging;

/** Stand-in for the host platform's log: writes to standard error, so the runner's output stays clean. */
public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + ": " + message);
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + ": " + message + " " + error);
    }
}
