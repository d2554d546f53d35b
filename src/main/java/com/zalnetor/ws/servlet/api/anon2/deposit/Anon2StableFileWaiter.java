/*
 * Blocks until a file exists and its size has stayed the same for a settle period of max(500 ms,
 * three poll intervals), which lets a writer finish. It polls at the given interval and throws a
 * processing exception on timeout, cancellation, I/O failure or interrupt.
 */
package com.zalnetor.ws.servlet.api.anon2.deposit;

import com.zalnetor.ws.servlet.api.anon2.Anon2CancellationToken;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Anon2StableFileWaiter {

	private Anon2StableFileWaiter() {
	}

	public static void waitForStableFile(Path file, long timeoutMs, long pollIntervalMs) throws Anon2ProcessingException {
		waitForStableFile(file, timeoutMs, pollIntervalMs, Anon2CancellationToken.neverCancel());
	}

	public static void waitForStableFile(Path file, long timeoutMs, long pollIntervalMs, Anon2CancellationToken cancellationToken) throws Anon2ProcessingException {
		Anon2CancellationToken safeCancellationToken = cancellationToken == null ? Anon2CancellationToken.neverCancel() : cancellationToken;
		long begin = System.currentTimeMillis();
		// Starting at -1 means the first size seen is never treated as stable.
		long lastSize = -1L;
		long stableSince = -1L;

		while (true) {
			if (safeCancellationToken.isCancellationRequested()) {
				throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Cancelled while waiting for stable file: " + file);
			}
			if (System.currentTimeMillis() - begin > timeoutMs) {
				throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_TIMEOUT, "Timeout while waiting for stable file: " + file);
			}

			try {
				if (Files.exists(file)) {
					long currentSize = Files.size(file);
					long now = System.currentTimeMillis();
					if (currentSize == lastSize) {
						if (stableSince < 0L) {
							stableSince = now;
						}
						// With a 200 ms poll the settle period is 600 ms. A size seen at t0 and
						// repeated at t200 sets stableSince to 200, and the method returns at t800
						// if the size has not changed.
						if (now - stableSince >= Math.max(500L, pollIntervalMs * 3L)) {
							return;
						}
					} else {
						lastSize = currentSize;
						stableSince = -1L;
					}
				}

				Thread.sleep(pollIntervalMs);
			} catch (IOException e) {
				throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to inspect file: " + file, e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Interrupted while waiting for file: " + file, e);
			}
		}
	}
}
