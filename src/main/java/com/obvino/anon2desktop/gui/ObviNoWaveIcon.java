/*
 * Paints a fixed 118x36 icon made of two identical orange wave strokes, one 14 px below the other,
 * with no fill. `paintIcon` draws on a copy of the graphics context, so its translation, hints and
 * stroke never reach the caller's context.
 */
package com.obvino.anon2desktop.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/// Logo vectoriel ObviNo.
///
/// Les deux courbes sont dessinées au trait, sans aplat de fond.

final class ObviNoWaveIcon implements Icon {

    private static final Color ORANGE = new Color(0xff7900);
    /**
     * Sized to hold the waves plus the 2.5 px half-stroke. Horizontally, x from 3 to 115 becomes
     * 0.5 to 117.5.
     */
    private static final int WIDTH = 118;
    private static final int HEIGHT = 36;
    private static final float STROKE_WIDTH = 5.0f;

    @Override
    public int getIconWidth() {
        return WIDTH;
    }

    @Override
    public int getIconHeight() {
        return HEIGHT;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Draws on a copy that is disposed in `finally`, leaving the caller's context untouched.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            // Moves the origin so path coordinates are relative to the icon's top-left corner.
            g2.translate(x, y);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2.setColor(ORANGE);
            g2.setStroke(new BasicStroke(
                    STROKE_WIDTH,
                    BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND));

            // A cubic with both control points 10 px off the baseline bulges 7.5 px. The wave at
            // 11 spans 3.5 to 18.5 and the wave at 25 spans 17.5 to 32.5. With the stroke added,
            // that is 1 to 35, inside the 36 px height.
            drawWave(g2, 11.0);
            drawWave(g2, 25.0);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Three cubic segments make down, up and down lobes, with joins at x 38 and 73. The last
     * segment is longer (73 to 115) and ends 1 px above the baseline.
     */
    private static void drawWave(Graphics2D g2, double baseline) {
        Path2D path = new Path2D.Double();
        path.moveTo(3, baseline);
        path.curveTo(14, baseline + 10, 27, baseline + 10, 38, baseline);
        path.curveTo(49, baseline - 10, 62, baseline - 10, 73, baseline);
        path.curveTo(84, baseline + 10, 97, baseline + 10, 115, baseline - 1);
        g2.draw(path);
    }
}
