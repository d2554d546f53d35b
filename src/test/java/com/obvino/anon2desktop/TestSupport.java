package com.obvino.anon2desktop;

import com.obvino.anon2desktop.runtime.DesktopPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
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
	/**
	 * Starts the vendor server stand-in on the port the settings file names, once it answers.
	 */
	public static Process startVendorServer(String version) throws IOException, InterruptedException {
		int port = URI.create(DesktopPaths.runtimePackageManifestUrl()).getPort();
		Process server = new ProcessBuilder("/usr/bin/python3", "stubs/vendor_server.py", String.valueOf(port), version)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times, 100 ms apart, for about ten seconds. The first connect that
		// succeeds proves the server listens, and try-with-resources closes that probe socket at
		// once.
		for (int attempt = 0; attempt < 100; attempt++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		server.destroy();
		throw new IOException("vendor server stand-in did not start on port " + port);
	}

	public static void stop(Process process) throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	public static void createModelPlaceholders() throws IOException {
		Path hub = Path.of(System.getProperty("user.home"), ".cache", "huggingface", "hub");
		Path model = Files.createDirectories(hub.resolve("models--urchade--gliner_multi_pii-v1/snapshots/test"));
		Path tokenizer = Files.createDirectories(hub.resolve("models--microsoft--mdeberta-v3-base/snapshots/test"));
		// Files are created only where missing, so repeated calls across tests leave existing
		// snapshots alone.
		for (Path file : new Path[] { model.resolve("gliner_config.json"), model.resolve("pytorch_model.bin"),
				tokenizer.resolve("config.json"), tokenizer.resolve("tokenizer_config.json"), tokenizer.resolve("spm.model") }) {
			if (!Files.exists(file)) {
				Files.createFile(file);
			}
		}
	}

	/**
	 * Writes a DOCX holding one paragraph per text.
	 */
	public static Path writeDocx(Path docx, String... paragraphs) throws IOException {
		try (XWPFDocument document = new XWPFDocument(); OutputStream out = Files.newOutputStream(docx)) {
			for (String paragraph : paragraphs) {
				document.createParagraph().createRun().setText(paragraph);
			}
			document.write(out);
		}
		return docx;
	}

	/**
	 * Writes a one-page PDF holding the line in Helvetica.
	 */
	public static Path writePdf(Path pdf, String line) throws IOException {
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(72, 700);
				content.showText(line);
				content.endText();
			}
			document.save(pdf.toFile());
		}
		return pdf;
	}

	/**
	 * Every text of word/document.xml, text boxes included, a line per paragraph.
	 */
	public static String docxText(Path docx) throws IOException {
		try (ZipFile zip = new ZipFile(docx.toFile());
				InputStream in = zip.getInputStream(zip.getEntry("word/document.xml"))) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Paragraph ends become newlines before every tag is stripped, and the five entities
			// are unescaped with &amp; last. For example, "&amp;lt;" comes out as the literal
			// "&lt;" and not "<".
			return xml.replace("</w:p>", "\n").replaceAll("<[^>]+>", "")
					.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
		}
	}
}
