package com.obvino.anon2desktop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ManagedRuntimeInstallTest {

	private static final int PORT = URI.create(DesktopPaths.runtimePackageManifestUrl()).getPort();

	private final ManagedVenvInstaller installer = new ManagedVenvInstaller();

	@Test
	void downloadInstallsAConformingRuntimeThatTheWatcherStartsFrom() throws Exception {
		Anon2PythonProcessManager manager = Anon2PythonProcessManager.getInstance();
		manager.stop();
		installer.resetManagedRuntimeStorage();
		assertEquals(RuntimeDiagnosticState.VIDE, RuntimeDiagnostic.inspectStructure().getState());
		Process server = TestSupport.startVendorServer("v1.0.7");
		try {
			installer.downloadAndInstall();
		} finally {
			TestSupport.stop(server);
		}

		assertEquals(RuntimeDiagnosticState.CONFORME, RuntimeDiagnostic.inspectStructure().getState());
		assertTrue(installer.isInstalled());
		// Without the user's model cache, the watcher can only start from the runtime's models.
		deleteTree(Path.of(System.getProperty("user.home"), ".cache", "huggingface"));
		manager.ensureRunning();
		assertTrue(manager.isReadyWithoutStarting());
		manager.stop();

		installer.resetManagedRuntimeStorage();
		assertEquals(RuntimeDiagnosticState.VIDE, RuntimeDiagnostic.inspectStructure().getState());
	}

	@Test
	void manifestWithAWrongSha256IsRefused() throws Exception {
		installer.resetManagedRuntimeStorage();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		String manifest = "{\"runtimeVersion\":\"v1.0.6\",\"layout\":\"embedded-python\",\"fileName\":\"anon2-runtime-v1.0.6.zip\","
				+ "\"downloadUrl\":\"http://127.0.0.1:" + PORT + "/runtime/anon2-runtime-v1.0.6.zip\",\"sha256\":\"" + "0".repeat(64) + "\"}";
		server.createContext("/runtime/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".json") ? manifest : "not the package")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			IOException error = assertThrows(IOException.class, installer::downloadAndInstall);
			assertTrue(error.getMessage().contains("SHA-256"), error.getMessage());
		} finally {
			server.stop(0);
		}
		assertEquals(RuntimeDiagnosticState.VIDE, RuntimeDiagnostic.inspectStructure().getState());
	}

	private static void deleteTree(Path root) throws IOException {
		if (Files.exists(root)) {
			try (Stream<Path> paths = Files.walk(root)) {
				for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(path);
				}
			}
		}
	}
}
