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

    /** Writes the message with each "{}" filled by the next argument. */
    public void info(String message, Object... args) {
        String text = message;
        for (Object arg : args) {
            text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(text);
    }
}
