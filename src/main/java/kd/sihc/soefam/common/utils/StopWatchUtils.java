/*
 * Times a code section in two calls. startWatchTime returns a running commons-lang3 StopWatch, and
 * the caller later passes it to stopWatchTime. That method stops the watch if it is still running
 * and logs the elapsed milliseconds with the class and method names.
 */
package kd.sihc.soefam.common.utils;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 方法耗时统计工具
 */
public class StopWatchUtils {

    private static final Log LOG = LogFactory.getLog(StopWatchUtils.class);

    private StopWatchUtils() {
    }

    /**
     * 创建并启动计时器
     *
     * @return 已启动的计时器
     */
    public static StopWatch startWatchTime() {
        return StopWatch.createStarted();
    }

    /**
     * 停止计时并记录耗时日志
     *
     * @param stopWatch  startWatchTime 返回的计时器
     * @param clazz      被统计的类
     * @param methodName 被统计的方法
     * @param message    附加日志信息，可为空
     */
    public static void stopWatchTime(StopWatch stopWatch, Class<?> clazz, String methodName, String message) {
        // A null watch is ignored, so a caller whose timing never started can still call this
        // without checks.
        if (stopWatch == null) {
            return;
        }
        // Stopping a watch that is already stopped throws an IllegalStateException, so this check
        // lets the same watch be logged more than once.
        if (!stopWatch.isStopped()) {
            stopWatch.stop();
        }
        String className = clazz == null ? "" : clazz.getSimpleName();
        // A null class gives an empty name, and a non-null message is appended after a comma. For
        // example, class CertService, method save, 12 ms and message "batch 3" logs
        // "CertService.save cost 12 ms, batch 3".
        LOG.info("{}.{} cost {} ms{}", className, methodName, stopWatch.getTime(TimeUnit.MILLISECONDS),
            message == null ? "" : ", " + message);
    }
}
