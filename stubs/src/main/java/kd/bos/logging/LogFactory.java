// Stand-in for the platform's log factory: loggers that print "[LEVEL] logger-name - message" to
// stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getName();
        return new Log() {
            // isInfoEnabled is fixed at true in this stub, whatever level is configured, unlike
            // the platform logger, which follows its logging configuration.
            public boolean isInfoEnabled() {
                return true;
            }

            public void info(String format, Object... args) {
                print("INFO", name, format, args);
            }

            public void warn(String format, Object... args) {
                print("WARN", name, format, args);
            }

            public void error(String format, Object... args) {
                print("ERROR", name, format, args);
            }
        };
    }

    private static void print(String level, String name, String format, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        String text = String.valueOf(format);
        int placeholders = (text.length() - text.replace("{}", "").length()) / 2;
        Throwable thrown = null;
        if (a.length > placeholders && a[a.length - 1] instanceof Throwable t) {
            thrown = t;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : a) {
            int at = text.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(text, from, at).append(arg);
            from = at + 2;
        }
        sb.append(text.substring(from));
        synchronized (System.err) {
            System.err.println("[" + level + "] " + name + " - " + sb);
            if (thrown != null) {
                thrown.printStackTrace();
            }
        }
    }
}
