/*
 * Sends text to an external Python process through a shared deposit directory and returns the
 * rewritten text. Each request is serialized to JSON and written as a ".filepart" file, then moved
 * to its final name. The client then polls for the response path that Anon2FileNameUtil derives
 * from that name, waits until the response's size stops changing, and reads and validates it. Node
 * lists whose estimated size exceeds the limit are split into chunks sent one after another, and
 * the results are concatenated in input order. Office requests may carry a pseudonymization
 * session that is updated before and after each chunk, so chunks must run in sequence.
 */
package com.zalnetor.ws.servlet.api.anon2.deposit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalnetor.ws.servlet.api.anon2.Anon2CancellationToken;
import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.office.Anon2OfficeTextNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class Anon2PythonDepositClient {

	/**
	 * Only "cache_only" ever reaches a payload; every other policy value normalizes to "full", and
	 * "full" is left out of the payload.
	 */
	public static final String GLINER_POLICY_FULL = "full";
	public static final String GLINER_POLICY_CACHE_ONLY = "cache_only";
	/**
	 * Limit on the estimated characters per request. A list estimated at or below it is sent as
	 * one unchunked request. A single node estimated above it still goes out alone in its own
	 * chunk.
	 */
	private static final int MAX_CHUNK_CHARS = 300_000;
	/**
	 * Fixed allowance added to each string's length in the estimates, so "abc" counts as 3 + 8 =
	 * 11.
	 */
	private static final int NODE_OVERHEAD_CHARS = 8;
	private static final long WAIT_LOG_INTERVAL_MS = 10_000L;
	private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final Anon2Config config;
	private final Anon2CancellationToken cancellationToken;
	private final Gson gson;

	public Anon2PythonDepositClient(Anon2Config config) {
		this(config, Anon2CancellationToken.neverCancel());
	}

	public Anon2PythonDepositClient(Anon2Config config, Anon2CancellationToken cancellationToken) {
		this.config = Objects.requireNonNull(config, "config cannot be null!");
		// A null token is replaced by a never-cancel token, so later code can call it without null
		// checks.
		this.cancellationToken = cancellationToken == null ? Anon2CancellationToken.neverCancel() : cancellationToken;
		this.gson = new GsonBuilder().disableHtmlEscaping().create();
	}

	/**
	 * Returns one replaced string per input node, in the same order. Example: with estimates
	 * totalling 500,000, nodes fill chunk 0 until the next node would push it past 300,000, and
	 * the rest go to chunk 1.
	 */
	public List<String> replaceNodes(Path sourceFile, List<String> nodes) throws Anon2ProcessingException {
		Objects.requireNonNull(sourceFile, "sourceFile cannot be null!");
		Objects.requireNonNull(nodes, "nodes cannot be null!");

		long totalChars = estimateChars(nodes);
		if (totalChars <= MAX_CHUNK_CHARS) {
			return processNodeChunk(sourceFile, nodes, 0, false);
		}

		// Découpage en chunks bornés par la taille estimée des nœuds.
		List<String> replaced = new ArrayList<String>(nodes.size());
		List<String> chunk = new ArrayList<String>();
		long chunkChars = 0L;
		int chunkIndex = 0;

		for (String node : nodes) {
			int nodeChars = estimateNodeChars(node);
			// Flushes before adding a node that would overflow the chunk. With chunkChars at
			// 299,990, a 20-character node (estimate 28) gives 300,018, so the chunk is sent
			// first. The empty-chunk guard stops an oversized first node from producing an empty
			// request.
			if (!chunk.isEmpty() && chunkChars + nodeChars > MAX_CHUNK_CHARS) {
				replaced.addAll(processNodeChunk(sourceFile, chunk, chunkIndex, true));
				chunk.clear();
				chunkChars = 0L;
				chunkIndex++;
			}
			chunk.add(node);
			chunkChars += nodeChars;
		}

		if (!chunk.isEmpty()) {
			replaced.addAll(processNodeChunk(sourceFile, chunk, chunkIndex, true));
		}

		// Each chunk's count is already checked in processNodeChunk; this compares the combined
		// total against the input.
		if (replaced.size() != nodes.size()) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned " + replaced.size() + " nodes, expected " + nodes.size());
		}
		return replaced;
	}

	public List<String> replaceOfficeNodes(Path sourceFile, List<Anon2OfficeTextNode> nodes) throws Anon2ProcessingException {
		return this.replaceOfficeNodes(sourceFile, nodes, null);
	}

	public List<String> replaceOfficeNodes(Path sourceFile, List<Anon2OfficeTextNode> nodes, Anon2PseudonymizationSession pseudonymizationSession) throws Anon2ProcessingException {
		return this.replaceOfficeNodes(sourceFile, nodes, pseudonymizationSession, Anon2ProcessingOptions.defaults());
	}

	public List<String> replaceOfficeNodes(Path sourceFile, List<Anon2OfficeTextNode> nodes, Anon2PseudonymizationSession pseudonymizationSession, Anon2ProcessingOptions processingOptions) throws Anon2ProcessingException {
		return this.replaceOfficeNodes(sourceFile, nodes, pseudonymizationSession, processingOptions, GLINER_POLICY_FULL);
	}

	/**
	 * Same chunking as replaceNodes. The one pseudonymization session is passed to each chunk in
	 * order, so pseudonym indices carry on from one chunk to the next.
	 */
	public List<String> replaceOfficeNodes(Path sourceFile, List<Anon2OfficeTextNode> nodes, Anon2PseudonymizationSession pseudonymizationSession, Anon2ProcessingOptions processingOptions, String glinerPolicy) throws Anon2ProcessingException {
		Objects.requireNonNull(sourceFile, "sourceFile cannot be null!");
		Objects.requireNonNull(nodes, "nodes cannot be null!");
		Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);

		long totalChars = estimateOfficeChars(nodes);
		if (totalChars <= MAX_CHUNK_CHARS) {
			return processOfficeNodeChunk(sourceFile, nodes, 0, false, pseudonymizationSession, safeProcessingOptions, glinerPolicy);
		}

		List<String> replaced = new ArrayList<String>(nodes.size());
		List<Anon2OfficeTextNode> chunk = new ArrayList<Anon2OfficeTextNode>();
		long chunkChars = 0L;
		int chunkIndex = 0;

		for (Anon2OfficeTextNode node : nodes) {
			int nodeChars = estimateOfficeNodeChars(node);
			if (!chunk.isEmpty() && chunkChars + nodeChars > MAX_CHUNK_CHARS) {
				replaced.addAll(processOfficeNodeChunk(sourceFile, chunk, chunkIndex, true, pseudonymizationSession, safeProcessingOptions, glinerPolicy));
				chunk.clear();
				chunkChars = 0L;
				chunkIndex++;
			}
			chunk.add(node);
			chunkChars += nodeChars;
		}

		if (!chunk.isEmpty()) {
			replaced.addAll(processOfficeNodeChunk(sourceFile, chunk, chunkIndex, true, pseudonymizationSession, safeProcessingOptions, glinerPolicy));
		}

		if (replaced.size() != nodes.size()) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned " + replaced.size() + " Office nodes, expected " + nodes.size());
		}
		return replaced;
	}

	/**
	 * Sends one request per PDF page with no chunking. The result holds one list of span maps per
	 * input text. The page number in the file name is 1-based and zero-padded, so pageIndex 0
	 * gives "_pdf_page_0001".
	 */
	public List<List<Map<String, Object>>> detectSpans(Path sourceFile, int pageIndex, List<String> texts) throws Anon2ProcessingException {
		Objects.requireNonNull(sourceFile, "sourceFile cannot be null!");
		Objects.requireNonNull(texts, "texts cannot be null!");

		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("mode", "spans");
		payload.put("texts", texts);
		payload.put("profile", config.getProfile());
		payload.put("strictBlocking", config.isStrictBlocking());

		String fileName = buildBaseName(sourceFile) + "_pdf_page_" + String.format("%04d", pageIndex + 1) + "_pdf_spans.json.txt";
		Path response = this.submitAndWait(fileName, gson.toJson(payload));
		String json = this.readResponse(response);
		Type type = new TypeToken<List<List<Map<String, Object>>>>() {}.getType();

		try {
			List<List<Map<String, Object>>> result = gson.fromJson(json, type);
			if (result == null || result.size() != texts.size()) {
				throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned invalid spans size for " + sourceFile);
			}
			return result;
		} catch (RuntimeException e) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Unable to parse Python spans response: " + response, e);
		}
	}

	/**
	 * The payload is a bare JSON array of strings, and the response must be an array of the same
	 * length. Chunked requests get a four-digit index in the name, so chunk 3 uses
	 * "_nodes_lines_0003.json.txt".
	 */
	private List<String> processNodeChunk(Path sourceFile, List<String> nodes, int chunkIndex, boolean chunked) throws Anon2ProcessingException {
		String suffix = chunked
			? "_nodes_lines_" + String.format("%04d", chunkIndex) + ".json.txt"
			: "_nodes_lines.json.txt";
		Path response = this.submitAndWait(buildBaseName(sourceFile) + suffix, gson.toJson(nodes));

		String json = this.readResponse(response);
		Type type = new TypeToken<List<String>>() {}.getType();
		try {
			List<String> result = gson.fromJson(json, type);
			if (result == null || result.size() != nodes.size()) {
				throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned invalid nodes size for " + sourceFile);
			}
			return result;
		} catch (RuntimeException e) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Unable to parse Python nodes response: " + response, e);
		}
	}

	private List<String> processOfficeNodeChunk(Path sourceFile, List<Anon2OfficeTextNode> nodes, int chunkIndex, boolean chunked, Anon2PseudonymizationSession pseudonymizationSession, Anon2ProcessingOptions processingOptions, String glinerPolicy) throws Anon2ProcessingException {
		// Built before submitting because building it reserves the nodes' existing tags in the
		// session.
		Map<String, Object> payload = buildOfficeNodesPayload(config.getProfile(), config.isStrictBlocking(), nodes, pseudonymizationSession, processingOptions, glinerPolicy);
		String suffix = chunked
			? "_office_nodes_" + String.format("%04d", chunkIndex) + ".json.txt"
			: "_office_nodes.json.txt";
		Path response = this.submitAndWait(buildBaseName(sourceFile) + suffix, gson.toJson(payload));

		String json = this.readResponse(response);
		try {
			// Without a session the response is a bare array. With one it must be an object
			// carrying nodes and pseudonym mappings.
			List<String> result = pseudonymizationSession == null
				? this.parseLegacyOfficeNodesResponse(json)
				: this.parsePseudonymizedOfficeNodesResponse(json, nodes.size(), pseudonymizationSession);
			if (result == null || result.size() != nodes.size()) {
				throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned invalid Office nodes size for " + sourceFile);
			}
			return result;
		} catch (RuntimeException e) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Unable to parse Python Office nodes response: " + response, e);
		}
	}

	static Map<String, Object> buildOfficeNodesPayload(String profile, boolean strictBlocking, List<Anon2OfficeTextNode> nodes, Anon2PseudonymizationSession pseudonymizationSession, Anon2ProcessingOptions processingOptions) {
		return buildOfficeNodesPayload(profile, strictBlocking, nodes, pseudonymizationSession, processingOptions, GLINER_POLICY_FULL);
	}

	/**
	 * Builds the request map; LinkedHashMap keeps keys in insertion order in the JSON. When a
	 * session is given, this mutates it: it reserves the tags already present in the nodes, then
	 * copies the session's next index and reserved tags into the payload.
	 */
	static Map<String, Object> buildOfficeNodesPayload(String profile, boolean strictBlocking, List<Anon2OfficeTextNode> nodes, Anon2PseudonymizationSession pseudonymizationSession, Anon2ProcessingOptions processingOptions, String glinerPolicy) {
		Objects.requireNonNull(nodes, "nodes cannot be null!");
		Anon2ProcessingOptions safeProcessingOptions = Anon2ProcessingOptions.defaultIfNull(processingOptions);
		Map<String, Object> payload = new LinkedHashMap<String, Object>();
		payload.put("mode", "anon_office_nodes");
		payload.put("profile", profile);
		payload.put("strictBlocking", strictBlocking);
		payload.put("doPseudoAnon", safeProcessingOptions.isDoPseudoAnon());
		payload.put("anon2Options", safeProcessingOptions.getAnon2Options());
		String normalizedGlinerPolicy = normalizeGlinerPolicy(glinerPolicy);
		// Leaving the key out for "full" makes the payload the same as the one built by the
		// overload without a policy argument.
		if (!GLINER_POLICY_FULL.equals(normalizedGlinerPolicy)) {
			payload.put("glinerPolicy", normalizedGlinerPolicy);
		}
		if (pseudonymizationSession != null) {
			pseudonymizationSession.reserveExistingTags(nodes);
			payload.put("pseudonymization", Boolean.TRUE);
			payload.put("pseudonymStartIndex", pseudonymizationSession.getNextIndex());
			payload.put("reservedPseudonymTags", pseudonymizationSession.getReservedTags());
		}
		payload.put("nodes", nodes);
		return payload;
	}

	private List<String> parseLegacyOfficeNodesResponse(String json) {
		Type type = new TypeToken<List<String>>() {}.getType();
		return gson.fromJson(json, type);
	}

	/**
	 * Expects an object with "nodes" plus optional "pseudonymMappings" and "nextIndex". A missing
	 * or null "nextIndex" keeps the session's current index, and missing mappings count as none.
	 * The session is updated only after the node count has been validated.
	 */
	private List<String> parsePseudonymizedOfficeNodesResponse(String json, int expectedSize, Anon2PseudonymizationSession pseudonymizationSession) throws Anon2ProcessingException {
		JsonElement element = JsonParser.parseString(json);
		if (!element.isJsonObject()) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned legacy Office nodes response while pseudonymization was requested");
		}
		JsonObject object = element.getAsJsonObject();
		JsonElement nodesElement = object.get("nodes");
		Type nodesType = new TypeToken<List<String>>() {}.getType();
		List<String> result = gson.fromJson(nodesElement, nodesType);
		if (result == null || result.size() != expectedSize) {
			throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_RESPONSE_INVALID, "Python returned invalid pseudonymized Office nodes size");
		}

		JsonElement mappingsElement = object.get("pseudonymMappings");
		Type mappingsType = new TypeToken<List<Anon2PseudonymizationSession.PseudonymMapping>>() {}.getType();
		List<Anon2PseudonymizationSession.PseudonymMapping> mappings = mappingsElement == null || mappingsElement.isJsonNull()
			? Collections.<Anon2PseudonymizationSession.PseudonymMapping>emptyList()
			: gson.fromJson(mappingsElement, mappingsType);
		int nextIndex = object.has("nextIndex") && !object.get("nextIndex").isJsonNull()
			? object.get("nextIndex").getAsInt()
			: pseudonymizationSession.getNextIndex();
		pseudonymizationSession.acceptPythonResponse(mappings, nextIndex);
		return result;
	}

	/**
	 * Writing to ".filepart" and then moving it means the final name appears only once the content
	 * is complete. Returns the response path once the file exists and has stopped growing.
	 */
	private Path submitAndWait(String fileName, String content) throws Anon2ProcessingException {
		Path finalInput = config.getPythonDepositDir().resolve(fileName);
		Path filePart = config.getPythonDepositDir().resolve(fileName + ".filepart");
		try {
			Files.createDirectories(config.getPythonDepositDir());

			Files.write(filePart, content.getBytes(StandardCharsets.UTF_8));
			moveFilePart(filePart, finalInput);

			Path response = Anon2FileNameUtil.getAnonPath(finalInput);
			logInfo("Submitted Python request input=" + finalInput.getFileName() + " response=" + response.getFileName());
			long begin = System.currentTimeMillis();
			// Starting at 0 makes the first pass log at once, since now - 0 is at least 10,000.
			long lastWaitLog = 0L;

			while (!Files.exists(response)) {
				this.checkCancelled(finalInput, filePart, response);
				long now = System.currentTimeMillis();
				long elapsed = now - begin;
				// Timeout is measured from submission and covers only the wait for the response to
				// appear. The stability wait below has its own limit, so the total wait can run
				// longer.
				if (elapsed > config.getPythonWaitTimeoutMs()) {
					throw new Anon2ProcessingException(Anon2ErrorCode.PYTHON_TIMEOUT, "Timeout while waiting for Python response: " + response);
				}
				if (now - lastWaitLog >= WAIT_LOG_INTERVAL_MS) {
					logInfo("Waiting Python response=" + response.getFileName() + " elapsedMs=" + elapsed + " timeoutMs=" + config.getPythonWaitTimeoutMs());
					lastWaitLog = now;
				}
				Thread.sleep(config.getPythonPollIntervalMs());
			}

			// Checked again after the loop because the response can appear in the same moment
			// cancellation is requested.
			this.checkCancelled(finalInput, filePart, response);
			logInfo("Python response detected response=" + response.getFileName());
			// The stability wait is capped at 90 seconds or at the configured timeout if that is
			// smaller, so a 60,000 ms timeout gives 60,000 ms.
			Anon2StableFileWaiter.waitForStableFile(response, Math.min(90_000L, config.getPythonWaitTimeoutMs()), config.getPythonPollIntervalMs(), this.cancellationToken);
			this.checkCancelled(finalInput, filePart, response);
			logInfo("Python response stable response=" + response.getFileName());
			return response;
		} catch (Anon2ProcessingException e) {
			throw e;
		} catch (IOException e) {
			throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to write Python deposit file", e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, and deletes the pending request as checkCancelled does.
			// The error code then separates a requested cancellation from a bare interrupt.
			Thread.currentThread().interrupt();
			deleteQuietly(finalInput);
			deleteQuietly(filePart);
			if (this.cancellationToken.isCancellationRequested()) {
				throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Cancelled while waiting for Python", e);
			}
			throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Interrupted while waiting for Python", e);
		}
	}

	/**
	 * Removes the pending request and its partial file, but leaves any response file in place.
	 * Uses isInterrupted, which reads the interrupt flag without clearing it.
	 */
	private void checkCancelled(Path finalInput, Path filePart, Path response) throws Anon2ProcessingException {
		if (this.cancellationToken.isCancellationRequested() || Thread.currentThread().isInterrupted()) {
			deleteQuietly(finalInput);
			deleteQuietly(filePart);
			throw new Anon2ProcessingException(Anon2ErrorCode.CANCELLED, "Python request cancelled: " + response.getFileName());
		}
	}

	private String readResponse(Path response) throws Anon2ProcessingException {
		try {
			return Files.readString(response, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Anon2ProcessingException(Anon2ErrorCode.IO_ERROR, "Unable to read Python response: " + response, e);
		}
	}

	/**
	 * Tries an atomic move first. If that fails with any IOException, it retries as a plain
	 * replacing move, which may not be atomic.
	 */
	private static void moveFilePart(Path filePart, Path finalInput) throws IOException {
		try {
			Files.move(filePart, finalInput, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			Files.move(filePart, finalInput, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static void logInfo(String message) {
		System.out.println(LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT) + " INFO Anon2 Java " + message);
	}

	/**
	 * A failed deletion is only logged, so cleanup never replaces the cancellation exception being
	 * thrown.
	 */
	private static void deleteQuietly(Path path) {
		if (path == null) {
			return;
		}
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			logInfo("Unable to delete cancelled Python request artifact " + path + ": " + e.getMessage());
		}
	}

	/**
	 * Trims and lowercases with Locale.ROOT, so " Cache_Only " becomes "cache_only". Null, empty
	 * or any other value becomes "full".
	 */
	private static String normalizeGlinerPolicy(String glinerPolicy) {
		String value = glinerPolicy == null ? "" : glinerPolicy.trim().toLowerCase(Locale.ROOT);
		return GLINER_POLICY_CACHE_ONLY.equals(value)
			? GLINER_POLICY_CACHE_ONLY
			: GLINER_POLICY_FULL;
	}

	/**
	 * The random UUID prefix gives each request a distinct file name, even for repeated chunks of
	 * the same source file.
	 */
	private String buildBaseName(Path sourceFile) {
		return UUID.randomUUID().toString() + "_" + Anon2FileNameUtil.nativeFileName(sourceFile);
	}

	private static long estimateChars(List<String> nodes) {
		long total = 0L;
		for (String node : nodes) {
			total += estimateNodeChars(node);
		}
		return total;
	}

	/**
	 * A null node counts as 4 characters, the length of JSON null, plus the overhead, for 12 in
	 * total.
	 */
	private static int estimateNodeChars(String node) {
		return (node == null ? 4 : node.length()) + NODE_OVERHEAD_CHARS;
	}

	private static long estimateOfficeChars(List<Anon2OfficeTextNode> nodes) {
		long total = 0L;
		for (Anon2OfficeTextNode node : nodes) {
			total += estimateOfficeNodeChars(node);
		}
		return total;
	}

	/**
	 * Sums four estimated fields, each with its own overhead. A 5-character text with the other
	 * three fields null gives 13 + 12 × 3 = 49; a null node counts 8.
	 */
	private static int estimateOfficeNodeChars(Anon2OfficeTextNode node) {
		if (node == null) {
			return NODE_OVERHEAD_CHARS;
		}
		return estimateNodeChars(node.getText())
			+ estimateNodeChars(node.getContext())
			+ estimateNodeChars(node.getPartName())
			+ estimateNodeChars(node.getContentType());
	}
}
