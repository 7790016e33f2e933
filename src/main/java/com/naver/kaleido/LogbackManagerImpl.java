/*
 * Sets up the logback root logger for the SDK. Loading the class sets the root level to ERROR and
 * removes the root's existing appenders. The enable methods then attach console or ThriftAppender
 * output, either directly or wrapped in an AsyncAppender. Each enable method checks the appender
 * name first, so a repeated call adds nothing, and every appender is built against the same
 * LoggerContext and started before it is attached.
 */
package com.naver.kaleido;

import ch.qos.logback.classic.AsyncAppender;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;

import com.naver.nelo2.logback.ThriftAppender;

import org.slf4j.LoggerFactory;

class LogbackManagerImpl {
  private static String  CONSOLE_APPENDER_NAME              = "KALEIDO_STDOUT";
  private static String  CONSOLE_ASYNC_APPENDER_NAME        = "KALEIDO_STDOUT_ASYNC";
  private static String  CONSOLE_ENCODING_PATTERN           = "%date | %highlight(%-5level) | %msg\\t | %logger{0} | %thread%n%xException";
  private static String  NELO2_APPENDER_NAME                = "KALEIDO_NELO2";
  private static String  NELO2_ASYNC_APPENDER_NAME          = "KALEIDO_NELO2_ASYNC";
  /**
   * The ThriftAppender settings below are fixed when the class loads, and NELO2_VERSION is read
   * from Config.getSdkVersion at that time.
   */
  private static String  NELO2_COLLECTORURL                 = "log-collector.example";
  private static int     NELO2_PORT                         = 10006;
  private static String  NELO2_VERSION                      = Config.getSdkVersion();
  private static String  NELO2_ENCODING_UTF8                = "utf-8";
  private static int     NELO2_TIMEOUT                      = 10000;
  private static String  NELO2_ERRORCODETYPE                = "message";
  
  static Logger logger;

  
  private static Level DEFAULT_LEVEL = Level.ERROR;
  
  static {
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
    logger = (Logger) ctx.getLogger("ROOT");
    logger.setLevel(DEFAULT_LEVEL);
    // Detaching stops and removes every appender the host application had on root, so from here on
    // output depends only on the enable calls made afterwards.
    logger.detachAndStopAllAppenders();
  }
  
  static void setLevel(Level level) {
    logger.setLevel(level);
  }

  static void enableConsoleAppender() {
    // getAppender looks only at appenders attached directly to root, so KALEIDO_STDOUT and
    // KALEIDO_STDOUT_ASYNC are checked separately and both can be active at once, printing each
    // event twice.
    if (checkExists(CONSOLE_APPENDER_NAME)) {
      return;
    }
    logger.addAppender(createConsoleAppender());
  }

  static void enableConsoleAsyncAppender() {
    if (checkExists(CONSOLE_ASYNC_APPENDER_NAME)) {
      return;
    }
    logger.addAppender(createAsyncAppender(CONSOLE_ASYNC_APPENDER_NAME, createConsoleAppender()));
  }

  static void enableNelo2Appender(String projectName) {
    if (checkExists(NELO2_APPENDER_NAME)) {
      return;
    }
    logger.addAppender(createNelo2Appender(projectName));
  }

  static void enableNelo2AsyncAppender(String projectName) {
    if (checkExists(NELO2_ASYNC_APPENDER_NAME)) {
      return;
    }
    logger.addAppender(createAsyncAppender(NELO2_ASYNC_APPENDER_NAME, createNelo2Appender(projectName)));
  }

  static boolean checkExists(String name) {
    return logger.getAppender(name) != null;
  }

  /**
   * The wrapped appender has already been started by its factory; the wrapper gets its name and
   * context and is started only after the delegate is added, because a logback appender handles no
   * events until it is started.
   */
  static AsyncAppender createAsyncAppender(String name, Appender<ILoggingEvent> appender) {
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
    AsyncAppender asyncAppender = new AsyncAppender();
    asyncAppender.setName(name);
    asyncAppender.setContext(ctx);
    asyncAppender.addAppender(appender);
    asyncAppender.start();
    return asyncAppender;
  }

  private static ConsoleAppender<ILoggingEvent> createConsoleAppender() {
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();

    PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
    logEncoder.setContext(ctx);
    logEncoder.setPattern(CONSOLE_ENCODING_PATTERN);
    logEncoder.start();

    ConsoleAppender<ILoggingEvent> logConsoleAppender = new ConsoleAppender<ILoggingEvent>();
    logConsoleAppender.setContext(ctx);
    // The inner appender keeps the name KALEIDO_STDOUT even when the async appender wraps it, and
    // the async path is checked by the wrapper's own name instead.
    logConsoleAppender.setName(CONSOLE_APPENDER_NAME);
    logConsoleAppender.setEncoder(logEncoder);
    logConsoleAppender.start();
    return logConsoleAppender;
  }

  private static ThriftAppender createNelo2Appender(String projectName) {
    LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
    ThriftAppender thriftAppender = new ThriftAppender();
    ThresholdFilter filter = new ThresholdFilter();
    // The threshold is copied from the root level when the appender is created. For example, an
    // appender created at the default ERROR keeps dropping everything below ERROR after
    // setLevel(Level.DEBUG), even though the root now passes DEBUG events.
    filter.setLevel(String.valueOf(logger.getLevel()));
    filter.start();
    
    thriftAppender.setContext(ctx);
    thriftAppender.setName(NELO2_APPENDER_NAME);
    thriftAppender.addFilter(filter);
    thriftAppender.setProjectName(projectName);
    thriftAppender.setCollectorUrl(NELO2_COLLECTORURL);
    thriftAppender.setVersion(NELO2_VERSION);
    thriftAppender.setPort(NELO2_PORT);
    thriftAppender.setEncoding(NELO2_ENCODING_UTF8);
    thriftAppender.setTimeout(NELO2_TIMEOUT);
    thriftAppender.setErrorCodeType(NELO2_ERRORCODETYPE);
    thriftAppender.start();
    return thriftAppender;
  }
}
