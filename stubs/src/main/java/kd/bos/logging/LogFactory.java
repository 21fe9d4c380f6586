// Stand-in for the platform's logger factory: a plain logger writing to stderr. Info lines appear
// only when the system property standin.log is set; errors always get one line (with the stack
// trace when standin.log is set). Standard output stays untouched.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new StderrLog(type == null ? "log" : type.getSimpleName());
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private static boolean verbose() {
            return System.getProperty("standin.log") != null;
        }

        @Override
        public void info(String message) {
            if (verbose()) {
                System.err.println("INFO  " + name + " " + message);
            }
        }

        @Override
        public void info(String format, Object... args) {
            if (!verbose()) {
                return;
            }
            System.err.println("INFO  " + name + " " + fill(format, args));
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }

        @Override
        public void error(String message, Throwable error) {
            System.err.println("ERROR " + name + " " + message + (error == null ? "" : " " + error));
            if (error != null && verbose()) {
                error.printStackTrace();
            }
        }

        private static String fill(String format, Object[] args) {
            if (format == null || args == null || args.length == 0) {
                return String.valueOf(format);
            }
            StringBuilder out = new StringBuilder();
            int from = 0;
            int arg = 0;
            while (true) {
                int at = format.indexOf("{}", from);
                if (at < 0 || arg >= args.length) {
                    break;
                }
                out.append(format, from, at).append(args[arg++]);
                from = at + 2;
            }
            return out.append(format.substring(from)).toString();
        }
    }
}
