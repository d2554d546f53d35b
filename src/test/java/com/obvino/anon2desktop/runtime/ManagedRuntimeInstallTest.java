package com.obvino.anon2desktop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.concurrent.atomic.AtomicReference;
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
	void manifestThatIsNotJsonFallsBackToTheDownloadedZip() throws Exception {
		installer.resetManagedRuntimeStorage();
		Process vendor = TestSupport.startVendorServer("v1.0.7");
		try {
			installer.downloadAndInstall();
		} finally {
			TestSupport.stop(vendor);
		}
		deleteTree(DesktopPaths.managedRuntimeInstallDir());
		assertFalse(installer.isInstalled());
		// A proxy answers 200 with its own page instead of the manifest.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/runtime/", exchange -> {
			byte[] body = "<html><body>Erreur du proxy</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			installer.downloadAndInstall();
		} finally {
			server.stop(0);
		}
		assertTrue(installer.isInstalled());
	}

	@Test
	void manifestWithAWrongSha256OrAFileNameOutsideTheDownloadsIsRefused() throws Exception {
		installer.resetManagedRuntimeStorage();
		AtomicReference<String> manifest = new AtomicReference<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/runtime/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".json") ? manifest.get() : "not the package")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			for (String[] refused : new String[][] {
					{"anon2-runtime-v1.0.6.zip", "0".repeat(64), "SHA-256 invalide"},
					{"../escape.zip", "1".repeat(64), "Nom de fichier runtime invalide"}}) {
				manifest.set("{\"runtimeVersion\":\"v1.0.6\",\"layout\":\"embedded-python\",\"fileName\":\"" + refused[0]
						+ "\",\"downloadUrl\":\"http://127.0.0.1:" + PORT + "/runtime/x.zip\",\"sha256\":\"" + refused[1] + "\"}");
				IOException error = assertThrows(IOException.class, installer::downloadAndInstall);
				assertTrue(error.getMessage().startsWith(refused[2]), error.getMessage());
			}
		} finally {
			server.stop(0);
		}
		assertEquals(RuntimeDiagnosticState.VIDE, RuntimeDiagnostic.inspectStructure().getState());
		assertFalse(Files.exists(DesktopPaths.runtimeStorageDir().resolve("escape.zip")));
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
