/*
 * Shows a window that lists reconciliation results, one table row per result, with three file
 * columns (anonymized, properties, reconciled) and a status column, and lets the user open or
 * export those files. The constructor builds the components, styles the frame and wires the
 * listeners, then loads the results into the table model and fills the header summary. A caller
 * that changes a result calls updateResultRow so the row repaints and the counts refresh. A left
 * double-click on a file cell opens that file. A right-click menu can open any of the three files,
 * copy the clicked column's file, or zip all three, and the save dialog remembers its folder in
 * user preferences. Closing asks for confirmation once, through the dispose override.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;
import com.obvino.anon2desktop.model.DocumentStatus;
import com.obvino.anon2desktop.util.DesktopUtil;
import com.obvino.anon2desktop.util.UserPreferencesManager;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public final class Anon2ReconciliationResultsFrame extends JFrame {

    private static final Color APP_BACKGROUND = new Color(0xF6F7F9);
    private static final Color SURFACE = Color.WHITE;
    private static final Color BORDER = new Color(0xD7DCE2);

    /**
     * Backs resultsTable once initFrame installs it in place of the placeholder model. Its column
     * order (0 anonymized, 1 properties, 2 reconciled, 3 status) must match fileKindForColumn and
     * the indexes used in configureTable.
     */
    private final ReconciliationResultTableModel tableModel = new ReconciliationResultTableModel();
    private final UserPreferencesManager userPreferencesManager = new UserPreferencesManager();
    /**
     * File kind of the column under the pointer when the popup last opened, or null for the status
     * column. Only downloadSelectedFile reads it, so it is meaningful only after showPopupIfNeeded
     * has run.
     */
    private FileKind popupFileKind;
    /**
     * Set once the user agrees to close, so later dispose calls skip the dialog.
     */
    private boolean closeConfirmed;

    public Anon2ReconciliationResultsFrame(List<ReconciliationResult> results) {
        super("Résultats Réconciliation Anon2");
        // initComponents must run first because initFrame and initActions use the fields it
        // creates. Results are loaded only after the real model is installed, and updateSummary
        // runs last so the label matches them.
        initComponents();
        initFrame();
        tableModel.setResults(results);
        updateSummary();
    }

    public void updateResultRow(int row) {
        // Recounts every row after each update, so the cost grows with the table size.
        tableModel.fireResultUpdated(row);
        updateSummary();
    }

    public void showRaised() {
        // Clears the iconified bit and restores the normal state before showing, so a minimized
        // window comes back instead of staying in the taskbar.
        setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
        setState(Frame.NORMAL);
        setVisible(true);
        toFront();
        requestFocus();
        // Switches always-on-top on briefly to push the window above others, and the finally block
        // restores the previous flag even if a call throws.
        boolean alwaysOnTop = isAlwaysOnTop();
        try {
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
        } finally {
            setAlwaysOnTop(alwaysOnTop);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Initialisation">
    private void initFrame() {
        AppInfo.applyWindowIcons(this);
        // Initial size 980x560 sits above the 860x420 minimum, so it is not clamped.
        setMinimumSize(new Dimension(860, 420));
        setSize(980, 560);
        rootPanel.setBackground(APP_BACKGROUND);
        rootPanel.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
        headerPanel.setOpaque(false);
        // ORs BOLD into the existing style so italic or other bits survive; the size becomes 16pt.
        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | Font.BOLD, 16f));
        resultsScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
        // Must come before configureTable: setting a model rebuilds the column model from the new
        // model's columns, which would drop widths and renderers set earlier.
        resultsTable.setModel(tableModel);
        configureTable(resultsTable);
        initActions();
    }

    /**
     * Expects at least four columns; getColumn(3) throws otherwise. One renderer instance is
     * shared by the three file columns.
     */
    private static void configureTable(JTable table) {
        table.setBackground(SURFACE);
        table.setRowHeight(30);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        // Reordering is off, though the lookups still convert view indexes to model indexes.
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(260);
        table.getColumnModel().getColumn(1).setPreferredWidth(260);
        table.getColumnModel().getColumn(2).setPreferredWidth(260);
        table.getColumnModel().getColumn(3).setPreferredWidth(170);
        ReconciliationFileCellRenderer fileRenderer = new ReconciliationFileCellRenderer();
        table.getColumnModel().getColumn(0).setCellRenderer(fileRenderer);
        table.getColumnModel().getColumn(1).setCellRenderer(fileRenderer);
        table.getColumnModel().getColumn(2).setCellRenderer(fileRenderer);
        table.getColumnModel().getColumn(3).setCellRenderer(new ReconciliationStatusCellRenderer());
    }

    private void configurePopupMenuIcons() {
        openAnonMenuItem.setIcon(MenuActionIconFactory.openIcon());
        openPropertiesMenuItem.setIcon(MenuActionIconFactory.openIcon());
        openReconciledMenuItem.setIcon(MenuActionIconFactory.openIcon());
        downloadFileMenuItem.setIcon(MenuActionIconFactory.downloadIcon());
        downloadZipMenuItem.setIcon(MenuActionIconFactory.zipIcon());
    }

    private void initActions() {
        configurePopupMenuIcons();
        // With DO_NOTHING_ON_CLOSE the window's close button only reaches this listener, which
        // sends it through dispose and its confirmation.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                dispose();
            }
        });

        // Listens to both press and release because isPopupTrigger is true on press on some
        // platforms and on release on others.
        MouseAdapter popupListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                showPopupIfNeeded(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                showPopupIfNeeded(event);
            }
        };
        resultsTable.addMouseListener(popupListener);
        // Adds a second, separate mouse listener for cursor feedback and double-click opening.
        configureCellOpenBehavior();

        // Each action works on the selected row, which showPopupIfNeeded selects before the menu
        // appears.
        openAnonMenuItem.addActionListener(event -> openSelectedFile(FileKind.ANONYMIZED));
        openPropertiesMenuItem.addActionListener(event -> openSelectedFile(FileKind.PROPERTIES));
        openReconciledMenuItem.addActionListener(event -> openSelectedFile(FileKind.RECONCILED));
        downloadFileMenuItem.addActionListener(event -> downloadSelectedFile());
        downloadZipMenuItem.addActionListener(event -> downloadSelectedZip());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Fermeture">
    @Override
    public void dispose() {
        // Every dispose call goes through here, programmatic ones included. If the user answers
        // No, super.dispose is skipped and the window stays open.
        if (closeConfirmed || confirmClose()) {
            // Set before super.dispose so a re-entrant dispose does not prompt again.
            closeConfirmed = true;
            super.dispose();
        }
    }

    private boolean confirmClose() {
        int choice = JOptionPane.showConfirmDialog(this,
            "Fermer cette fenêtre ? La liste des résultats ne sera plus affichée. Les fichiers restent sur disque.",
            getTitle(),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        // Closing the dialog without choosing counts as No.
        return choice == JOptionPane.YES_OPTION;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Interactions fichiers">
    private void configureCellOpenBehavior() {
        // One adapter serves as both click and motion listener.
        MouseAdapter cellOpenHandler = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent event) {
                // Checks the file system on every mouse move. The hand cursor appears only over a
                // file cell whose path exists as a regular file.
                resultsTable.setCursor(isOpenableFileCell(event)
                    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    : Cursor.getDefaultCursor());
            }

            @Override
            public void mouseExited(MouseEvent event) {
                resultsTable.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Only left-button double clicks open a file.
                if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event)) {
                    return;
                }
                Path path = fileCellPathAt(event);
                // A missing file is ignored here without a dialog, unlike the menu path.
                if (!isRegularFile(path)) {
                    return;
                }
                // Selects the clicked row so it is highlighted while the file opens.
                int row = resultsTable.rowAtPoint(event.getPoint());
                if (row >= 0) {
                    resultsTable.setRowSelectionInterval(row, row);
                }
                openFile(path);
            }
        };
        resultsTable.addMouseListener(cellOpenHandler);
        resultsTable.addMouseMotionListener(cellOpenHandler);
    }

    private boolean isOpenableFileCell(MouseEvent event) {
        return isRegularFile(fileCellPathAt(event));
    }

    /**
     * Returns null outside the table, over the status column, or when pathFor gets no result; view
     * indexes are converted to model indexes first.
     */
    private Path fileCellPathAt(MouseEvent event) {
        int viewRow = resultsTable.rowAtPoint(event.getPoint());
        int viewColumn = resultsTable.columnAtPoint(event.getPoint());
        if (viewRow < 0 || viewColumn < 0) {
            return null;
        }
        int modelColumn = resultsTable.convertColumnIndexToModel(viewColumn);
        FileKind fileKind = fileKindForColumn(modelColumn);
        if (fileKind == null) {
            return null;
        }
        ReconciliationResult result = tableModel.getResultAt(resultsTable.convertRowIndexToModel(viewRow));
        return pathFor(result, fileKind);
    }

    /**
     * Maps model columns 0, 1 and 2 to file kinds; any other column, such as status, gives null.
     */
    private static FileKind fileKindForColumn(int modelColumn) {
        if (modelColumn == 0) {
            return FileKind.ANONYMIZED;
        }
        if (modelColumn == 1) {
            return FileKind.PROPERTIES;
        }
        if (modelColumn == 2) {
            return FileKind.RECONCILED;
        }
        return null;
    }

    private void showPopupIfNeeded(MouseEvent event) {
        if (!event.isPopupTrigger()) {
            return;
        }
        // Right-clicks below the last row show no menu.
        int row = resultsTable.rowAtPoint(event.getPoint());
        if (row < 0) {
            return;
        }
        // Selects the clicked row first so the menu actions, which read the selection, act on it.
        resultsTable.setRowSelectionInterval(row, row);
        int column = resultsTable.columnAtPoint(event.getPoint());
        popupFileKind = column < 0 ? null : fileKindForColumn(resultsTable.convertColumnIndexToModel(column));
        updatePopupMenuState(getSelectedResult(), popupFileKind);
        resultsPopupMenu.show(resultsTable, event.getX(), event.getY());
    }

    /**
     * The three open items depend only on whether each file exists, whatever column was clicked.
     * Single download needs a file column with an existing file, and ZIP needs all three files.
     */
    private void updatePopupMenuState(ReconciliationResult result, FileKind fileKind) {
        openAnonMenuItem.setEnabled(isRegularFile(pathFor(result, FileKind.ANONYMIZED)));
        openPropertiesMenuItem.setEnabled(isRegularFile(pathFor(result, FileKind.PROPERTIES)));
        openReconciledMenuItem.setEnabled(isRegularFile(pathFor(result, FileKind.RECONCILED)));
        downloadFileMenuItem.setEnabled(fileKind != null && isRegularFile(pathFor(result, fileKind)));
        downloadZipMenuItem.setEnabled(hasAllFiles(result));
    }

    private void openSelectedFile(FileKind fileKind) {
        ReconciliationResult result = getSelectedResult();
        Path path = pathFor(result, fileKind);
        // Checks again because the file may vanish between the menu opening and the click.
        if (!isRegularFile(path)) {
            JOptionPane.showMessageDialog(this, "File not Found", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        openFile(path);
    }

    private void downloadSelectedFile() {
        ReconciliationResult result = getSelectedResult();
        // A null popupFileKind makes pathFor return null, which falls into the not-found message.
        Path source = pathFor(result, popupFileKind);
        if (!isRegularFile(source)) {
            JOptionPane.showMessageDialog(this, "File not Found", getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }
        String fileName = cleanFileName(source);
        Path target = chooseDownloadTarget("Télécharger le fichier", fileName, source);
        if (target == null) {
            return;
        }
        // Success and failure both report the chosen target path.
        try {
            copyFile(source, target);
            showDownloadSuccess(target);
        } catch (IOException e) {
            showDownloadError(target, e);
        }
    }

    private void downloadSelectedZip() {
        ReconciliationResult result = getSelectedResult();
        // Checked again in case a file disappeared after the menu was enabled.
        if (!hasAllFiles(result)) {
            JOptionPane.showMessageDialog(this,
                "Les 3 fichiers ne sont pas disponibles pour cette ligne.",
                getTitle(),
                JOptionPane.WARNING_MESSAGE
            );
            return;
        }
        Path reconciled = result.getReconciledFile();
        // If the cleaned name of the reconciled file is "report.docx", the suggested name is
        // "report_anon2.zip".
        String zipName = stripExtension(cleanFileName(reconciled)) + "_anon2.zip";
        Path target = chooseDownloadTarget("Télécharger les 3 fichiers en ZIP", zipName, reconciled);
        if (target == null) {
            return;
        }
        try {
            writeZip(result, target);
            showDownloadSuccess(target);
        } catch (IOException e) {
            showDownloadError(target, e);
        }
    }

    /**
     * Returns null when the user cancels, picks a folder or declines to overwrite, and otherwise
     * an absolute, normalized path. The default name's extension drives the filter and the
     * auto-added suffix: "report_anon2.zip" gives a "ZIP (*.zip)" filter.
     */
    private Path chooseDownloadTarget(String title, String defaultFileName, Path sourceFile) {
        SystemFileChooser chooser = new SystemFileChooser();
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setAcceptAllFileFilterUsed(true);
        String extension = extension(defaultFileName);
        if (!extension.isEmpty()) {
            chooser.addChoosableFileFilter(new SystemFileChooser.FileNameExtensionFilter(
                extension.toUpperCase() + " (*." + extension + ")", extension));
        }
        Path initialDirectory = initialDownloadDirectory(sourceFile);
        if (initialDirectory != null) {
            chooser.setCurrentDirectory(initialDirectory.toFile());
            chooser.setSelectedFile(initialDirectory.resolve(defaultFileName).toFile());
        } else {
            chooser.setSelectedFile(new File(defaultFileName));
        }
        int result = chooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
            // Even on cancel, the folder the user browsed to is remembered.
            saveDownloadDirectory(chooser);
            return null;
        }
        // Adds the default extension only when the chosen name has none: "archive" becomes
        // "archive.zip", while "notes.txt" stays as typed.
        Path target = withDefaultExtension(chooser.getSelectedFile().toPath().toAbsolutePath().normalize(), extension);
        saveDownloadDirectory(target);
        // A target that is a folder is refused rather than written into.
        if (Files.isDirectory(target)) {
            JOptionPane.showMessageDialog(this, "Le chemin cible est un dossier:\n" + target, getTitle(), JOptionPane.WARNING_MESSAGE);
            return null;
        }
        if (!Files.exists(target)) {
            return target;
        }
        // The write that follows uses REPLACE_EXISTING, so this prompt is the only guard against
        // overwriting.
        return confirmOverwrite(target) ? target : null;
    }

    /**
     * Tries the stored preference if it is still a folder, then the source file's parent folder,
     * then the working folder.
     */
    private Path initialDownloadDirectory(Path sourceFile) {
        String stored = userPreferencesManager.getPreference(UserPreferencesManager.RECONCILIATION_DOWNLOAD_DIRECTORY);
        if (stored != null && !stored.isBlank()) {
            Path storedPath = Path.of(stored).toAbsolutePath().normalize();
            if (Files.isDirectory(storedPath)) {
                return storedPath;
            }
        }
        // getParent is null for a path with no parent component, such as a root.
        Path sourceParent = sourceFile == null ? null : sourceFile.toAbsolutePath().normalize().getParent();
        if (sourceParent != null && Files.isDirectory(sourceParent)) {
            return sourceParent;
        }
        return Path.of(".").toAbsolutePath().normalize();
    }

    /**
     * Saves the chooser's current folder; used when the dialog ends without a selection.
     */
    private void saveDownloadDirectory(SystemFileChooser chooser) {
        File currentDirectory = chooser.getCurrentDirectory();
        if (currentDirectory != null) {
            saveDownloadDirectory(currentDirectory.toPath());
        }
    }

    private void saveDownloadDirectory(Path target) {
        // The target is usually a file that does not exist yet, so its parent folder is used. The
        // preference is saved only when that folder exists.
        Path directory = Files.isDirectory(target) ? target : target.getParent();
        if (directory != null && Files.isDirectory(directory)) {
            userPreferencesManager.setPreference(
                UserPreferencesManager.RECONCILIATION_DOWNLOAD_DIRECTORY,
                directory.toAbsolutePath().normalize().toString()
            );
        }
    }

    private boolean confirmOverwrite(Path target) {
        int choice = JOptionPane.showConfirmDialog(this,
            "Le fichier existe déjà:\n" + target + "\n\nLe remplacer ?",
            getTitle(),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE
        );
        return choice == JOptionPane.YES_OPTION;
    }

    private static Path withDefaultExtension(Path target, String extension) {
        if (extension.isEmpty() || !extension(target).isEmpty()) {
            return target;
        }
        return target.resolveSibling(target.getFileName().toString() + "." + extension);
    }

    private static void copyFile(Path source, Path target) throws IOException {
        // Parent folders are created first; the overwrite was already confirmed, so the copy
        // replaces any existing file.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the entries in order: anonymized, properties, reconciled. If a copy fails midway, the
     * stream is closed by try-with-resources but the partial archive stays at the target.
     */
    private static void writeZip(ReconciliationResult result, Path target) throws IOException {
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        // Holds entry names already written so that equal file names get suffixes instead of
        // clashing.
        java.util.Set<String> usedNames = new java.util.LinkedHashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            addZipEntry(out, result.getAnonymizedFile(), usedNames);
            addZipEntry(out, result.getPropertiesFile(), usedNames);
            addZipEntry(out, result.getReconciledFile(), usedNames);
        }
    }

    /**
     * Writes a flat entry with no folders, streaming the source bytes between putNextEntry and
     * closeEntry.
     */
    private static void addZipEntry(ZipOutputStream out, Path source, java.util.Set<String> usedNames) throws IOException {
        String entryName = uniqueZipEntryName(source, usedNames);
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        Files.copy(source, out);
        out.closeEntry();
    }

    /**
     * For three sources all cleaned to "doc.txt", the loop gives "doc.txt", then "doc_2.txt", then
     * "doc_3.txt". The counter keeps rising until add accepts a name.
     */
    private static String uniqueZipEntryName(Path source, java.util.Set<String> usedNames) {
        String fileName = cleanFileName(source);
        String stem = stripExtension(fileName);
        String extension = extensionWithDot(fileName);
        String candidate = fileName;
        int index = 2;
        while (!usedNames.add(candidate)) {
            candidate = stem + "_" + index + extension;
            index++;
        }
        return candidate;
    }

    private void showDownloadSuccess(Path target) {
        JOptionPane.showMessageDialog(this,
            "Fichier téléchargé:\n" + target,
            getTitle(),
            JOptionPane.INFORMATION_MESSAGE
        );
    }

    private void showDownloadError(Path target, IOException e) {
        JOptionPane.showMessageDialog(this,
            "Impossible de télécharger vers:\n" + target + "\n\n" + e.getMessage(),
            getTitle(),
            JOptionPane.ERROR_MESSAGE
        );
    }

    private void openFile(Path path) {
        try {
            // Only IOException is caught and shown; other exceptions from DesktopUtil.open
            // propagate.
            DesktopUtil.open(path);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                "Impossible d'ouvrir le fichier:\n" + path + "\n\n" + e.getMessage(),
                getTitle(),
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private ReconciliationResult getSelectedResult() {
        // Returns null when no row is selected; pathFor and hasAllFiles accept that null.
        int viewRow = resultsTable.getSelectedRow();
        if (viewRow < 0) {
            return null;
        }
        return tableModel.getResultAt(resultsTable.convertRowIndexToModel(viewRow));
    }

    private static Path pathFor(ReconciliationResult result, FileKind fileKind) {
        // A null result or null kind yields null, which isRegularFile treats as missing.
        if (result == null) {
            return null;
        }
        if (fileKind == FileKind.ANONYMIZED) {
            return result.getAnonymizedFile();
        }
        if (fileKind == FileKind.PROPERTIES) {
            return result.getPropertiesFile();
        }
        if (fileKind == FileKind.RECONCILED) {
            return result.getReconciledFile();
        }
        return null;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Statistiques">
    private void updateSummary() {
        // A null result counts as waiting, as does any status other than DONE, PROCESSING or
        // ERROR. For 5 rows with 2 DONE, 1 ERROR and 2 WAITING, the label reads "5 fichier(s) - 2
        // prêt(s) - 0 en cours - 2 en attente - 1 erreur(s)".
        int total = tableModel.getRowCount();
        int ok = 0;
        int processing = 0;
        int waiting = 0;
        int error = 0;
        for (int i = 0; i < total; i++) {
            ReconciliationResult result = tableModel.getResultAt(i);
            DocumentStatus status = result == null ? DocumentStatus.WAITING : result.getStatus();
            if (status == DocumentStatus.DONE) {
                ok++;
            } else if (status == DocumentStatus.PROCESSING) {
                processing++;
            } else if (status == DocumentStatus.ERROR) {
                error++;
            } else {
                waiting++;
            }
        }
        summaryLabel.setText(total + " fichier(s) - " + ok + " prêt(s) - " + processing + " en cours - "
            + waiting + " en attente - " + error + " erreur(s)");
    }

    private static boolean hasAllFiles(ReconciliationResult result) {
        // Short-circuits, so a null result never reaches the getters.
        return result != null
            && isRegularFile(result.getAnonymizedFile())
            && isRegularFile(result.getPropertiesFile())
            && isRegularFile(result.getReconciledFile());
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Utilitaires">
    private static boolean isRegularFile(Path path) {
        // Files.isRegularFile follows symbolic links and returns false when the file cannot be
        // read.
        return path != null && Files.isRegularFile(path);
    }

    private static String cleanFileName(Path path) {
        // A blank display name falls back to the raw file name, and a name that is still blank
        // falls back to "anon2-file".
        String fileName = DisplayFileName.clean(path);
        if (fileName.isBlank() && path != null && path.getFileName() != null) {
            fileName = path.getFileName().toString();
        }
        return fileName.isBlank() ? "anon2-file" : fileName;
    }

    private static String stripExtension(String fileName) {
        // A dot at index 0 keeps the whole name, so ".env" stays ".env", while "a.b.c" becomes
        // "a.b". A null input is returned unchanged.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot <= 0 ? fileName : fileName.substring(0, dot);
    }

    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        return extension(path.getFileName().toString());
    }

    private static String extension(String fileName) {
        // "report.docx" gives "docx", and "name." or a name without a dot gives "". ".env" gives
        // "env", even though stripExtension keeps ".env" whole.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1);
    }

    private static String extensionWithDot(String fileName) {
        String extension = extension(fileName);
        // Empty when there is no extension, so uniqueZipEntryName appends no trailing dot.
        return extension.isEmpty() ? "" : "." + extension;
    }
    // </editor-fold>

    private enum FileKind {
        ANONYMIZED,
        PROPERTIES,
        RECONCILED
    }

    // <editor-fold defaultstate="collapsed" desc="Composants UI">
    public JPopupMenu resultsPopupMenu;
    /**
     * Labelled and added to the popup in initComponents; their listeners and icons are attached in
     * initActions.
     */
    public JMenuItem openAnonMenuItem;
    public JMenuItem openPropertiesMenuItem;
    public JMenuItem openReconciledMenuItem;
    public JMenuItem downloadFileMenuItem;
    public JMenuItem downloadZipMenuItem;
    public JPanel rootPanel;
    public JPanel headerPanel;
    public JLabel titleLabel;
    public JLabel summaryLabel;
    public JScrollPane resultsScrollPane;
    public JTable resultsTable;

    private void initComponents() {
        // Creates the components with placeholder content: the four-column model set here is
        // replaced in initFrame by tableModel.
        resultsPopupMenu = new JPopupMenu();
        openAnonMenuItem = new JMenuItem();
        openPropertiesMenuItem = new JMenuItem();
        openReconciledMenuItem = new JMenuItem();
        downloadFileMenuItem = new JMenuItem();
        downloadZipMenuItem = new JMenuItem();
        rootPanel = new JPanel();
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        summaryLabel = new JLabel();
        resultsScrollPane = new JScrollPane();
        resultsTable = new JTable();

        openAnonMenuItem.setText("Ouvrir anonymisé");
        resultsPopupMenu.add(openAnonMenuItem);

        openPropertiesMenuItem.setText("Ouvrir properties");
        resultsPopupMenu.add(openPropertiesMenuItem);

        openReconciledMenuItem.setText("Ouvrir réconcilié");
        resultsPopupMenu.add(openReconciledMenuItem);

        downloadFileMenuItem.setText("Télécharger ce fichier...");
        resultsPopupMenu.add(downloadFileMenuItem);

        downloadZipMenuItem.setText("Télécharger les 3 fichiers en ZIP...");
        resultsPopupMenu.add(downloadZipMenuItem);

        // Makes the window's close button do nothing by itself, so closing passes only through the
        // windowClosing listener and its confirmation.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setTitle("Résultats Réconciliation Anon2");

        rootPanel.setLayout(new BorderLayout(0, 10));

        headerPanel.setLayout(new BorderLayout(8, 0));

        titleLabel.setText("Résultats de réconciliation");
        headerPanel.add(titleLabel, BorderLayout.WEST);

        summaryLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        summaryLabel.setText("0 fichier(s)");
        headerPanel.add(summaryLabel, BorderLayout.EAST);

        rootPanel.add(headerPanel, BorderLayout.NORTH);

        resultsTable.setModel(new DefaultTableModel(
            new Object[][] { },
            new String[] { "Document anonymisé", "Properties", "Réconcilié", "Statut" }
        ) {
            // Indexed by column; every entry is false, so no cell in the placeholder model can be
            // edited.
            boolean[] canEdit = new boolean[] { false, false, false, false };
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        resultsScrollPane.setViewportView(resultsTable);
        rootPanel.add(resultsScrollPane, BorderLayout.CENTER);

        getContentPane().add(rootPanel, BorderLayout.CENTER);

        // Sizes to preferred sizes; initFrame later overrides this with setSize.
        pack();
    }
    // </editor-fold>
}
