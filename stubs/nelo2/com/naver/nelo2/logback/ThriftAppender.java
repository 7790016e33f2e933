/*
 * Stand-in for the ThriftAppender of the NELO2 logback library, the maker's own log shipper,
 * which cannot be had. It has only the setters the SDK calls and ships each event as one plain
 * text line to collectorUrl:port over TCP; a failure is reported through logback's status, never
 * thrown.
 */
package com.naver.nelo2.logback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

public class ThriftAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {
    private String projectName;
    private String collectorUrl;
    private String version;
    private int port;
    private String encoding = "utf-8";
    private int timeout;
    private String errorCodeType;
    private Socket socket;

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setCollectorUrl(String collectorUrl) {
        this.collectorUrl = collectorUrl;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setErrorCodeType(String errorCodeType) {
        this.errorCodeType = errorCodeType;
    }

    @Override
    protected synchronized void append(ILoggingEvent event) {
        String line = projectName + "\t" + version + "\t" + event.getLevel() + "\t" + errorCodeType + "\t"
                + event.getFormattedMessage() + "\n";
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(collectorUrl, port), timeout);
                socket.setSoTimeout(timeout);
            }
            OutputStream out = socket.getOutputStream();
            out.write(line.getBytes(Charset.forName(encoding)));
            out.flush();
        } catch (IOException e) {
            addError("Failed to send a log line to " + collectorUrl + ":" + port, e);
            close();
        }
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
    }

    @Override
    public void stop() {
        close();
        super.stop();
    }
}
