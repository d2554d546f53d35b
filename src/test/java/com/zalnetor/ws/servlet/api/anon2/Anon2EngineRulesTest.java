/*
 * Checks the engine rules that need no running service. Option JSON is parsed and normalized, and
 * a pseudonymization session accepts mappings and writes them as a properties file. Output names
 * get the anon marker and unsafe names are refused, and the batch processor routes documents it
 * rejects to the error folder with an error code. Each test builds its own files in the temporary
 * directory, so the tests share no state.
 */
package com.zalnetor.ws.servlet.api.anon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.TestSupport;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession.PseudonymMapping;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2FileNameUtil;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the anonymize and reconcile jobs rest on: options, the pseudonym mapping, file names,
 * and what the batch does with a document it cannot take.
 */
class Anon2EngineRulesTest {

    @TempDir
    Path dir;

    @Test
    void optionsAreNormalizedAndThePropertiesFollowPseudonymizationUnlessSet() {
        // The expected list is not in input order, so codes are trimmed, upper-cased, deduplicated
        // and put in a fixed order: " per" and "per" collapse into one PER after ADR.
        Anon2ProcessingOptions options = Anon2ProcessingOptions.fromJson("{\"doPseudoAnon\":false,\"anon2Options\":[\" per\",\"ADR\",\"per\"]}");
        assertEquals(List.of("ADR", "PER"), options.getAnon2Options());
        // writePseudonymProperties is absent here, so it takes the value of doPseudoAnon, which is
        // false; the next call shows an explicit true wins.
        assertFalse(options.isWritePseudonymProperties());
        assertTrue(Anon2ProcessingOptions.fromJson("{\"writePseudonymProperties\":true,\"doPseudoAnon\":false,\"anon2Options\":[\"PER\"]}")
                .isWritePseudonymProperties());
        // An unknown code and an empty list are both rejected rather than ignored.
        assertThrows(IllegalArgumentException.class, () -> Anon2ProcessingOptions.fromJson("{\"anon2Options\":[\"XYZ\"]}"));
        assertThrows(IllegalArgumentException.class, () -> Anon2ProcessingOptions.fromJson("{\"anon2Options\":[]}"));
    }

    @Test
    void mappingIsWrittenSoThatPropertiesReadTheOriginalsBackAndATagKeepsOneOriginal() throws Exception {
        Anon2PseudonymizationSession session = new Anon2PseudonymizationSession();
        // The tag "<per_a>" is read back below as PER_A, so tags lose their angle brackets and are
        // upper-cased. The values carry a leading space, '=', ':', '#' and a literal backslash-n,
        // which the properties file must escape to return them unchanged.
        session.acceptPythonResponse(List.of(new PseudonymMapping("<per_a>", " Jean = Dupont: #1"),
                new PseudonymMapping("ADR_B", "#12 rue de la Paix\\n")), 3);
        // An empty response with a lower index leaves the next index at 3, so the index never
        // moves backwards.
        session.acceptPythonResponse(List.of(), 2);
        assertEquals(3, session.getNextIndex());
        // PER_A already maps to an original, so giving it a different one fails instead of
        // overwriting.
        assertThrows(IllegalArgumentException.class,
                () -> session.acceptPythonResponse(List.of(new PseudonymMapping("PER_A", "Autre")), 4));

        Path file = dir.resolve("x_anon.docx.properties");
        session.writeProperties(file);
        Properties properties = new Properties();
        // Properties.load through a UTF-8 reader is the reading side the written file has to
        // match.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        assertEquals(" Jean = Dupont: #1", properties.getProperty("PER_A"));
        assertEquals("#12 rue de la Paix\\n", properties.getProperty("ADR_B"));
    }

    @Test
    void fileNamesFollowWindowsRulesAndTheAnonMarker() {
        assertEquals("rapport_anon.pdf", Anon2FileNameUtil.getAnonFilename("rapport.pdf"));
        // Only the last extension is split off, so the marker lands before ".gz".
        assertEquals("a.tar_anon.gz", Anon2FileNameUtil.getAnonFilename("a.tar.gz"));
        // These are refused: reserved device names in any case, also with a trailing space or a
        // double extension, a colon, a question mark and a trailing dot.
        for (String refused : List.of("CON.docx", "nul .pdf", "com1.tar.gz", "a:b.docx", "fin.", "x?.pdf")) {
            assertThrows(IllegalArgumentException.class, () -> Anon2FileNameUtil.nativeFileName(refused), refused);
        }
    }

    @Test
    void batchSendsADocumentItCannotTakeToTheErrorFolderWithItsCode() throws Exception {
        Anon2Config config = Anon2Config.fromArgs(new String[] {"--input-dir", dir.resolve("in").toString(),
                "--output-dir", dir.resolve("out").toString(), "--error-dir", dir.resolve("error").toString(),
                "--work-dir", dir.resolve("work").toString(), "--archive-dir", dir.resolve("archive").toString(),
                "--python-deposit-dir", dir.resolve("deposit").toString()});
        Files.createDirectories(config.getInputDir());
        TestSupport.writeDocx(config.getInputDir().resolve("avis:client.docx"), "Texte");
        TestSupport.writeDocx(config.getInputDir().resolve("note.docx"), "Texte");
        Files.writeString(config.getInputDir().resolve("note.docx.options"), "{\"anon2Options\":[\"XYZ\"]}");

        // The result is 2 although both documents fail, so the count includes rejected documents.
        assertEquals(2, new Anon2BatchProcessor(config).processInputDirectory());

        // The error report is named after the document without its ".docx" extension; the colon in
        // the name gives INVALID_DEPOSIT_FILENAME before any content is read.
        assertTrue(Files.readString(config.getErrorDir().resolve("avis:client.error.json")).contains("INVALID_DEPOSIT_FILENAME"));
        assertTrue(Files.readString(config.getErrorDir().resolve("note.error.json")).contains("CONFIGURATION_ERROR"));
        // The options file travels to the error folder with its document, and the empty input
        // folder below shows nothing is left behind.
        assertTrue(Files.isRegularFile(config.getErrorDir().resolve("note.docx.options")));
        try (var left = Files.list(config.getInputDir())) {
            assertEquals(0, left.count());
        }
    }
}
