package com.obvino.anon2desktop;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Test helpers shared by the test classes.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * The empty model snapshots the process manager requires before it starts the watcher, under
	 * the tests' own user.home.
	 */
	public static void createModelPlaceholders() throws IOException {
		Path hub = Path.of(System.getProperty("user.home"), ".cache", "huggingface", "hub");
		Path model = Files.createDirectories(hub.resolve("models--urchade--gliner_multi_pii-v1/snapshots/test"));
		Path tokenizer = Files.createDirectories(hub.resolve("models--microsoft--mdeberta-v3-base/snapshots/test"));
		for (Path file : new Path[] { model.resolve("gliner_config.json"), model.resolve("pytorch_model.bin"),
				tokenizer.resolve("config.json"), tokenizer.resolve("tokenizer_config.json"), tokenizer.resolve("spm.model") }) {
			if (!Files.exists(file)) {
				Files.createFile(file);
			}
		}
	}

	public static String docxText(Path docx) throws IOException {
		try (InputStream in = Files.newInputStream(docx);
				XWPFDocument document = new XWPFDocument(in);
				XWPFWordExtractor extractor = new XWPFWordExtractor(document)) {
			return extractor.getText();
		}
	}
}
