/*
 * Checks how DocumentJobTableModel matches rows by visible file name. A name equal to an existing
 * row's, ignoring case and directory, replaces that row in place with a waiting job. A match on a
 * row that is processing is refused, leaving the row and the row count unchanged.
 */
package com.obvino.anon2desktop.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.obvino.anon2desktop.model.DocumentJob;
import com.obvino.anon2desktop.model.DocumentStatus;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class DocumentJobTableModelTest {

    @Test
    void sameVisibleNameReplacesTheRowUnlessItIsProcessing() {
        DocumentJobTableModel model = new DocumentJobTableModel();
        DocumentJob first = new DocumentJob(Path.of("/a/Contrat.docx"));
        assertEquals(DocumentJobTableModel.AddResult.ADDED, model.addOrReplaceByVisibleFileName(first));
        assertEquals(DocumentJobTableModel.AddResult.ADDED,
                model.addOrReplaceByVisibleFileName(new DocumentJob(Path.of("/a/autre.pdf"))));

        DocumentJob replacement = new DocumentJob(Path.of("/b/contrat.DOCX"));
        assertEquals(DocumentJobTableModel.AddResult.REPLACED, model.addOrReplaceByVisibleFileName(replacement));
        assertSame(replacement, model.getJobAt(0));
        assertEquals("En attente", model.getValueAt(0, 1));

        // Once the replacement is processing, a third file of the same name must be refused as
        // busy rather than queued as a new row.
        replacement.setStatus(DocumentStatus.PROCESSING);
        assertEquals(DocumentJobTableModel.AddResult.BUSY_DUPLICATE,
                model.addOrReplaceByVisibleFileName(new DocumentJob(Path.of("/c/contrat.docx"))));
        assertSame(replacement, model.getJobAt(0));
        assertEquals("Traitement", model.getValueAt(0, 1));
        assertEquals(2, model.getRowCount());
    }
}
