package com.obvino.anon2desktop.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.TestSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
