/*
 * Static logging front for the library: every call goes to one shared tagged logger, and
 * isDebugEnabled lets callers skip building costly messages.
 */
package qb.report.core;

public class ReportLog {
    public static TagLoggers.TagLogger logger = TagLoggers.create("AcmeReport", ReportLog.class.getName());

    public static void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    public static void error(Throwable throwable, String format, Object... arguments) {
        logger.error(throwable, format, arguments);
    }

    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public static void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }
}
