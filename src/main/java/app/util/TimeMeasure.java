/*
 * Logs elapsed wall-clock times for a named measurement. start logs msg and stamps the start time.
 * Each interval logs the time since the previous interval, or since start on its first call, and
 * end logs the total since start whatever intervals came between. For example, start at 1000 and
 * intervals at 1200 and 1500 log 200 ms and 300 ms, and end at 1600 logs 600 ms.
 */
package app.util;

public class TimeMeasure {
    public final String name;
    public final long startTime;
    public static final String LOG_PREFIX = AppLog.formatTag("TimeMeasure_");

    /**
     * -1 means no interval has been logged yet, so the next interval measures from startTime.
     */
    public long lastIntervalTime = -1;

    public TimeMeasure(final String name) {
        this.startTime = System.currentTimeMillis();
        this.name = name;
    }

    public static TimeMeasure start(final String msg, final String name) {
        final TimeMeasure result = new TimeMeasure(name);
        AppLog.logDebug(LOG_PREFIX + name, msg + "");
        return result;
    }

    public void end(final String msg) {
        final long endTime = System.currentTimeMillis();
        final long elapsed = endTime - startTime;
        AppLog.logDebug(LOG_PREFIX + name, msg + " end : " + elapsed + "ms");
    }

    public void interval(final String msg) {

        final long lastIntervalTime = this.lastIntervalTime;
        final long intervalTime = System.currentTimeMillis();

        if (lastIntervalTime == -1) {
            this.lastIntervalTime = intervalTime;
            final long elapsed = this.lastIntervalTime - startTime;
            AppLog.logDebug(LOG_PREFIX + name, msg + " interval : " + elapsed + "ms");
        } else {
            final long elapsed = intervalTime - lastIntervalTime;
            AppLog.logDebug(LOG_PREFIX + name, msg + " interval : " + elapsed + "ms");
            this.lastIntervalTime = intervalTime;
        }
    }

}
