/*
 * Starts an embedded Tomcat on a free port with one servlet at /ok and two access-log valves,
 * captures every record published to the console-access-log logger into an in-memory list, and
 * checks that list against regexes after real HTTP requests. The valves are created reflectively
 * from the valve.suffix property and added to the host pipeline before start. Teardown clears the
 * handler and logger level, then checks that both valves stopped and that no logs directory
 * appeared under the base directory.
 */
package com.mirario.tomcat.valves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.AccessLogValve;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs in each module against that module's two valves, named by the valve.suffix property,
 * inside an embedded Tomcat of that module's version.
 */
public class ConsoleAccessLogValvesTest {
    private final Logger logger = Logger.getLogger("console-access-log");
    /**
     * Request threads append to this list while the test thread reads and iterates it, so it must
     * tolerate concurrent access.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // Stored as "LEVEL message", the form matchesOnce expects.
            lines.add(record.getLevel() + " " + record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };
    private File base;
    private Tomcat tomcat;
    private AccessLogValve plain;
    private AccessLogValve extended;

    @Before
    public void start() throws Exception {
        base = Files.createTempDirectory("tomcat").toFile();
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the OS choose; get reads the bound port back through getLocalPort.
        tomcat.setPort(0);
        // Calling getConnector makes Tomcat create its default connector, which it needs before
        // start.
        tomcat.getConnector();
        Context context = tomcat.addContext("", base.getPath());
        Tomcat.addServlet(context, "ok", new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("ok");
            }
        });
        context.addServletMapping("/ok", "ok");
        plain = valve("ConsoleAccessLogValve", "common");
        extended = valve("ConsoleExtendedAccessLogValve", "date time cs-method cs-uri sc-status");
        tomcat.start();
        // Attached only after start, so the list holds just what is logged while requests run.
        logger.addHandler(handler);
    }

    @After
    public void stop() throws Exception {
        logger.removeHandler(handler);
        // The logger is looked up by name and so shared between tests; this clears the WARNING
        // level set in logsNothingAboveInfo.
        logger.setLevel(null);
        tomcat.stop();
        assertEquals(LifecycleState.STOPPED, plain.getState());
        assertEquals(LifecycleState.STOPPED, extended.getState());
        // Output must go only to the logger, not to files.
        assertFalse("an access log file was written", new File(base, "logs").exists());
        tomcat.destroy();
    }

    @Test
    public void logsOnePrefixedLinePerRequestAndValve() throws Exception {
        assertEquals(200, get("/ok"));
        assertEquals(404, get("/missing"));
        await(4, 5000);
        assertEquals(lines.toString(), 4, lines.size());
        // The body "ok" is 2 bytes, hence "200 2", while the 404 error page size varies, hence
        // \d+.
        String common = "127\\.0\\.0\\.1 - - \\[[^]]+\\] \"GET ";
        String extended = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GET ";
        matchesOnce(common + "/ok HTTP/1\\.1\" 200 2");
        matchesOnce(common + "/missing HTTP/1\\.1\" 404 \\d+");
        matchesOnce(extended + "/ok 200");
        matchesOnce(extended + "/missing 404");
    }

    @Test
    public void logsNothingAboveInfo() throws Exception {
        logger.setLevel(Level.WARNING);
        assertEquals(200, get("/ok"));
        // Nothing is expected, so this usually waits the full second, giving a late line time to
        // appear before asserting zero.
        await(1, 1000);
        assertEquals(0, lines.size());
    }

    private AccessLogValve valve(String name, String pattern) throws Exception {
        // The package name, the simple name and the suffix are concatenated, so both valve classes
        // must exist under that name in this package.
        String className = getClass().getPackage().getName() + "." + name + System.getProperty("valve.suffix");
        AccessLogValve valve = (AccessLogValve) Class.forName(className).getDeclaredConstructor().newInstance();
        valve.setPattern(pattern);
        // On the host pipeline the valves also see requests with no servlet mapping, such as
        // /missing.
        tomcat.getHost().getPipeline().addValve(valve);
        return valve;
    }

    private int get(String path) throws IOException {
        URL url = new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // A 404 is returned as a code here rather than thrown.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    // Tomcat logs a request only after its response has gone out.
    private void await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (lines.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private void matchesOnce(String line) {
        int found = 0;
        for (String logged : lines) {
            // String.matches needs the whole line to match, so trailing text makes the match fail.
            if (logged.matches("INFO \\[access-log\\] " + line)) {
                found++;
            }
        }
        assertEquals(line + " in " + lines, 1, found);
    }
}
