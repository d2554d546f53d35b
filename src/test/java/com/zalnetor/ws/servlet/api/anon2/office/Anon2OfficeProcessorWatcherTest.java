/*
 * Runs a DOCX end to end through the office processor against the background process that the
 * shared process manager starts. It checks that personal data is replaced by tags, that the
 * session records the new mappings in order, and that a tag already in the text is kept and not
 * issued again. The manager is a singleton, so it is stopped in finally whatever the assertions
 * do, and the test then checks that the port can be bound again.
 */
package com.zalnetor.ws.servlet.api.anon2.office;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvino.anon2desktop.runtime.Anon2PythonProcessManager;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.TestSupport;
import com.zalnetor.ws.servlet.api.anon2.Anon2Config;
import com.zalnetor.ws.servlet.api.anon2.Anon2DocumentType;
import com.zalnetor.ws.servlet.api.anon2.Anon2ProcessingOptions;
import com.zalnetor.ws.servlet.api.anon2.Anon2PseudonymizationSession;
import com.zalnetor.ws.servlet.api.anon2.deposit.Anon2PythonDepositClient;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Anon2OfficeProcessorWatcherTest {

    @TempDir
    Path dir;

    @Test
    void docxComesBackPseudonymizedThroughTheWatcherTheManagerStarts() throws Exception {
        TestSupport.createModelPlaceholders();
        Anon2PythonProcessManager manager = Anon2PythonProcessManager.getInstance();
        manager.ensureRunning();
        try {
            Path input = dir.resolve("courrier.docx");
            TestSupport.writeDocx(input, "Madame Claire Martin, claire.martin@example.fr, 06 12 34 56 78.", "Déjà pseudonymisé: <PER_A>.");
            // The deposit client must use the same deposit directory the manager's process
            // watches; the long timeout allows for a slow first response.
            Anon2Config config = Anon2Config.fromArgs(new String[] {
                    "--python-deposit-dir", DesktopPaths.pythonDepositDir().toString(), "--python-timeout-ms", "60000"});
            Anon2PseudonymizationSession session = new Anon2PseudonymizationSession();

            Anon2OfficeProcessor.Anon2OfficeResult result = new Anon2OfficeProcessor(new Anon2PythonDepositClient(config))
                    .process(input, Anon2DocumentType.DOCX, dir.resolve("work"), session, Anon2ProcessingOptions.defaults());

            String text = TestSupport.docxText(result.getOutputFile());
            assertFalse(text.contains("Claire Martin") || text.contains("claire.martin@") || text.contains("06 12"), text);
            // Only the name is tagged; the title before it stays as written.
            assertTrue(text.contains("Madame <PER_"), text);
            Map<String, String> mappings = session.getMappingsSnapshot();
            // Comparing against an ordered list relies on the snapshot keeping the order in which
            // originals were added.
            assertEquals(List.of("Claire Martin", "claire.martin@example.fr", "06 12 34 56 78"), List.copyOf(mappings.values()));
            // PER_A was already in the document, so it is not given again.
            assertFalse(mappings.containsKey("PER_A"));
            assertTrue(text.contains("<PER_A>"), text);
        } finally {
            manager.stop();
        }
        // Binding port 12344 succeeds only if stop left nothing listening on it.
        try (ServerSocket freed = new ServerSocket(12344)) {
            assertNotEquals(0, freed.getLocalPort());
        }
    }
}
