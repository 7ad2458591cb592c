/*
 * Sends each formatted access-log line to the JULI logger named console-access-log with a fixed
 * header, instead of writing it to a file. Opening does nothing, and stopping only changes the
 * lifecycle state.
 */
package com.mirario.tomcat.valves;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ConsoleAccessLogValve7 extends AccessLogValve {

    private static final Log log = LogFactory.getLog("console-access-log");
    private static final String HEADER = "[access-log] ";
    private static final int HEADER_LENGTH = HEADER.length();

    /**
     * Log the message to the console access log, prefixed with the header.
     *
     * @param message Message to be logged
     */
    public void log(String message) {
        // Returns before building the prefixed string when info-level output is off.
        if (!log.isInfoEnabled()) {
            return;
        }

        // The capacity is sized to the header plus the message, so the appends never grow the
        // buffer.
        StringBuilder sb = new StringBuilder(message.length() + HEADER_LENGTH);
        sb.append(HEADER).append(message);
        log.info(sb.toString());
    }

    /**
     * Overridden as empty so that no log file is opened.
     */
    protected synchronized void open() {
        // Do nothing
    }

    /**
     * Sets STOPPING without calling the superclass version, so none of the parent's stop steps
     * run.
     */
    protected synchronized void stopInternal() throws LifecycleException {
        this.setState(LifecycleState.STOPPING);
    }
}
