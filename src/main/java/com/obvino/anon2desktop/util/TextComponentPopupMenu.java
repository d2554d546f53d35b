/*
 * Adds a right-click edit menu with cut, copy, paste, delete and select all to text components.
 * The components can be passed in directly or found by walking down a container's tree. Each
 * installed component gets its own mouse listener. That listener builds a new menu on every popup
 * trigger, so the enabled items match the current selection, editability and clipboard.
 */
package com.obvino.anon2desktop.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public final class TextComponentPopupMenu {

	private TextComponentPopupMenu() {
	}

	public static void install(JTextComponent... components) {
		if (components == null) {
			return;
		}

		for (JTextComponent component : components) {
			if (component != null) {
				// Each call adds one more listener, so installing the same component twice makes
				// both listeners react to one trigger.
				component.addMouseListener(new PopupMouseListener(component));
			}
		}
	}

	public static void installOn(Container container) {
		if (container == null) {
			return;
		}
		installChildren(container);
	}

	private static void installChildren(Container container) {
		// The walk goes into every child container, so text components nested at any depth are
		// found.
		for (Component component : container.getComponents()) {
			if (component instanceof JTextComponent textComponent) {
				install(textComponent);
			}
			if (component instanceof Container child) {
				installChildren(child);
			}
		}
	}

	private static final class PopupMouseListener extends MouseAdapter {

		private final JTextComponent component;

		private PopupMouseListener(JTextComponent component) {
			this.component = component;
		}

		@Override
		public void mousePressed(MouseEvent event) {
			showPopupIfNeeded(event);
		}

		@Override
		public void mouseReleased(MouseEvent event) {
			showPopupIfNeeded(event);
		}

		/**
		 * Both press and release come here because some platforms send the popup trigger on press
		 * and others on release. Any other mouse event is ignored.
		 */
		private void showPopupIfNeeded(MouseEvent event) {
			if (!event.isPopupTrigger()) {
				return;
			}

			component.requestFocusInWindow();
			JPopupMenu popupMenu = createPopupMenu(component);
			popupMenu.show(component, event.getX(), event.getY());
		}
	}

	private static JPopupMenu createPopupMenu(JTextComponent component) {
		JPopupMenu popupMenu = new JPopupMenu();

		// A read-only or disabled field turns off cut, paste and delete. Copy needs only a
		// selection, and select all needs only some text.
		boolean editable = component.isEditable() && component.isEnabled();
		boolean hasSelection = component.getSelectedText() != null && !component.getSelectedText().isEmpty();
		boolean hasText = component.getText() != null && !component.getText().isEmpty();

		JMenuItem cutItem = new JMenuItem("Couper");
		cutItem.setEnabled(editable && hasSelection);
		cutItem.addActionListener(e -> component.cut());
		popupMenu.add(cutItem);

		JMenuItem copyItem = new JMenuItem("Copier");
		copyItem.setEnabled(hasSelection);
		copyItem.addActionListener(e -> component.copy());
		popupMenu.add(copyItem);

		JMenuItem pasteItem = new JMenuItem("Coller");
		pasteItem.setEnabled(editable && hasStringClipboardContent());
		pasteItem.addActionListener(e -> component.paste());
		popupMenu.add(pasteItem);

		JMenuItem deleteItem = new JMenuItem("Supprimer");
		deleteItem.setEnabled(editable && hasSelection);
		deleteItem.addActionListener(e -> component.replaceSelection(""));
		popupMenu.add(deleteItem);

		popupMenu.addSeparator();

		JMenuItem selectAllItem = new JMenuItem("Tout sélectionner");
		selectAllItem.setEnabled(hasText);
		selectAllItem.addActionListener(e -> component.selectAll());
		popupMenu.add(selectAllItem);

		return popupMenu;
	}

	/**
	 * Paste is enabled only when the system clipboard holds text. If reading the clipboard throws
	 * a runtime exception, paste is disabled and the menu still opens.
	 */
	private static boolean hasStringClipboardContent() {
		try {
			Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
			return contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
