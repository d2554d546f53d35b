package com.obvino.anon2desktop;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/// Icônes packagées dans les ressources `/images` :
/// - `16/windows_gear.png` pour le menu Paramètres ;
/// - `48/windows_gear.png` pour l'icône de la fenêtre « Paramètres » ;
/// - toutes les résolutions Windows gear disponibles pour la barre de titre ;
/// - `obvino-mince.png` pour l'image de présentation de l'accueil ;
/// - `16/document_text.png` pour le menu Journaux ;
/// - `16/symbol_questionmark.png` pour le menu Aide ;
/// - `16/log_out.png` pour le menu Quitter ;
/// - `16/recycle.png` pour le menu Mise à jour.

public final class AppIcons {

    /**
     * Absolute classpath paths are resolved against AppIcons.class. A missing resource gives a
     * null icon, not an exception.
     */
    private static final String SETTINGS_16 = "/images/16/windows_gear.png";
    private static final String SETTINGS_24 = "/images/24/windows_gear.png";
    private static final String SETTINGS_32 = "/images/32/windows_gear.png";
    private static final String SETTINGS_48 = "/images/48/windows_gear.png";
    private static final String HOME_LOGO  = "/images/obvino-mince.png";
    private static final String LOGS_16    = "/images/16/document_text.png";
    private static final String HELP_16    = "/images/16/symbol_questionmark.png";
    private static final String QUIT_16    = "/images/16/log_out.png";
    private static final String UPDATE_16  = "/images/16/recycle.png";

    private AppIcons() {
    }

    public static ImageIcon settingsMenuIcon() {
        return icon(SETTINGS_16);
    }

    public static ImageIcon settingsDialogIcon() {
        return icon(SETTINGS_48);
    }

    /**
     * Missing sizes are skipped. The list keeps the order 16, 24, 32, 48 and may be shorter or
     * empty.
     */
    public static List<Image> settingsWindowIcons() {
        List<Image> images = new ArrayList<>();
        addImage(images, SETTINGS_16);
        addImage(images, SETTINGS_24);
        addImage(images, SETTINGS_32);
        addImage(images, SETTINGS_48);
        return images;
    }

    public static ImageIcon homeLogoIcon() {
        return icon(HOME_LOGO);
    }

    public static ImageIcon logsMenuIcon() {
        return icon(LOGS_16);
    }

    public static ImageIcon helpMenuIcon() {
        return icon(HELP_16);
    }

    /**
     * Always null, so the about menu entry gets no icon.
     */
    public static ImageIcon aboutMenuIcon() {
        return null;
    }

    public static ImageIcon quitMenuIcon() {
        return icon(QUIT_16);
    }

    public static ImageIcon updateMenuIcon() {
        return icon(UPDATE_16);
    }

    /**
     * Every public icon method can return null when its resource is absent from the classpath.
     */
    private static ImageIcon icon(String resourcePath) {
        URL url = AppIcons.class.getResource(resourcePath);
        return url == null ? null : new ImageIcon(url);
    }

    /**
     * Only adds images that actually loaded, so a missing size leaves no null entry in the list.
     */
    private static void addImage(List<Image> images, String resourcePath) {
        ImageIcon icon = icon(resourcePath);
        if (icon != null) {
            images.add(icon.getImage());
        }
    }
}
