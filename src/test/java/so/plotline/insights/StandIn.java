/*
 * Starts the StandIn server as a child Java process on first use and keeps its address. It also
 * fetches paths from it, reads the traffic it recorded and resets that record. base() is
 * synchronized so that concurrent first calls start only one process.
 */
package so.plotline.insights;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Starts stubs/StandInServer.java once per test run and reads what it received. */
public class StandIn {
    public static String base;

    public static synchronized String base() throws Exception {
        if (base == null) {
            String java = System.getProperty("java.home") + "/bin/java";
            // Port 0 lets the server bind any free port; the loop below reads the chosen port from
            // its STANDIN_PORT= line.
            Process process = new ProcessBuilder(java, "stubs/StandInServer.java", "0", "stubs/data")
                    .redirectErrorStream(true).start();
            // The child process is killed when the test JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Earlier output is echoed; if the stream ends before the port line, line is null and
            // startup fails.
            while ((line = out.readLine()) != null && !line.startsWith("STANDIN_PORT=")) {
                System.out.println(line);
            }
            if (line == null) throw new IllegalStateException("stand-in did not start");
            // Later calls return this cached address without starting another process.
            base = "http://127.0.0.1:" + line.substring("STANDIN_PORT=".length());
        }
        return base;
    }

    public static String get(String path) throws Exception {
        try (InputStream in = new URL(base() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** {"events": [...], "identify": [...]} as the stand-in received them since the last reset. */
    public static JSONObject received() throws Exception {
        return new JSONObject(get("/received"));
    }

    public static void reset() throws Exception {
        get("/reset");
    }
}
