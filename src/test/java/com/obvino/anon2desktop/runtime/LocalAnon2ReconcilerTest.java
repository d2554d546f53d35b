package com.obvino.anon2desktop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalAnon2ReconcilerTest {

	@TempDir
	Path dir;

	@Test
	void reconcileRestoresTheOriginalsOfADocxIntoTheReconcileFolder() throws Exception {
		Path anonymized = dir.resolve("contrat_anon.docx");
		TestSupport.writeDocx(anonymized, "Le vendeur <PER_A> écrit à <EML_A>.");
		Path properties = dir.resolve("contrat_anon.docx.properties");
		Files.writeString(properties, "PER_A = Jean Dupont\nEML_A = jean.dupont@example.fr\n", StandardCharsets.UTF_8);

		Path output = new LocalAnon2Reconciler().reconcile(anonymized, properties);

		assertEquals(DesktopPaths.reconcileDir(), output.getParent());
		assertTrue(output.getFileName().toString().startsWith("contrat_anon_reconcile"));
		String text = TestSupport.docxText(output);
		assertTrue(text.contains("Le vendeur Jean Dupont écrit à jean.dupont@example.fr."), text);
		assertFalse(text.contains("<PER_A>"), text);
	}

	@Test
	void pdfTagsShownByNextLineOperatorsAreRestoredOnTheirOwnLines() throws Exception {
		Path anonymized = dir.resolve("acte_anon.pdf");
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			page.setResources(new PDResources());
			page.getResources().put(COSName.getPDFName("F1"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			// Tagged tokens shown with ' and ", as a PDF tool may write them when it saves the file again.
			String content = "BT /F1 12 Tf 14 TL 72 700 Td (Ligne un) Tj /Span <</Anon2Tag (PER_A)>> BDC (PEA) ' EMC "
					+ "/Span <</Anon2Tag (EML_B)>> BDC 0 0 (EMB) \" EMC ET";
			page.setContents(new PDStream(document, new ByteArrayInputStream(content.getBytes(StandardCharsets.US_ASCII))));
			document.save(anonymized.toFile());
		}
		Path properties = Files.writeString(dir.resolve("acte_anon.pdf.properties"), "PER_A = Jean Dupont\nEML_B = jean.dupont@example.fr\n");

		Path output = new LocalAnon2Reconciler().reconcile(anonymized, properties);

		try (PDDocument restored = Loader.loadPDF(output.toFile())) {
			assertEquals(List.of("Ligne un", "Jean Dupont", "jean.dupont@example.fr"),
					new PDFTextStripper().getText(restored).lines().map(String::strip).filter(line -> !line.isEmpty()).toList());
		}
	}

	@Test
	void aSecondReconcileGetsItsOwnNameAndUnmarkedPdfOrOtherTypesAreRefused() throws Exception {
		Path anonymized = TestSupport.writeDocx(dir.resolve("avenant_anon.docx"), "Signé par <PER_A>.");
		Path properties = Files.writeString(dir.resolve("avenant.properties"), "PER_A = Claire Martin\n");
		LocalAnon2Reconciler reconciler = new LocalAnon2Reconciler();

		Path first = reconciler.reconcile(anonymized, properties);
		Path second = reconciler.reconcile(anonymized, properties);

		assertNotEquals(first, second);
		assertTrue(Files.isRegularFile(first) && second.getFileName().toString().matches("avenant_anon_reconcile_\\d+\\.docx"));
		Path plainPdf = TestSupport.writePdf(dir.resolve("plain_anon.pdf"), "Aucune étiquette");
		IOException pdfError = assertThrows(IOException.class, () -> reconciler.reconcile(plainPdf, properties));
		assertTrue(pdfError.getMessage().startsWith("PDF non compatible"), pdfError.getMessage());
		Path text = Files.writeString(dir.resolve("notes_anon.txt"), "<PER_A>");
		assertThrows(IOException.class, () -> reconciler.reconcile(text, properties));
	}
}
