/*
 * Exercises the conversion client on two round trips, DOCX to PDF and back, and PDF to HTML to
 * DOCX, checking that one known sentence survives each step. A second test checks that a file that
 * is not a PDF fails with CONVERSION_FAILED. Each conversion writes into its own subfolder of the
 * temporary directory and returns the path of the file it produced.
 */
package com.zalnetor.ws.servlet.api.anon2.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.TestSupport;
import com.zalnetor.ws.servlet.api.anon2.Anon2ErrorCode;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Anon2WordBridgeClientTest {

    private static final String TEXT = "Acte de cession signé à Lyon par Claire Martin.";

    @TempDir
    Path dir;

    /**
     * JUnit creates a new test instance for each method, so each test gets its own client.
     */
    private final Anon2WordBridgeClient client = new Anon2WordBridgeClient();

    @Test
    void docxToPdfToDocxAndPdfToHtmlToDocxKeepTheText() throws Exception {
        Path docx = dir.resolve("acte.docx");
        TestSupport.writeDocx(docx, TEXT);

        Path pdf = client.convertDocxToPdf(docx, dir.resolve("pdf"));
        try (PDDocument document = Loader.loadPDF(pdf.toFile())) {
            // PDFBox extracts the text, so the sentence must be present as real text in the PDF.
            assertTrue(new PDFTextStripper().getText(document).contains(TEXT));
        }
        Path back = client.convertPdfToDocx(pdf, dir.resolve("docx"));
        assertTrue(TestSupport.docxText(back).contains(TEXT), TestSupport.docxText(back));

        // Before toHtml the client sets Word's PDF warning value through reg (the stand-in here).
        Path html = client.convertPdfToHtml(pdf, dir.resolve("html"));
        assertTrue(Files.readString(html).contains(TEXT));
        Path viaHtml = client.convertHtmlToDocx(html, dir.resolve("via-html"));
        assertTrue(TestSupport.docxText(viaHtml).contains(TEXT), TestSupport.docxText(viaHtml));
    }

    @Test
    void unreadableInputFailsTheConversion() throws Exception {
        // The file has a .pdf name but plain-text content, so only the content can make it fail.
        Path broken = Files.writeString(dir.resolve("broken.pdf"), "not a PDF");

        Anon2ProcessingException error = assertThrows(Anon2ProcessingException.class,
                () -> client.convertPdfToDocx(broken, dir.resolve("out")));
        // The failure surfaces as the engine's own exception carrying an error code, not as a raw
        // I/O error.
        assertEquals(Anon2ErrorCode.CONVERSION_FAILED, error.getErrorCode());
    }
}
