/*
 * Collects anonymized documents and their .properties key files in two side-by-side lists, which
 * are filled by drag-and-drop or a file chooser, and hands the pairs off for reconciliation. Each
 * list accepts only its own extensions, and counters and a status line report how many files were
 * added or ignored. Pressing Go! requires both lists to be non-empty and of equal length. It then
 * pairs the files by position, closes this dialog and opens a results window with one WAITING row
 * per pair. A SwingWorker reconciles the pairs one at a time off the event thread and publishes
 * row indices, so the results window refreshes as rows move through PROCESSING to DONE or ERROR.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppInfo;
import com.obvino.anon2desktop.model.DocumentStatus;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.runtime.LocalAnon2Reconciler;
import com.obvino.anon2desktop.util.ButtonResizer;
import com.obvino.anon2desktop.util.UserPreferencesManager;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that collects paired Anon2 reconciliation inputs.
 *
 * The dialog keeps the anonymized documents and their companion
 * .properties files as two independent ordered collections. The nth
 * anonymized document is paired with the nth properties file, so the UI
 * enforces same-cardinality inputs before running the reconciliation.
 */
public final class Anon2ReconciliationDialog extends JDialog {
    /**
     * Palette for the two drop panels and the Go! button: a white panel surface, a light grey line
     * border and a blue primary action colour.
     */
    private static final Color SURFACE = Color.WHITE;
    private static final Color BORDER = new Color(0xD7DCE2);
    private static final Color ACTION_BLUE = new Color(0x2563EB);
    /**
     * Two independent ordered lists. Row i of anonModel is paired with row i of propertiesModel
     * when Go! runs, so removing a row from one list shifts the pairing of every later row.
     */
    private final ReconciliationInputTableModel anonModel = new ReconciliationInputTableModel();
    private final ReconciliationInputTableModel propertiesModel = new ReconciliationInputTableModel();
    /**
     * One instance serves every pair of a run; the worker calls it from its background thread, one
     * pair at a time.
     */
    private final LocalAnon2Reconciler reconciler = new LocalAnon2Reconciler();
    /**
     * Remembers the last chooser folder under a separate preference key for each list.
     */
    private final UserPreferencesManager userPreferencesManager = new UserPreferencesManager();
    /**
     * Used to centre the results window after this dialog has been disposed; it may be null, in
     * which case runReconciliation positions the window relative to the dialog itself.
     */
    private final Frame owner;

    /**
     * Builds the designer components first, because initFrame and initActions style and wire the
     * fields that initComponents creates; running them earlier would dereference null fields.
     */
    public Anon2ReconciliationDialog(Frame owner) {
        super(owner, "Réconciliation Anon2", true);
        this.owner = owner;
        initComponents();
        initFrame();
        initActions();
    }

    private void initFrame() {
        AppInfo.applyWindowIcons(this);
        // Runs after initComponents has already called pack(), so this explicit size replaces the
        // packed size.
        setMinimumSize(new Dimension(920, 560));
        setSize(980, 620);
        rootPanel.setBackground(new Color(0xF6F7F9));
        rootPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        inputsPanel.setOpaque(false);
        actionsPanel.setOpaque(false);
        applyDropPanelStyle(anonPanel);
        applyDropPanelStyle(propertiesPanel);

        applyLabelLeftPadding();

        // OR-ing in BOLD keeps any style the look-and-feel font already has, such as italic, while
        // adding weight.
        anonTitleLabel.setFont(anonTitleLabel.getFont().deriveFont(anonTitleLabel.getFont().getStyle() | Font.BOLD));
        propertiesTitleLabel.setFont(propertiesTitleLabel.getFont()
                .deriveFont(propertiesTitleLabel.getFont().getStyle() | Font.BOLD));

        // Replaces the placeholder DefaultTableModel that the designer code installed with the
        // shared input models that the rest of the dialog reads.
        configureTable(anonTable, anonModel);
        configureTable(propertiesTable, propertiesModel);

        statusLabel.setText("Déposez ou sélectionnez les fichiers, puis lancez Go!");

        goButton.setBackground(ACTION_BLUE);
        goButton.setForeground(Color.WHITE);

        new ButtonResizer(anonButtonsPanel).setWidthToMax();
        new ButtonResizer(propertiesButtonsPanel).setWidthToMax();
        updateCounters();
    }

