/*
 * A JUnit rule that starts a node API server process before a test class and stops it afterwards.
 * The server's stdout and stderr go to target/api-server.log.
 */
package com.raltevik;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Test helper: runs the server stand-in (node stubs/api-server.js) on 127.0.0.1:80 for one test
 * class, with fresh state.
 */
public class ApiServer extends ExternalResource {

	private Process process;

	@Override
	protected void before() throws Exception {
		process = new ProcessBuilder("node", "stubs/api-server.js").redirectErrorStream(true)
				.redirectOutput(new File("target/api-server.log")).start();
		// Tries to connect up to 100 times, 50 ms apart, so the server gets about 5 s to open port
		// 80. If the process has exited, it stops waiting at once and throws.
		for (int i = 0; i < 100; i++) {
			if (!process.isAlive()) {
				break;
			}
			try (Socket socket = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("api stand-in did not start");
	}

	@Override
	protected void after() {
		// waitFor holds the next class back until the old process is gone, so the next one can
		// bind port 80.
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the test runner still sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
