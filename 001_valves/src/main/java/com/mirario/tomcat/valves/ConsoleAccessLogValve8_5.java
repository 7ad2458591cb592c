/*
 * Sends each access-log entry formatted by the parent valve to the "console-access-log" logger at
 * info level, prefixed with a fixed tag, instead of writing it to a file.
 */
package com.mirario.tomcat.valves;

import java.io.CharArrayWriter;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.valves.AccessLogValve;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class ConsoleAccessLogValve8_5 extends AccessLogValve {
	private static final Log log = LogFactory.getLog("console-access-log");
	private static final String HEADER = "[access-log] ";
	private static final int HEADER_LENGTH = HEADER.length();
	
	@Override
	public void log(CharArrayWriter message) {
		// Checking first skips copying the message when info logging is off.
		if (log.isInfoEnabled()) {
			String s = message.toString();
			StringBuilder sb = new StringBuilder(s.length() + HEADER_LENGTH);
			sb.append(HEADER)
			  .append(s);
			log.info(sb.toString());
		}
	}
	
	// Logging goes to the console logger, so there is no file to open.
	@Override
	protected synchronized void open() {
	}
	
	/**
	 * Only marks the valve as stopping and does not call the parent's stop logic.
	 */
	@Override
	protected synchronized void stopInternal() throws LifecycleException {
		setState(LifecycleState.STOPPING);
	}

	
}