    /**
     * Shared by both drop panels: a one-pixel line border wrapped around 12px of inner padding, so
     * the tables do not touch the outline.
     */
    private static void applyDropPanelStyle(JPanel panel) {
        panel.setBackground(SURFACE);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)
        ));
    }

    /**
     * Gives every text label of the dialog the same 3px left inset, so titles, hints, counters and
     * status text share one left edge.
     */
    private void applyLabelLeftPadding() {
        applyLeftPadding(titleLabel);
        applyLeftPadding(anonTitleLabel);
        applyLeftPadding(anonHintLabel);
        applyLeftPadding(anonCountLabel);
        applyLeftPadding(propertiesTitleLabel);
        applyLeftPadding(propertiesHintLabel);
        applyLeftPadding(propertiesCountLabel);
        applyLeftPadding(statusLabel);
    }

    private static void applyLeftPadding(JLabel label) {
        label.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
    }

    /**
     * The model must be installed first because the column model is rebuilt from it. The width and
     * renderer calls below then require the model to expose at least two columns: column 0 gets
     * the custom renderer and column 1 only a narrower width.
     */
    private static void configureTable(JTable table, ReconciliationInputTableModel model) {
        table.setModel(model);
        table.setRowHeight(28);
        table.setShowHorizontalLines(false);
        table.setShowVerticalLines(false);
        table.getTableHeader().setReorderingAllowed(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(360);
        table.getColumnModel().getColumn(1).setPreferredWidth(90);
        table.getColumnModel().getColumn(0).setCellRenderer(new ReconciliationFileCellRenderer());
    }

    /**
     * One drop handler per list is set on the panel, its scroll pane and its table, so files
     * dropped anywhere inside that panel land in the matching list.
     */
    private void initActions() {
        FileDropTransferHandler anonDropHandler = new FileDropTransferHandler(this::addAnonFiles);
        anonPanel.setTransferHandler(anonDropHandler);
        anonScrollPane.setTransferHandler(anonDropHandler);
        anonTable.setTransferHandler(anonDropHandler);

        FileDropTransferHandler propertiesDropHandler = new FileDropTransferHandler(this::addPropertiesFiles);
        propertiesPanel.setTransferHandler(propertiesDropHandler);
        propertiesScrollPane.setTransferHandler(propertiesDropHandler);
        propertiesTable.setTransferHandler(propertiesDropHandler);

        progressBar.setPreferredSize(new Dimension(180, 18));
        // Stays hidden until setBusy(true) shows it.
        progressBar.setVisible(false);

        selectAnonButton.addActionListener(e -> selectAnonFiles());
        selectPropertiesButton.addActionListener(e -> selectPropertiesFiles());
        removeAnonButton.addActionListener(e -> removeSelectedRows(anonTable, anonModel));
        removePropertiesButton.addActionListener(e -> removeSelectedRows(propertiesTable, propertiesModel));
        goButton.addActionListener(e -> runReconciliation());
        // Fermer only disposes the dialog, and both lists are discarded with it.
        cancelButton.addActionListener(e -> dispose());
    }

    /**
     * The chooser offers these four extensions, and addFilteredFiles checks them again because
     * dropped files never pass through this filter.
     */
    private void selectAnonFiles() {
        selectFiles("Sélectionner des documents anonymisés",
                new SystemFileChooser.FileNameExtensionFilter(
                        "Documents anonymisés (*.pdf, *.docx, *.xlsx, *.pptx)", "pdf", "docx", "xlsx", "pptx"),
                UserPreferencesManager.RECONCILIATION_ANON_FILE_CHOOSER_DIRECTORY,
                this::addAnonFiles);
    }

    private void selectPropertiesFiles() {
        selectFiles("Sélectionner des fichiers properties",
                new SystemFileChooser.FileNameExtensionFilter("Properties Anon2 (*.properties)", "properties"),
                UserPreferencesManager.RECONCILIATION_PROPERTIES_FILE_CHOOSER_DIRECTORY,
                this::addPropertiesFiles);
    }

    /**
     * Shared by both lists. It allows multi-selection of plain files only, with the given filter
     * as the sole choice, and opens in the remembered or default folder when one is available.
     */
    private void selectFiles(String title,
                             SystemFileChooser.FileNameExtensionFilter filter,
                             String preferenceKey,
                             Consumer<List<File>> consumer) {
        SystemFileChooser fc = new SystemFileChooser();
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(title);
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(filter);

        Path initialDirectory = initialChooserDirectory(preferenceKey);
        if (initialDirectory != null) {
            fc.setCurrentDirectory(initialDirectory.toFile());
        }

        // The folder is saved whichever button closed the chooser, so a folder the user browsed to
        // and then cancelled out of is still remembered.
        int result = fc.showOpenDialog(this);
        saveChooserDirectory(preferenceKey, fc);
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = fc.getSelectedFiles();
            // An approved chooser with nothing selected is ignored rather than producing an "added
            // 0" status message.
            if (selectedFiles != null && selectedFiles.length > 0) {
                consumer.accept(Arrays.asList(selectedFiles));
            }
        }
    }

    /**
     * Resolves the starting folder in two steps. It first uses the stored preference if that still
     * names an existing directory; otherwise it uses the default output folder and creates it on
     * demand. Null is returned only when that creation fails, after an error dialog, and the
     * chooser then keeps its own default folder.
     */
    private Path initialChooserDirectory(String preferenceKey) {
        String stored = userPreferencesManager.getPreference(preferenceKey);
        if (stored != null && !stored.isBlank()) {
            // Normalizing turns a relative or dotted stored value into one absolute form before
            // the existence check.
            Path storedPath = Path.of(stored).toAbsolutePath().normalize();
            if (Files.isDirectory(storedPath)) {
                return storedPath;
            }
        }

        Path outputDir = DesktopPaths.outputDir();
        try {
            Files.createDirectories(outputDir);
            return outputDir;
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                    "Impossible de créer le dossier de sortie par défaut:\n"
                            + outputDir + "\n\n" + e.getMessage(),
                    getTitle(),
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Only an existing directory is written, so a null or vanished folder never overwrites the
     * last good value.
     */
    private void saveChooserDirectory(String preferenceKey, SystemFileChooser chooser) {
        File currentDirectory = chooser.getCurrentDirectory();
        if (currentDirectory == null) {
            return;
        }
        Path currentPath = currentDirectory.toPath().toAbsolutePath().normalize();
        if (Files.isDirectory(currentPath)) {
            userPreferencesManager.setPreference(preferenceKey, currentPath.toString());
        }
    }

    private void addAnonFiles(List<File> files) {
        addFilteredFiles(files, anonModel, true);
    }

    private void addPropertiesFiles(List<File> files) {
        addFilteredFiles(files, propertiesModel, false);
    }

    /**
     * Null entries, missing files and directories are skipped silently and are not counted.
     * Regular files with the wrong extension are counted as ignored. Example: dropping a.pdf,
     * notes.txt and a folder onto the document list adds one row and reports "1 fichier(s)
     * ajouté(s), 1 ignoré(s)."
     */
    private void addFilteredFiles(List<File> files, ReconciliationInputTableModel model, boolean anonFiles) {
        List<Path> accepted = new ArrayList<>();
        int rejected = 0;
        if (files != null) {
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                // Each accepted file is stored as an absolute, normalized path, so a row names the
                // same file regardless of the working directory.
                Path path = file.toPath().toAbsolutePath().normalize();
                if (anonFiles ? isAnonDocument(path) : isPropertiesFile(path)) {
                    accepted.add(path);
                } else {
                    rejected++;
                }
            }
        }
        // Called even when nothing was accepted, so the counters and status always reflect the
        // latest drop or selection.
        model.addFiles(accepted);
        updateCounters();
        statusLabel.setText(accepted.size() + " fichier(s) ajouté(s), " + rejected + " ignoré(s).");
    }

    /**
     * Selected view indices are converted with convertRowIndexToModel, so removal hits the right
     * rows even if the table is sorted or filtered. With no selection, an empty array is passed to
     * removeRows.
     */
    private void removeSelectedRows(JTable table, ReconciliationInputTableModel model) {
        int[] selectedRows = table.getSelectedRows();
        int[] modelRows = new int[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            modelRows[i] = table.convertRowIndexToModel(selectedRows[i]);
        }
        model.removeRows(modelRows);
        updateCounters();
    }

    private void updateCounters() {
        anonCountLabel.setText(anonModel.getRowCount() + " document(s)");
        propertiesCountLabel.setText(propertiesModel.getRowCount() + " properties");
    }

    /**
     * Validates the input, builds the pending rows on the event thread, hands over to the results
     * window and starts the worker. The dialog is disposed before any pair is processed, so all
     * later feedback goes through the results frame.
     */
    private void runReconciliation() {
        List<Path> anonFiles = anonModel.getFilesSnapshot();
        List<Path> propertiesFiles = propertiesModel.getFilesSnapshot();
        // Two empty lists get an informational prompt. One empty list with a non-empty other falls
        // through to the count check below. Example: 3 documents and 2 properties files stop at
        // the warning, and nothing runs.
        if (anonFiles.isEmpty() && propertiesFiles.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    "Ajoutez au moins une paire de fichiers.",
                    getTitle(),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (anonFiles.size() != propertiesFiles.size()) {
            JOptionPane.showMessageDialog(this,
                    "Le nombre de documents anonymisés et de fichiers properties doit être identique.",
                    getTitle(),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        setBusy(true);
        // Built on the event thread before the results window opens, so the window starts with one
        // WAITING row per pair; the worker later changes these same objects in place.
        List<ReconciliationResult> results = buildPendingResults(anonFiles, propertiesFiles);
        Anon2ReconciliationResultsFrame resultsFrame = new Anon2ReconciliationResultsFrame(results);
        resultsFrame.setLocationRelativeTo(owner == null ? this : owner);
        dispose();
        // Deferred with invokeLater, so the frame is raised only after the current Go! action
        // handler has returned.
        SwingUtilities.invokeLater(resultsFrame::showRaised);

        // Publishes plain row indices. The content of each row is read from the shared results
        // list when the frame refreshes it.
        SwingWorker<List<ReconciliationResult>, Integer> worker = new SwingWorker<>() {
            @Override
            protected List<ReconciliationResult> doInBackground() {
                // Pairs run strictly one after another. Each index is published twice: once after
                // the row turns PROCESSING and again after reconcileOne has set DONE or ERROR, so
                // the frame shows both transitions.
                for (int i = 0; i < anonFiles.size(); i++) {
                    markProcessing(results.get(i));
                    publish(i);
                    // reconcileOne catches IOException and RuntimeException itself, so only other
                    // throwables end the loop early; those reach done() as an ExecutionException.
                    reconcileOne(results.get(i));
                    publish(i);
                }
                return results;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Runs on the event thread. Several published indices may arrive in one batch, and
                // the same row may appear twice in it.
                for (Integer row : chunks) {
                    resultsFrame.updateResultRow(row);
                }
            }

            @Override
            protected void done() {
                // get() rethrows whatever ended doInBackground. On success, every row is refreshed
                // once more so the final state is displayed.
                try {
                    get();
                    for (int i = 0; i < results.size(); i++) {
                        resultsFrame.updateResultRow(i);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which is cleared when the InterruptedException
                    // is thrown.
                    Thread.currentThread().interrupt();
                    // Rows not yet finished, whether still WAITING or left PROCESSING, become
                    // ERROR with this message; rows already completed keep their own result.
                    markProcessingRowsAsError(results, "Réconciliation interrompue.");
                    for (int i = 0; i < results.size(); i++) {
                        resultsFrame.updateResultRow(i);
                    }
                } catch (ExecutionException e) {
                    // The message of an ExecutionException built from a cause is the cause's
                    // toString(), so the status text includes the cause's class name.
                    markProcessingRowsAsError(results, "Erreur réconciliation: " + e.getMessage());
                    for (int i = 0; i < results.size(); i++) {
                        resultsFrame.updateResultRow(i);
                    }
                }
            }
        };
        worker.execute();
    }

    /**
     * Pairs the files by position: row i gets anonFiles.get(i) and propertiesFiles.get(i). Callers
     * must pass lists of equal size; a shorter properties list would throw
     * IndexOutOfBoundsException.
     */
    private static List<ReconciliationResult> buildPendingResults(List<Path> anonFiles, List<Path> propertiesFiles) {
        List<ReconciliationResult> results = new ArrayList<>();
        for (int i = 0; i < anonFiles.size(); i++) {
            ReconciliationResult result = new ReconciliationResult();
            result.setAnonymizedFile(anonFiles.get(i));
            result.setPropertiesFile(propertiesFiles.get(i));
            result.setStatus(DocumentStatus.WAITING);
            results.add(result);
        }
        return results;
    }

    /**
     * Runs on the worker thread. Both files are checked again here because they may have been
     * moved or deleted after being added to the lists.
     */
    private void reconcileOne(ReconciliationResult result) {
        long startedAtNanos = System.nanoTime();
        Path anonFile = result.getAnonymizedFile();
        Path propertiesFile = result.getPropertiesFile();
        try {
            // The IOException message becomes the row's status text and names which of the two
            // inputs is missing.
            if (!Files.isRegularFile(anonFile)) {
                throw new IOException("File not Found: document anonymisé");
            }
            if (!Files.isRegularFile(propertiesFile)) {
                throw new IOException("File not Found: properties");
            }
            Path reconciled = reconciler.reconcile(anonFile, propertiesFile);
            result.setReconciledFile(reconciled);
            result.setStatus(DocumentStatus.DONE);
            result.setStatusMessage("OK");
        } catch (IOException | RuntimeException e) {
            result.setReconciledFile(null);
            result.setStatus(DocumentStatus.ERROR);
            result.setStatusMessage(e.getMessage());
        } finally {
            // Placed in finally so an elapsed time is recorded for both DONE and ERROR rows.
            result.setElapsedSeconds(elapsedSeconds(startedAtNanos));
        }
    }

    /**
     * Clears the message, the elapsed time and the output path as the row enters PROCESSING, so no
     * earlier values remain visible while the pair is worked on.
     */
    private static void markProcessing(ReconciliationResult result) {
        result.setStatus(DocumentStatus.PROCESSING);
        result.setStatusMessage("");
        result.setElapsedSeconds(0.0);
        result.setReconciledFile(null);
    }

    /**
     * Only WAITING and PROCESSING rows are changed; rows already DONE or ERROR are left untouched.
     */
    private static void markProcessingRowsAsError(List<ReconciliationResult> results, String message) {
        for (ReconciliationResult result : results) {
            if (result.getStatus() == DocumentStatus.PROCESSING || result.getStatus() == DocumentStatus.WAITING) {
                result.setStatus(DocumentStatus.ERROR);
                result.setStatusMessage(message);
            }
        }
    }

    /**
     * Example: 1_500_000_000 elapsed nanoseconds give 1.5 seconds. The Math.max clamp keeps the
     * result at zero or above.
     */
    private static double elapsedSeconds(long startedAtNanos) {
        return Math.max(0.0, (System.nanoTime() - startedAtNanos) / 1_000_000_000.0);
    }

    /**
     * Toggles every input control together. The progress bar is made indeterminate because the
     * dialog tracks no per-pair progress.
     */
    private void setBusy(boolean busy) {
        selectAnonButton.setEnabled(!busy);
        selectPropertiesButton.setEnabled(!busy);
        removeAnonButton.setEnabled(!busy);
        removePropertiesButton.setEnabled(!busy);
        goButton.setEnabled(!busy);
        cancelButton.setEnabled(!busy);
        anonTable.setEnabled(!busy);
        propertiesTable.setEnabled(!busy);
        progressBar.setVisible(busy);
        progressBar.setIndeterminate(busy);
        statusLabel.setText(busy ? "Réconciliation en cours..." : "Prêt");
    }

    /**
     * The comparison is case-insensitive through extension(), so "Report.PDF" is accepted as a
     * PDF.
     */
    private static boolean isAnonDocument(Path path) {
        String extension = extension(path);
        return "pdf".equals(extension)
                || "docx".equals(extension)
                || "xlsx".equals(extension)
                || "pptx".equals(extension);
    }

    private static boolean isPropertiesFile(Path path) {
        return "properties".equals(extension(path));
    }

    /**
     * Returns the text after the last dot of the file name, lower-cased with Locale.ROOT so the
     * result does not depend on the default locale. Examples: "a.tar.GZ" gives "gz", "README"
     * gives "" and ".properties" gives "properties". A root path with no file name also gives "".
     */
    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Lays out the title at the top, the two list panels side by side and the status line with Go!
     * and Fermer at the bottom. Colours, padding, models, handlers and listeners are all added
     * afterwards by initFrame and initActions.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        rootPanel = new JPanel();
        titleLabel = new JLabel();
        inputsPanel = new JPanel();
        anonPanel = new JPanel();
        anonHeaderPanel = new JPanel();
        anonTitleLabel = new JLabel();
        anonHintLabel = new JLabel();
        anonScrollPane = new JScrollPane();
        anonTable = new JTable();
        anonFooterPanel = new JPanel();
        anonCountLabel = new JLabel();
        anonButtonsPanel = new JPanel();
        selectAnonButton = new JButton();
        removeAnonButton = new JButton();
        propertiesPanel = new JPanel();
        propertiesHeaderPanel = new JPanel();
        propertiesTitleLabel = new JLabel();
        propertiesHintLabel = new JLabel();
        propertiesScrollPane = new JScrollPane();
        propertiesTable = new JTable();
        propertiesFooterPanel = new JPanel();
        propertiesCountLabel = new JLabel();
        propertiesButtonsPanel = new JPanel();
        selectPropertiesButton = new JButton();
        removePropertiesButton = new JButton();
        actionsPanel = new JPanel();
        statusPanel = new JPanel();
        progressBar = new JProgressBar();
        statusLabel = new JLabel();
        buttonsPanel = new JPanel();
        goButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("R\u00e9conciliation Anon2");
        var contentPane1 = getContentPane();

        //======== rootPanel ========
        {
            rootPanel.setLayout(new BorderLayout(12, 12));

            //---- titleLabel ----
            titleLabel.setText("D\u00e9posez les documents anonymis\u00e9s et leurs fichiers properties dans le m\u00eame ordre.");
            rootPanel.add(titleLabel, BorderLayout.NORTH);

            //======== inputsPanel ========
            {
                // One row of two equal columns with a 14px gap: documents on the left and
                // properties on the right, mirroring the positional pairing.
                inputsPanel.setLayout(new GridLayout(1, 2, 14, 0));

                //======== anonPanel ========
                {
                    anonPanel.setLayout(new BorderLayout(8, 8));

                    //======== anonHeaderPanel ========
                    {
                        anonHeaderPanel.setLayout(new BorderLayout(0, 4));

                        //---- anonTitleLabel ----
                        anonTitleLabel.setText("Documents anonymis\u00e9s");
                        anonHeaderPanel.add(anonTitleLabel, BorderLayout.NORTH);

                        //---- anonHintLabel ----
                        anonHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
                        anonHintLabel.setText("Drag & drop ou s\u00e9lection PDF, DOCX, XLSX, PPTX");
                        anonHeaderPanel.add(anonHintLabel, BorderLayout.SOUTH);
                    }
                    anonPanel.add(anonHeaderPanel, BorderLayout.NORTH);

                    //---- anonTable ----
                    anonTable.setModel(new DefaultTableModel(
                        new Object[][] {
                        },
                        new String[] {
                            "Fichier", "Taille"
                        }
                    ) {
                        // Placeholder model with two read-only columns; configureTable replaces it
                        // with anonModel during initFrame.
                        boolean[] canEdit = new boolean[] {
                            false, false
                        };
                        @Override
                        public boolean isCellEditable(int rowIndex, int columnIndex) {
                            return canEdit[columnIndex];
                        }
                    });
                    anonScrollPane.setViewportView(anonTable);
                    anonPanel.add(anonScrollPane, BorderLayout.CENTER);

                    //======== anonFooterPanel ========
                    {
                        anonFooterPanel.setLayout(new BorderLayout(8, 0));

                        //---- anonCountLabel ----
                        anonCountLabel.setText("0 document(s)");
                        anonFooterPanel.add(anonCountLabel, BorderLayout.WEST);

                        //======== anonButtonsPanel ========
                        {
                            anonButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));

                            //---- selectAnonButton ----
                            selectAnonButton.setText("S\u00e9lectionner");
                            anonButtonsPanel.add(selectAnonButton);

                            //---- removeAnonButton ----
                            removeAnonButton.setText("Retirer");
                            anonButtonsPanel.add(removeAnonButton);
                        }
                        anonFooterPanel.add(anonButtonsPanel, BorderLayout.EAST);
                    }
                    anonPanel.add(anonFooterPanel, BorderLayout.SOUTH);
                }
                inputsPanel.add(anonPanel);

                //======== propertiesPanel ========
                {
                    propertiesPanel.setLayout(new BorderLayout(8, 8));

                    //======== propertiesHeaderPanel ========
                    {
                        propertiesHeaderPanel.setLayout(new BorderLayout(0, 4));

                        //---- propertiesTitleLabel ----
                        propertiesTitleLabel.setText("Cl\u00e9s de restauration (.properties)");
                        propertiesHeaderPanel.add(propertiesTitleLabel, BorderLayout.NORTH);

                        //---- propertiesHintLabel ----
                        propertiesHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
                        propertiesHintLabel.setText("Drag & drop ou s\u00e9lection .properties");
                        propertiesHeaderPanel.add(propertiesHintLabel, BorderLayout.SOUTH);
                    }
                    propertiesPanel.add(propertiesHeaderPanel, BorderLayout.NORTH);

                    //---- propertiesTable ----
                    propertiesTable.setModel(new DefaultTableModel(
                        new Object[][] {
                        },
                        new String[] {
                            "Fichier", "Taille"
                        }
                    ) {
                        // Same placeholder as the document table; configureTable replaces it with
                        // propertiesModel.
                        boolean[] canEdit = new boolean[] {
                            false, false
                        };
                        @Override
                        public boolean isCellEditable(int rowIndex, int columnIndex) {
                            return canEdit[columnIndex];
                        }
                    });
                    propertiesScrollPane.setViewportView(propertiesTable);
                    propertiesPanel.add(propertiesScrollPane, BorderLayout.CENTER);

                    //======== propertiesFooterPanel ========
                    {
                        propertiesFooterPanel.setLayout(new BorderLayout(8, 0));

                        //---- propertiesCountLabel ----
                        propertiesCountLabel.setText("0 properties");
                        propertiesFooterPanel.add(propertiesCountLabel, BorderLayout.WEST);

                        //======== propertiesButtonsPanel ========
                        {
                            propertiesButtonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));

                            //---- selectPropertiesButton ----
                            selectPropertiesButton.setText("S\u00e9lectionner");
                            propertiesButtonsPanel.add(selectPropertiesButton);

                            //---- removePropertiesButton ----
                            removePropertiesButton.setText("Retirer");
                            propertiesButtonsPanel.add(removePropertiesButton);
                        }
                        propertiesFooterPanel.add(propertiesButtonsPanel, BorderLayout.EAST);
                    }
                    propertiesPanel.add(propertiesFooterPanel, BorderLayout.SOUTH);
                }
                inputsPanel.add(propertiesPanel);
            }
            rootPanel.add(inputsPanel, BorderLayout.CENTER);

            //======== actionsPanel ========
            {
                actionsPanel.setLayout(new BorderLayout(8, 0));

                //======== statusPanel ========
                {
                    statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 6, 0));
                    // The progress bar sits to the left of the status text and is hidden by
                    // initActions until a run starts.
                    statusPanel.add(progressBar);

                    //---- statusLabel ----
                    statusLabel.setText("Pr\u00eat");
                    statusPanel.add(statusLabel);
                }
                actionsPanel.add(statusPanel, BorderLayout.WEST);

                //======== buttonsPanel ========
                {
                    buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 8, 0));

                    //---- goButton ----
                    goButton.setText("Go!");
                    buttonsPanel.add(goButton);

                    //---- cancelButton ----
                    cancelButton.setText("Fermer");
                    buttonsPanel.add(cancelButton);
                }
                actionsPanel.add(buttonsPanel, BorderLayout.EAST);
            }
            rootPanel.add(actionsPanel, BorderLayout.SOUTH);
        }
        contentPane1.add(rootPanel, BorderLayout.CENTER);
        pack();
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    public JPanel rootPanel;
    /**
     * These fields are public, and initFrame, initActions and setBusy reach them directly, so
     * renaming one in the designer means updating those methods as well.
     */
    public JLabel titleLabel;
    public JPanel inputsPanel;
    public JPanel anonPanel;
    public JPanel anonHeaderPanel;
    public JLabel anonTitleLabel;
    public JLabel anonHintLabel;
    public JScrollPane anonScrollPane;
    public JTable anonTable;
    public JPanel anonFooterPanel;
    public JLabel anonCountLabel;
    public JPanel anonButtonsPanel;
    public JButton selectAnonButton;
    public JButton removeAnonButton;
    public JPanel propertiesPanel;
    public JPanel propertiesHeaderPanel;
    public JLabel propertiesTitleLabel;
    public JLabel propertiesHintLabel;
    public JScrollPane propertiesScrollPane;
    public JTable propertiesTable;
    public JPanel propertiesFooterPanel;
    public JLabel propertiesCountLabel;
    public JPanel propertiesButtonsPanel;
    public JButton selectPropertiesButton;
    public JButton removePropertiesButton;
    public JPanel actionsPanel;
    public JPanel statusPanel;
    public JProgressBar progressBar;
    public JLabel statusLabel;
    public JPanel buttonsPanel;
    public JButton goButton;
    public JButton cancelButton;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
