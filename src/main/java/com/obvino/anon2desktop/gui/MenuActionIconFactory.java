/*
 * Supplies 16 by 16 pixel menu icons drawn with Java2D instead of loaded images. Each factory
 * method returns a new instance of a private BaseIcon subclass. BaseIcon's paintIcon prepares a
 * translated, antialiased copy of the graphics context and then calls the subclass's paint, which
 * draws in coordinates relative to the icon's top-left corner.
 */
package com.obvino.anon2desktop.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;

/**
 * Factory for the small vector icons used by menu actions.
 */
final class MenuActionIconFactory {

    /**
     * The private constructor means only the static factory methods are used.
     */
    private MenuActionIconFactory() {
    }

    static Icon openIcon() {
        return new OpenIcon();
    }

    static Icon removeIcon() {
        return new RemoveIcon();
    }

    static Icon downloadIcon() {
        return new DownloadIcon();
    }

    static Icon zipIcon() {
        return new ZipIcon();
    }

    private static abstract class BaseIcon implements Icon {

        /**
         * Serves as both width and height, so every icon is square. The subclasses draw within 0
         * to 16 on both axes.
         */
        private static final int SIZE = 16;

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }

        @Override
        public final void paintIcon(Component component, Graphics graphics, int x, int y) {
            // Works on a copy so that the translation, hints, colours and strokes set by paint
            // never leak into the caller's graphics. The finally block releases the copy even if
            // painting throws.
            Graphics2D g2 = (Graphics2D) graphics.create();

            try {
                // Translating to x, y lets each paint method draw in local coordinates.
                g2.translate(x, y);
                g2.setRenderingHint(
                        RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                paint(g2);
            } finally {
                g2.dispose();
            }
        }

        /**
         * A package-private hook that receives a context already positioned at the icon origin.
         */
        abstract void paint(Graphics2D g2);
    }

    private static final class OpenIcon extends BaseIcon {

        @Override
        void paint(Graphics2D g2) {
            // Draws a folder: the tab path first, then the body over it so the body hides the
            // tab's lower part, then a blue arrow pointing right across the body.
            Shape folderBack = new RoundRectangle2D.Double(1.5, 4.0, 13.0, 9.5, 2.0, 2.0);

            java.awt.geom.Path2D tab = new java.awt.geom.Path2D.Double();
            tab.moveTo(2.0, 3.0);
            tab.lineTo(6.0, 3.0);
            tab.lineTo(7.5, 5.0);
            tab.lineTo(14.0, 5.0);
            tab.lineTo(14.0, 7.0);
            tab.lineTo(2.0, 7.0);
            tab.closePath();

            g2.setColor(new Color(0xf4c15d));
            g2.fill(tab);

            g2.setColor(new Color(0xe2a63d));
            g2.draw(tab);

            g2.setColor(new Color(0xffd783));
            g2.fill(folderBack);

            g2.setColor(new Color(0xd99632));
            g2.draw(folderBack);

            g2.setColor(new Color(0x2563eb));
            // Round caps and joins keep the three arrow strokes joined at the tip, at (11, 9).
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawLine(5, 9, 11, 9);
            g2.drawLine(9, 7, 11, 9);
            g2.drawLine(9, 11, 11, 9);
        }
    }

    private static final class RemoveIcon extends BaseIcon {

        @Override
        void paint(Graphics2D g2) {
            // Draws a filled and outlined rounded box, with two short horizontal lines above it
            // and three vertical stripes inside.
            g2.setColor(new Color(0xfee2e2));
            g2.fillRoundRect(3, 5, 10, 9, 2, 2);

            g2.setColor(new Color(0xb91c1c));
            // The 1.2 stroke set here also applies to the top lines and the stripes drawn below.
            g2.setStroke(new BasicStroke(1.2f));
            g2.drawRoundRect(3, 5, 10, 9, 2, 2);

            g2.drawLine(5, 4, 11, 4);
            g2.drawLine(7, 2, 9, 2);
            g2.drawLine(6, 7, 6, 12);
            g2.drawLine(8, 7, 8, 12);
            g2.drawLine(10, 7, 10, 12);
        }
    }

    private static final class DownloadIcon extends BaseIcon {

        @Override
        void paint(Graphics2D g2) {
            g2.setColor(new Color(0xe0f2fe));
            g2.fillRoundRect(2, 2, 12, 12, 3, 3);

            g2.setColor(new Color(0x0369a1));
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.drawRoundRect(2, 2, 12, 12, 3, 3);

            // A vertical shaft from y 4 to 10 and two diagonals meeting at (8, 11) form a downward
            // arrow, with a line at y 13 under it.
            g2.drawLine(8, 4, 8, 10);
            g2.drawLine(5, 8, 8, 11);
            g2.drawLine(11, 8, 8, 11);
            g2.drawLine(5, 13, 11, 13);
        }
    }

    private static final class ZipIcon extends BaseIcon {

        @Override
        void paint(Graphics2D g2) {
            g2.setColor(new Color(0xdcfce7));
            g2.fillRoundRect(3, 1, 10, 14, 2, 2);

            g2.setColor(new Color(0x15803d));
            g2.setStroke(new BasicStroke(1.2f));
            g2.drawRoundRect(3, 1, 10, 14, 2, 2);

            g2.setColor(new Color(0xbbf7d0));
            // A lighter strip fills the left half, separated from the right half by a line at x 8.
            g2.fillRect(4, 2, 4, 12);

            g2.setColor(new Color(0x166534));
            g2.drawLine(8, 2, 8, 14);

            // Two-pixel squares alternate left and right of the x 8 line, giving a zipper pattern
            // down the strip.
            g2.fillRect(5, 3, 2, 2);
            g2.fillRect(7, 5, 2, 2);
            g2.fillRect(5, 7, 2, 2);
            g2.fillRect(7, 9, 2, 2);

            g2.setColor(new Color(0x14532d));
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Two short round-capped lines are drawn on the right half.
            g2.drawLine(10, 11, 12, 11);
            g2.drawLine(10, 13, 12, 13);
        }
    }
}
