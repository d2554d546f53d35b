/*
 * Loads the application icon from classpath resources named `shield-<size>.png`. When a size has
 * no resource of its own, it scales the next larger listed size. `createImage(int)` does the
 * loading and fallback for one size. `createIconImages` gathers one image per listed size, which
 * `applyWindowIcons` installs on a window and `createTrayImage` wraps in a multi-resolution image.
 * A resource that is missing or can't be read is turned into null or skipped rather than thrown.
 */
package com.obvino.anon2desktop;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public final class AppInfo {

    public static final String APP_NAME = "Anon2 Desktop";
    public static final String EXE_NAME = "ObvinoAnon2.exe";
    public static final String ICON_PATH = "/images/icon-taskbar.png";
    /**
     * Must stay in ascending order, because `sourceSizeFor` returns the first entry at or above
     * the requested size. The last entry is the fallback for any larger request.
     */
    private static final int[] AVAILABLE_ICON_SIZES = new int[] { 16, 24, 32, 48, 64, 128, 256, 512 };
    /**
     * Same array, so the window icon list asks for every available size.
     */
    private static final int[] WINDOW_ICON_SIZES = AVAILABLE_ICON_SIZES;

    private AppInfo() {
    }

    public static ImageIcon createImageIcon() {
        return new ImageIcon(createImage(48));
    }

    public static Image createImage() {
        return createImage(16);
    }

    public static Image createImage(int size) {
        // A zero or negative size becomes 1, since a `BufferedImage` cannot be created with a
        // non-positive dimension.
        int safeSize = Math.max(1, size);
        BufferedImage exactImage = image(shieldPath(safeSize));
        if (exactImage != null) {
            return exactImage;
        }
        // With no exact resource, load a larger one. A request for 20 finds no `shield-20`, so
        // `sourceSizeFor(20)` gives 24 and `shield-24` is scaled down to 20x20. A request for 600
        // loads 512 and scales it up. If a listed size such as 24 is itself missing, this lookup
        // tries the same path again and returns null.
        BufferedImage sourceImage = image(shieldPath(sourceSizeFor(safeSize)));
        if (sourceImage == null) {
            return null;
        }
        return scale(sourceImage, safeSize, safeSize);
    }

    public static Image createTrayImage(Dimension size) {
        List<Image> images = createIconImages();
        if (images.isEmpty()) {
            // Reached only when no listed size loaded. A null size falls back to 16; otherwise the
            // larger side is used, so 16x24 asks for 24.
            int fallbackSize = size == null ? 16 : Math.max(1, Math.max(size.width, size.height));
            return createImage(fallbackSize);
        }
        // Lets the toolkit pick the variant closest to the tray's actual icon size.
        return new BaseMultiResolutionImage(images.toArray(new Image[0]));
    }

    public static void applyWindowIcons(Window window) {
        if (window == null) {
            return;
        }
        List<Image> images = createIconImages();
        // An empty list leaves the window's current icons in place instead of clearing them.
        if (!images.isEmpty()) {
            window.setIconImages(images);
        }
    }

    public static List<Image> createIconImages() {
        List<Image> images = new ArrayList<>();
        for (int size : WINDOW_ICON_SIZES) {
            Image image = createImage(size);
            // Sizes whose resource and fallback both fail are left out, so the list may be shorter
            // than the size array or empty.
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    private static int sourceSizeFor(int requestedSize) {
        for (int size : AVAILABLE_ICON_SIZES) {
            if (size >= requestedSize) {
                return size;
            }
        }
        return AVAILABLE_ICON_SIZES[AVAILABLE_ICON_SIZES.length - 1];
    }

    private static Image scale(Image image, int width, int height) {
        // An image that already has the target dimensions is returned as is, with no copy.
        if (image.getWidth(null) == width && image.getHeight(null) == height) {
            return image;
        }
        // ARGB keeps the icon's transparent pixels.
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            // Released in `finally` so a drawing failure doesn't leak the graphics context.
            graphics.dispose();
        }
        return scaled;
    }

    private static String shieldPath(int size) {
        return "/images/app/shield-" + size + ".png";
    }

    private static BufferedImage image(String resourcePath) {
        try (InputStream inputStream = AppInfo.class.getResourceAsStream(resourcePath)) {
            // A missing resource gives a null stream, and `ImageIO.read` returns null for a format
            // it can't decode. Read errors are also mapped to null, so callers only need to check
            // for null.
            return inputStream == null ? null : ImageIO.read(inputStream);
        } catch (IOException ex) {
            return null;
        }
    }
}
