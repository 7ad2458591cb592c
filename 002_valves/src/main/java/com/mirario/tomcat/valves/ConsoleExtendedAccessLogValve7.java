/*
 * Sends the lines that ExtendedAccessLogValve formats to the JULI logger named console-access-log,
 * each with a fixed header. It shares this logger and header with the plain access-log variant, so
 * both valves write to the same output.
 */
package com.mirario.tomcat.valves;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.valves.ExtendedAccessLogValve;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ConsoleExtendedAccessLogValve7 extends ExtendedAccessLogValve {

    private static final Log log = LogFactory.getLog("console-access-log");
    private static final String HEADER = "[access-log] ";
    private static final int HEADER_LENGTH = HEADER.length();

    /**
     * Log the message to the console access log, prefixed with the header.
     *
     * @param message Message to be logged
     */
    public void log(String message) {
        // If info-level output is disabled, the line is dropped before any string work.
        if (!log.isInfoEnabled()) {
            return;
        }

        // The buffer is pre-sized to the exact length of the header plus the message.
        StringBuilder sb = new StringBuilder(message.length() + HEADER_LENGTH);
        sb.append(HEADER).append(message);
        log.info(sb.toString());
    }

    /**
     * Empty, so this valve never creates or opens a log file.
     */
    protected synchronized void open() {
        // Do nothing
    }

    /**
     * Does not call super, so the parent's stop logic is skipped and only the state is updated.
     */
    protected synchronized void stopInternal() throws LifecycleException {
        this.setState(LifecycleState.STOPPING);
    }

}
