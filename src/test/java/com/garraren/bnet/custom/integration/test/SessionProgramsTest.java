/*
 * Runs the main methods of TestSessionCreate and TestDataPro against a local service server and
 * checks their printed answer. runMain starts the server on a free port and points
 * session.service.uri at its session path. It then captures System.out while main runs, and
 * restores the stream and stops the server even when main throws.
 */
package com.garraren.bnet.custom.integration.test;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import standin.ServiceServer;

public class SessionProgramsTest {

    private static String runMain(Class<?> program) throws Exception {
	HttpServer server = ServiceServer.start(0);
	PrintStream out = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setProperty("session.service.uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/security_service/session");
	System.setOut(new PrintStream(printed, true));
	try {
	    program.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
	} finally {
	    System.setOut(out);
	    server.stop(0);
	}
	return printed.toString();
    }

    private static void assertSignedIn(String printed) {
	assertTrue(printed, printed.startsWith("HTTP/1.1 200 OK"));
	assertTrue(printed, printed.contains("Content-Type: application/json"));
	// (?s) lets .* run across the printed header lines; the output must end with the JSON of user
	// "test" and a 32-hex-digit token.
	assertTrue(printed, printed.matches("(?s).*\\{\"user\":\"test\",\"token\":\"[0-9a-f]{32}\"\\}\\s*"));
    }

    @Test
    public void sessionCreateSignsIn() throws Exception {
	assertSignedIn(runMain(TestSessionCreate.class));
    }

    @Test
    public void dataProSignsIn() throws Exception {
	assertSignedIn(runMain(TestDataPro.class));
    }
}
