/*
 * Gives every button inside a panel, at any depth, the preferred width of the widest one, while
 * each button keeps its own preferred height.
 */
package com.obvino.anon2desktop.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JPanel;

public final class ButtonResizer {

	private final JPanel buttonPanel;

	public ButtonResizer(JPanel buttonPanel) {
		this.buttonPanel = Objects.requireNonNull(buttonPanel, "buttonPanel cannot be null!");
	}

	public void setWidthToMax() {
		List<JButton> buttons = new ArrayList<>();
		collectButtons(buttonPanel, buttons);
		setWidthToMax(buttons);
	}

	/**
	 * With no buttons, or only zero-width ones, maxWidth stays 0 and nothing changes. For example,
	 * widths of 80, 120 and 95 all become 120.
	 */
	private static void setWidthToMax(List<JButton> buttons) {
		int maxWidth = 0;

		for (JButton button : buttons) {
			maxWidth = Math.max(maxWidth, button.getPreferredSize().width);
		}

		if (maxWidth <= 0) {
			return;
		}

		for (JButton button : buttons) {
			Dimension preferred = button.getPreferredSize();
			button.setPreferredSize(new Dimension(maxWidth, preferred.height));
		}
	}

	private static void collectButtons(Component component, List<JButton> buttons) {
		// The panel itself is checked as well. A JButton is also a Container, so its own children
		// are searched too.
		if (component instanceof JButton button) {
			buttons.add(button);
		}

		if (component instanceof Container container) {
			Component[] children = container.getComponents();
			for (Component child : children) {
				collectButtons(child, buttons);
			}
		}
	}
}
