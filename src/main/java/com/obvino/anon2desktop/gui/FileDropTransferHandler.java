/*
 * Swing drop support that accepts only the Java file-list flavor and passes the dropped File
 * entries, as a new list, to the consumer given at construction. canImport decides both the drag
 * feedback and the first check in importData, so a direct call with any other flavor returns false
 * and the consumer is not called.
 */
package com.obvino.anon2desktop.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.TransferHandler;

/**
 * Accepts dropped file lists and hands them to the consumer, which filters them itself.
 */
final class FileDropTransferHandler extends TransferHandler {

    private final Consumer<List<File>> consumer;

    FileDropTransferHandler(Consumer<List<File>> consumer) {
        this.consumer = Objects.requireNonNull(consumer, "consumer cannot be null!");
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        try {
            List<?> dropped = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            List<File> files = new ArrayList<>();
            // The flavor yields a raw List, so entries that are not File are skipped one by one; a
            // drop with no File entries still reaches the consumer, with an empty list.
            for (Object item : dropped) {
                if (item instanceof File file) {
                    files.add(file);
                }
            }
            consumer.accept(files);
            return true;
        } catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
    }
}
