package com.obvino.anon2desktop.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Test helper: drives Swing windows from the test thread as a user would, by visible texts. Actions
 * that open a modal dialog are posted with {@link #later}, and the dialog is then answered from
 * the test thread.
 */
final class SwingDriver {

    private static final long TIMEOUT_MS = 90_000L;

    private SwingDriver() {
    }

    static String yes() {
        return UIManager.getString("OptionPane.yesButtonText");
    }

    static String no() {
        return UIManager.getString("OptionPane.noButtonText");
    }

    static String ok() {
        return UIManager.getString("OptionPane.okButtonText");
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onEdt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for: " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Waits for a showing dialog whose texts hold the given text.
     */
    static JDialog dialog(String text) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitUntil("a dialog showing \"" + text + "\"", () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog dialog && dialog.isShowing() && texts(dialog).contains(text)) {
                    found.set(dialog);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Answers the dialog that shows the text with the button of that label.
     */
    static void answer(String text, String buttonText) throws Exception {
        JDialog dialog = dialog(text);
        click(dialog, buttonText);
        waitUntil("the dialog to close", () -> !dialog.isShowing());
    }

    static void click(Container container, String buttonText) throws Exception {
        AbstractButton button = onEdt(() -> button(container, buttonText));
        if (button == null) {
            throw new AssertionError("No button \"" + buttonText + "\" in " + onEdt(() -> texts(container)));
        }
        later(button::doClick);
    }

    static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof Container child) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        if (container instanceof javax.swing.JMenu menu) {
            return button(menu.getPopupMenu(), text);
        }
        return null;
    }

    /**
     * Every text a user reads in the container: labels, text components, option pane messages.
     */
    static String texts(Container container) {
        StringBuilder texts = new StringBuilder();
        if (container instanceof JOptionPane pane && pane.getMessage() instanceof String message) {
            texts.append(message).append('\n');
        }
        for (Component component : container.getComponents()) {
            if (component instanceof JLabel label && label.getText() != null) {
                texts.append(label.getText()).append('\n');
            } else if (component instanceof JTextComponent text) {
                texts.append(text.getText()).append('\n');
            }
            if (component instanceof Container child) {
                texts.append(texts(child));
            }
        }
        return texts.toString();
    }

    /**
     * Drops files on the component through its transfer handler, as a drag and drop does.
     */
    static boolean drop(JComponent target, File... files) throws Exception {
        Transferable transferable = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return List.of(files);
            }
        };
        return onEdt(() -> target.getTransferHandler().importData(new TransferHandler.TransferSupport(target, transferable)));
    }

    /**
     * Right-clicks the row, which lets the table's own listener select it and show its popup.
     */
    static void rightClick(JTable table, int row) throws Exception {
        onEdt(() -> {
            Rectangle cell = table.getCellRect(row, 0, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                    InputEvent.BUTTON3_DOWN_MASK, cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
    }
}
