package com.naver.kaleido;

import ch.qos.logback.classic.Level;

/**
 * Sets up the SDK's logging on the logback ROOT logger. The first call removes the appenders
 * already on ROOT and sets the level to ERROR; each appender is then added at most once.
 */
public final class LogbackManager {
    private LogbackManager() {
    }

    public static void setLevel(Level level) {
        LogbackManagerImpl.setLevel(level);
    }

    public static void enableConsoleAppender() {
        LogbackManagerImpl.enableConsoleAppender();
    }

    public static void enableConsoleAsyncAppender() {
        LogbackManagerImpl.enableConsoleAsyncAppender();
    }

    /**
     * Ships the log to the NELO2 collector under the given project name.
     */
    public static void enableNelo2Appender(String projectName) {
        LogbackManagerImpl.enableNelo2Appender(projectName);
    }

    public static void enableNelo2AsyncAppender(String projectName) {
        LogbackManagerImpl.enableNelo2AsyncAppender(projectName);
    }
}
