/*
 * Main window of a desktop tool that queues office and PDF documents in a table and anonymizes
 * them one at a time through a local Python controller. The constructor builds the UI, restores
 * preferences, checks the workspace and the runtime structure, then starts the Python controller
 * in a background SwingWorker. Two flags gate what the user can do: busy (event thread only) and
 * the volatile pythonReady. setBusy and updateAnonymizeButtonState turn these flags into enabled
 * buttons and status text. A batch worker posts every job and log change back to the event thread
 * through updateJob and logAsync. Cancellation works through a shared id set and volatile flags
 * that the worker checks, plus recovery workers that clean up staged files, stop Python and
 * restart it.
 */
package com.obvino.anon2desktop.gui;

import com.obvino.anon2desktop.AppIcons;
import com.obvino.anon2desktop.AppInfo;
import com.obvino.anon2desktop.model.Anon2Option;
import com.obvino.anon2desktop.model.DocumentJob;
import com.obvino.anon2desktop.model.DocumentStatus;
import com.obvino.anon2desktop.runtime.Anon2PythonProcessManager;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.runtime.LocalAnon2RunResult;
import com.obvino.anon2desktop.runtime.LocalAnon2Runner;
import com.obvino.anon2desktop.runtime.LogFileManager;
import com.obvino.anon2desktop.runtime.ManagedVenvInstaller;
import com.obvino.anon2desktop.runtime.RuntimeDiagnostic;
import com.obvino.anon2desktop.runtime.RuntimeDiagnosticException;
import com.obvino.anon2desktop.runtime.RuntimeDiagnosticResult;
import com.obvino.anon2desktop.runtime.RuntimeDiagnosticState;
import com.obvino.anon2desktop.runtime.RuntimeHealth;
import com.obvino.anon2desktop.util.ButtonResizer;
import com.obvino.anon2desktop.util.DesktopUtil;
import com.obvino.anon2desktop.util.TextComponentPopupMenu;
import com.obvino.anon2desktop.util.UserPreferencesManager;
import com.obvino.anon2desktop.util.WindowSettingsManager;
import com.obvino.anon2desktop.version.VersionValues;
import com.formdev.flatlaf.util.SystemFileChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Swing components and the busy, timer and log fields are used only on the event thread. Fields
 * that background workers also touch are volatile or concurrent.
 */
public final class Anon2DesktopFrame extends JFrame {

    private static final Color APP_BACKGROUND = new Color(0xF6F7F9);
    private static final Color SURFACE = Color.WHITE;
    private static final Color BORDER = new Color(0xD7DCE2);
    private static final Color TEXT_PRIMARY = new Color(0x1F2933);
    private static final Color TEXT_SECONDARY = new Color(0x667085);
    private static final Color ACTION_BLUE = new Color(0x2563EB);
    private static final Color OBVINO_ORANGE = new Color(0xFF7900);
    /**
     * trimLogArea keeps the on-screen journal at this many lines. LOG_LIMIT_MESSAGE spells out the
     * same figure as text, so the two must be changed together.
     */
    private static final int MAX_LOG_AREA_LINES = 2000;
    /**
     * Model index of the fourth column, "Sortie". Mouse handlers convert the view column to a
     * model column before comparing it with this value.
     */
    private static final int OUTPUT_MODEL_COLUMN = 3;
    private static final String LOG_LIMIT_MESSAGE =
	"Journal affiché limité aux 2000 dernières lignes. Logs complets dans Options > Afficher les Logs.";
    private static final String CANCELLATION_MESSAGE = "Traitement annulé par l'utilisateur.";
    /**
     * Stored next to the saved option selection. When the stored tag differs from this value,
     * setStoredPreferences ignores the saved codes and checks every option, so changing this
     * string resets every user's selection once.
     */
    private static final String OPTIONS_DEFAULTS_VERSION = "all-options-v1";
    private static final int MAIN_BUTTON_HEIGHT = 34;
    private static final int MAIN_BUTTON_MIN_WIDTH = 112;
    private static final int PRIMARY_BUTTON_MIN_WIDTH = 136;
    /**
     * Tick interval of the loading animation. The colour pulse repeats every 10 frames, so one
     * full grey-orange-grey cycle lasts 10 × 420 = 4200 ms.
     */
    private static final int GLINER_LOADING_TIMER_MILLIS = 420;
    /**
     * The file log uses a four-digit year. The on-screen journal uses the shorter
     * DISPLAY_LOG_TIMESTAMP_FORMAT below.
     */
    private static final DateTimeFormatter LOG_TIMESTAMP_FORMAT =
	DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DISPLAY_LOG_TIMESTAMP_FORMAT =
	DateTimeFormatter.ofPattern("dd/MM/yy HH:mm:ss");

    /**
     * Owns the table rows. Jobs are changed inside updateJob on the event thread, and each change
     * is followed by jobChanged so the row repaints.
     */
    private final DocumentJobTableModel tableModel = new DocumentJobTableModel();
    /**
     * One checkbox per Anon2Option, in enum order. Each box carries its code in the "anon2Code"
     * client property, which selectedOptionCodes and setStoredPreferences read back.
     */
    private final List<JCheckBox> optionChecks = new ArrayList<>();
    private final LocalAnon2Runner runner = new LocalAnon2Runner();
    private final ManagedVenvInstaller managedVenvInstaller = new ManagedVenvInstaller();
    private final UserPreferencesManager userPreferencesManager = new UserPreferencesManager();
    private final JMenuItem openSourceDocumentMenuItem = new JMenuItem("Ouvrir le fichier en clair");
    private final JMenuItem cancelSelectedJobMenuItem = new JMenuItem("Annuler ce job");
    private final JMenuItem reinstallComponentsMenuItem =
	new JMenuItem("Réinstaller les composants Anon2...");
    /**
     * Ids of jobs the user asked to cancel. The event thread adds ids while the batch worker reads
     * them, hence a concurrent set. An id stays until the job is queued again in anonymizeJobs,
     * which removes it.
     */
    private final Set<Long> cancelledJobIds = ConcurrentHashMap.newKeySet();
    /**
     * When null, closing the window quits instead of hiding it in the notification area.
     */
    private final TrayIcon trayIcon;
    /**
     * Optional quit action supplied by the owner. When null, performLocalQuit disposes the windows
     * and exits the JVM.
     */
    private final Runnable quitHandler;

    private Anon2LogsFrame logsFrame;
    private Anon2AboutDialog aboutDialog;
    private Anon2HelpDialog helpDialog;
    /**
     * Set after the first hide-to-tray, so the notification balloon appears only once per session.
     */
    private boolean closeMessageDisplayed;
    /**
     * Changed only through setBusy, on the event thread. While true, list editing, option changes
     * and the runtime maintenance commands are disabled.
     */
    private boolean busy;
    /**
     * Worker of the running batch, or null. Its done() clears this field only if it still holds
     * that same worker, so an older worker never wipes out a newer batch.
     */
    private volatile SwingWorker<Void, Void> anonymizationWorker;
    /**
     * Non-null and not done while the Python startup check is running. isPythonStartupRunning
     * reads it to keep the anonymize button off and show the loading animation.
     */
    private volatile SwingWorker<Boolean, Void> pythonStartupWorker;
    /**
     * Written by background workers and read on the event thread. The anonymize button is enabled
     * only when this is true and no startup worker is running.
     */
    private volatile boolean pythonReady;
    /**
     * Makes the batch worker's done() report "Traitement annulé" even if the worker ended
     * normally.
     */
    private volatile boolean cancellationRequested;
    /**
     * Tells the batch loop and the runner's cancel check to stop the whole batch, not only the
     * current job.
     */
    private volatile boolean globalCancellationRequested;
    /**
     * True while the recovery worker after a global cancel is running. The UI stays busy and the
     * cancel button reads "Forcer" until it clears.
     */
    private volatile boolean cancellationRecoveryRunning;
    /**
     * True while the batch worker is recovering from the cancel of a single job. It also switches
     * the cancel button to "Forcer".
     */
    private volatile boolean jobCancellationRecoveryRunning;
    /**
     * Job currently inside the runner call, or null between jobs. Force-cancel and stop-and-quit
     * read it to know which source files to clean up.
     */
    private volatile DocumentJob activeAnonymizationJob;
    /**
     * Jobs of the running batch. The field is replaced by a new list, never modified in place, so
     * callers can copy it safely.
     */
    private List<DocumentJob> activeAnonymizationJobs = new ArrayList<>();
    private Timer processingTimer;
    private Timer glinerLoadingTimer;
    private int glinerLoadingFrame;
    /**
     * Start time of the loading animation, used for the elapsed counter. It is reset to 0 when the
     * animation stops.
     */
    private long glinerLoadingStartedAtMillis;
    /**
     * Start time of the current busy operation. Per-document status changes keep this value, so
     * the timer shows the elapsed time of the whole batch.
     */
    private long processingStartedAtMillis;
    private String processingStatusText = "Traitement en cours";

    /**
     * Window with no tray icon and no quit handler: closing it quits, and quitting exits the JVM.
     */
    public Anon2DesktopFrame() {
        this(null, null);
    }

    public Anon2DesktopFrame(TrayIcon trayIcon) {
        this(trayIcon, null);
    }

    /**
     * Order matters here. initComponents creates every component the later steps use. initFrame
     * builds the option checkboxes that setStoredPreferences then fills. initActions comes after
     * the restore, so restoring the selection does not fire the save listeners. The workspace is
     * created before the runtime check starts Python.
     */
    public Anon2DesktopFrame(TrayIcon trayIcon, Runnable quitHandler) {
        super("Anon2 Desktop");
        this.trayIcon = trayIcon;
        this.quitHandler = quitHandler;
        initComponents();
        initFrame();
        setStoredPreferences();
        initActions();
        log(LOG_LIMIT_MESSAGE);
        createWorkspaceAtStartup();
        ensureManagedVenvAtStartup();
        refreshHealth();
    }

    /**
     * Builds the rest of the window after initComponents. setBusy(false) runs while pythonReady is
     * still false, so the anonymize button starts disabled until startup marks Python ready.
     */
    private void initFrame() {
	AppInfo.applyWindowIcons(this);
        setMinimumSize(new java.awt.Dimension(980, 650));
        setSize(1180, 760);
        applyVisualStyle();

        populateOptionsPanel();
        configureTable();
        configureDragAndDrop();
        configureRuntimeMaintenanceMenu();
        configureMenuIcons();
        configureMenuActions();
        configureUserFacingTexts();
        resizeButtonGroups();
        setBusy(false);
        titleLabel.setText("Anon2 Desktop - " + VersionValues.getVersion());

        // Loaded after setSize, so stored bounds override the default 1180×760. The listeners
        // below then save the bounds again on every move or resize.
        WindowSettingsManager.load(this);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentMoved(java.awt.event.ComponentEvent event) {
                saveSettings();
            }

            @Override
            public void componentResized(java.awt.event.ComponentEvent event) {
                saveSettings();
            }
        });
        // initComponents sets DO_NOTHING_ON_CLOSE, so this listener is the only way the close box
        // acts. closeOnExit decides between hiding to the tray and quitting.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent event) {
                closeOnExit();
            }
        });
    }

    private void applyVisualStyle() {
        rootPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 14, 16));
        rootPanel.setBackground(APP_BACKGROUND);

        headerPanel.setOpaque(false);
        headerTextPanel.setOpaque(false);
        headerActionsPanel.setOpaque(false);
	configureHomeLogo();
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 24f));
        subtitleLabel.setForeground(TEXT_SECONDARY);
        subtitleLabel.setFont(subtitleLabel.getFont().deriveFont(13f));

        applySurfaceStyle(documentsPanel);
        dropPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0xB7C3D0)),
            BorderFactory.createEmptyBorder(18, 18, 18, 18)));
        dropPanel.setBackground(new Color(0xF9FBFD));
        dropLabel.setForeground(TEXT_SECONDARY);
        tableScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
        tableButtonsPanel.setOpaque(false);
        tableLeftButtonsPanel.setOpaque(false);
        tableRightButtonsPanel.setOpaque(false);

        applySurfaceStyle(optionsPanel);
        optionsPanel.setPreferredSize(new java.awt.Dimension(300, 500));
        optionsTitleLabel.setForeground(TEXT_PRIMARY);
        optionsTitleLabel.setFont(optionsTitleLabel.getFont().deriveFont(Font.BOLD, 16f));
        optionsHeaderPanel.setOpaque(false);
        aiWarningLabel.setForeground(new Color(0x9A3412));
        aiWarningLabel.setFont(aiWarningLabel.getFont().deriveFont(Font.BOLD, 12f));
        optionsScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
        optionsScrollPane.getViewport().setBackground(SURFACE);
        optionsChecksPanel.setOpaque(false);
        // The runtime health panel is taken out of the options column. refreshHealth still writes
        // its text to healthArea and to the journal.
        optionsPanel.remove(healthPanel);
        healthPanel.setVisible(false);

        footerPanel.setOpaque(false);
        actionPanel.setOpaque(false);
        statusPanel.setOpaque(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        logScrollPane.setBorder(BorderFactory.createLineBorder(BORDER));
	TextComponentPopupMenu.install(logArea);
        progressBar.setPreferredSize(new java.awt.Dimension(180, 18));
        // The progress bar and the cancel button stay hidden until setBusy or the Python startup
        // state shows them.
        progressBar.setVisible(false);
        statusLabel.setText("Prêt");
        statusLabel.setForeground(TEXT_SECONDARY);
        cancelButton.setText("Annuler");
        cancelButton.setEnabled(false);
        cancelButton.setVisible(false);
        anonymizeButton.setText("Anonymiser !");
        anonymizeButton.setBackground(ACTION_BLUE);
        anonymizeButton.setForeground(Color.WHITE);
        // Runs after the anonymize button's text and colours are set, so its size is measured from
        // the final label.
        configureMainButtons();

        mainSplitPane.setResizeWeight(0.72);
        mainSplitPane.setBorder(BorderFactory.createEmptyBorder());
        mainSplitPane.setDividerSize(8);
    }

    private void configureMainButtons() {
        configureMainButton(addButton, false);
        configureMainButton(clearButton, false);
        configureMainButton(reconcileButton, false);
        configureMainButton(cancelButton, false);
        configureMainButton(anonymizeButton, true);
    }

    /**
     * Width is the larger of the minimum and the preferred width plus 14. A secondary button
     * preferring 80 px gets max(112, 94) = 112. A primary button preferring 130 px gets max(136,
     * 144) = 144. Height is at least 34 px. Setting both preferred and minimum size keeps the
     * layout from shrinking the button.
     */
    private static void configureMainButton(JButton button, boolean primary) {
        Font font = button.getFont();
        if (font != null) {
            // Every main button gets a 13 pt font. Only the primary button is forced bold; the
            // others keep their current style.
            button.setFont(font.deriveFont(primary ? Font.BOLD : font.getStyle(), 13f));
        }

        int minWidth = primary ? PRIMARY_BUTTON_MIN_WIDTH : MAIN_BUTTON_MIN_WIDTH;
        java.awt.Dimension preferred = button.getPreferredSize();
        int width = Math.max(minWidth, preferred.width + 14);
        int height = Math.max(MAIN_BUTTON_HEIGHT, preferred.height);
        java.awt.Dimension size = new java.awt.Dimension(width, height);

        button.setPreferredSize(size);
        button.setMinimumSize(size);
        button.setMargin(new Insets(6, 14, 6, 14));
    }

    private void applySurfaceStyle(JPanel panel) {
        panel.setBackground(SURFACE);
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)));
    }

    /**
     * Fixes the label's minimum, preferred and maximum size to the icon's size, so the header
     * layout neither stretches nor crops the logo.
     */
    private void configureHomeLogo() {
        ObviNoWaveIcon displayIcon = new ObviNoWaveIcon();
        homeLogoLabel.setText("");
        homeLogoLabel.setIcon(displayIcon);
        homeLogoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        homeLogoLabel.setVerticalAlignment(SwingConstants.CENTER);
        homeLogoLabel.setBorder(BorderFactory.createEmptyBorder());
	java.awt.Dimension logoSize =
	    new java.awt.Dimension(displayIcon.getIconWidth(), displayIcon.getIconHeight());
	homeLogoLabel.setMinimumSize(logoSize);
	homeLogoLabel.setPreferredSize(logoSize);
	homeLogoLabel.setMaximumSize(logoSize);
    }

    private void configureMenuActions() {
        quitMenuItem.addActionListener(event -> requestQuitApplication());
        settingsMenuItem.addActionListener(event -> showSettingsDialog());
        closePythonAndQuitMenuItem.addActionListener(event -> requestQuitApplicationAndStopPython());
        reloadPythonMenuItem.addActionListener(event -> reloadPythonController());
        clearGlinerCacheMenuItem.addActionListener(event -> clearGlinerCache());
        reinstallComponentsMenuItem.addActionListener(event -> requestReinstallAnon2Components());
        showLogsMenuItem.addActionListener(event -> showLogsFrame());
        helpMenuItem.addActionListener(event -> showHelpDialog());
        checkForUpdatesMenuItem.addActionListener(event -> checkNewVersion());
        aboutMenuItem.addActionListener(event -> showAboutDialog());
    }

    private void configureUserFacingTexts() {
	clearGlinerCacheMenuItem.setText("Vider le cache de l'IA locale");
    }

    /**
     * The reinstall item is not created in initComponents. It is appended after a separator at the
     * end of the Options menu.
     */
    private void configureRuntimeMaintenanceMenu() {
	optionsMenu.addSeparator();
	optionsMenu.add(reinstallComponentsMenuItem);
    }

    private void configureMenuIcons() {
        settingsMenuItem.setIcon(AppIcons.settingsMenuIcon());
	pythonControllerMenu.setIcon(AppIcons.settingsMenuIcon());
	closePythonAndQuitMenuItem.setIcon(AppIcons.quitMenuIcon());
	reloadPythonMenuItem.setIcon(AppIcons.settingsMenuIcon());
	clearGlinerCacheMenuItem.setIcon(AppIcons.settingsMenuIcon());
	reinstallComponentsMenuItem.setIcon(AppIcons.settingsMenuIcon());
        showLogsMenuItem.setIcon(AppIcons.logsMenuIcon());
        helpMenuItem.setIcon(AppIcons.helpMenuIcon());
        checkForUpdatesMenuItem.setIcon(AppIcons.updateMenuIcon());
        aboutMenuItem.setIcon(AppIcons.aboutMenuIcon());
        quitMenuItem.setIcon(AppIcons.quitMenuIcon());
    }

    /**
     * Runs after configureMainButtons has set each button's size. It then gives every button in
     * each of the two panels the widest width in that panel.
     */
    private void resizeButtonGroups() {
        new ButtonResizer(tableButtonsPanel).setWidthToMax();
        new ButtonResizer(headerActionsPanel).setWidthToMax();
    }

    /**
     * Clears both the list and the panel, so running it again does not duplicate checkboxes. The
     * pseudo-anonymisation box goes in its own bordered panel at row 0. Option boxes follow in
     * enum order, each starting from the enum default, which setStoredPreferences overrides
     * afterwards.
     */
    private void populateOptionsPanel() {
        optionChecks.clear();
        optionsChecksPanel.removeAll();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(3, 0, 3, 0);

        pseudoAnonCheck.setText("Pseudo-anonymisation réversible");
        pseudoAnonCheck.setSelected(true);
	pseudoAnonCheck.setEnabled(!busy);
	pseudoAnonCheck.setToolTipText(
	    "Si décoché, aucun fichier .properties n'est produit et la réconciliation ne sera pas possible pour ce run.");
        pseudoAnonCheck.setOpaque(false);
        JPanel pseudoPanel = new JPanel(new BorderLayout());
        pseudoPanel.setBackground(SURFACE);
        pseudoPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER),
            BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        pseudoPanel.add(pseudoAnonCheck, BorderLayout.CENTER);
        // A 10 px bottom gap separates the pseudo-anonymisation box from the option list. The
        // insets are then reset to 3 px for the option rows.
        gbc.insets = new Insets(0, 0, 10, 0);
        optionsChecksPanel.add(pseudoPanel, gbc);
        gbc.gridy++;
        gbc.insets = new Insets(3, 0, 3, 0);

        for (Anon2Option option : Anon2Option.values()) {
            JCheckBox checkBox = new JCheckBox(option.getCode() + " - " + option.getLabel(), option.isDefaultSelected());
            // This key must match the one read in selectedOptionCodes and setStoredPreferences.
            // Otherwise the saved and sent codes become the string "null".
            checkBox.putClientProperty("anon2Code", option.getCode());
            checkBox.setOpaque(false);
            optionChecks.add(checkBox);
            optionsChecksPanel.add(checkBox, gbc);
            gbc.gridy++;
        }
    }

    /**
     * Replaces the placeholder model from initComponents with tableModel. The widths and renderers
     * assume four columns, with the file in column 0 and the status in column 1. Column reordering
     * is off, so the view order matches the model.
     */
    private void configureTable() {
        documentTable.setModel(tableModel);
        documentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        documentTable.setRowHeight(28);
        documentTable.setShowHorizontalLines(false);
        documentTable.setShowVerticalLines(false);
        documentTable.getTableHeader().setReorderingAllowed(false);
        documentTable.getColumnModel().getColumn(0).setPreferredWidth(260);
        documentTable.getColumnModel().getColumn(1).setPreferredWidth(90);
        documentTable.getColumnModel().getColumn(2).setPreferredWidth(210);
        documentTable.getColumnModel().getColumn(3).setPreferredWidth(300);
        documentTable.getColumnModel().getColumn(0).setCellRenderer(new DocumentFileCellRenderer());
        documentTable.getColumnModel().getColumn(1).setCellRenderer(new StatusCellRenderer());
	configureDocumentPopupMenu();
	configureOutputCellOpenBehavior();
    }

    /**
     * One handler is shared by the drop area, the scroll pane and the table. A drop on the banner,
     * on empty space below the rows or on a row always goes through addFiles.
     */
    private void configureDragAndDrop() {
	FileDropTransferHandler transferHandler =
	    new FileDropTransferHandler(this::addFiles);
	dropPanel.setTransferHandler(transferHandler);
	tableScrollPane.setTransferHandler(transferHandler);
	documentTable.setTransferHandler(transferHandler);
    }

    /**
     * Each option toggle saves the preferences at once. The listeners are added after
     * setStoredPreferences, so the initial restore does not trigger them.
     */
    private void initActions() {
        addButton.addActionListener(event -> chooseFiles());
        clearButton.addActionListener(event -> confirmAndClearDocuments());
	cancelButton.addActionListener(event -> handleCancelButtonAction());
	anonymizeButton.addActionListener(event -> anonymizeDocuments());
	openSourceDocumentMenuItem.addActionListener(event -> openSelectedSourcePath());
        openDocumentMenuItem.addActionListener(event -> openSelectedAnonymizedPath());
	cancelSelectedJobMenuItem.addActionListener(event -> cancelSelectedJob());
        removeDocumentsMenuItem.addActionListener(event -> removeSelectedRows());
        reconcileButton.addActionListener(event -> showReconciliationDialog());
        pseudoAnonCheck.addItemListener(event -> saveStoredPreferences());

        for (JCheckBox optionCheck : optionChecks) {
            optionCheck.addItemListener(event -> saveStoredPreferences());
        }
    }

    /**
     * Final popup order: open source, open anonymized output, remove, separator, cancel job. The
     * open and remove items already exist from initComponents. Both press and release are handled
     * because, depending on the platform, the popup trigger comes on one or the other.
     */
    private void configureDocumentPopupMenu() {
	openSourceDocumentMenuItem.setIcon(MenuActionIconFactory.openIcon());
        openDocumentMenuItem.setIcon(MenuActionIconFactory.openIcon());
	cancelSelectedJobMenuItem.setIcon(MenuActionIconFactory.removeIcon());
        removeDocumentsMenuItem.setIcon(MenuActionIconFactory.removeIcon());
	documentPopupMenu.insert(openSourceDocumentMenuItem, 0);
	documentPopupMenu.addSeparator();
	documentPopupMenu.add(cancelSelectedJobMenuItem);

        MouseAdapter popupListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                showDocumentPopupIfNeeded(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                showDocumentPopupIfNeeded(event);
            }
        };
        documentTable.addMouseListener(popupListener);
    }

    /**
     * A double left-click opens the source (column 0) or, when not busy, the anonymized output
     * (the output column), selecting the row first. The hand cursor shows only over cells with a
     * file to open, and output cells show none while busy.
     */
    private void configureOutputCellOpenBehavior() {
	MouseAdapter openCellMouseHandler = new MouseAdapter() {
	    @Override
	    public void mouseMoved(MouseEvent event) {
		documentTable.setCursor(isOpenableSourceCell(event) || isOpenableOutputCell(event)
		    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
		    : Cursor.getDefaultCursor());
	    }

	    @Override
	    public void mouseExited(MouseEvent event) {
		documentTable.setCursor(Cursor.getDefaultCursor());
	    }

	    @Override
	    public void mouseClicked(MouseEvent event) {
		if (event.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(event)) {
		    return;
		}

		DocumentJob job = openCellJobAt(event);
		Path path = openableSourceCell(event)
		    ? openableSourcePath(job)
		    : modelColumnAt(event) == OUTPUT_MODEL_COLUMN && !busy
			? openableAnonymizedPath(job)
			: null;
		if (path == null) {
		    return;
		}

		// The row is selected before opening, so the table's selection matches the file that was
		// just opened.
		int row = documentTable.rowAtPoint(event.getPoint());
		if (row >= 0) {
		    documentTable.setRowSelectionInterval(row, row);
		}
		openPath(path);
	    }
	};
	// One adapter serves both listener kinds: clicks open files, and motion updates the cursor.
	documentTable.addMouseListener(openCellMouseHandler);
	documentTable.addMouseMotionListener(openCellMouseHandler);
    }

    /**
     * Checks the disk on each mouse move over column 0, so the hand cursor disappears as soon as
     * the source file no longer exists.
     */
    private boolean isOpenableSourceCell(MouseEvent event) {
	return openableSourceCell(event)
	    && openableSourcePath(openCellJobAt(event)) != null;
    }

    /**
     * The busy check comes first, so no output-file checks run during processing. Outside the
     * output column, outputCellJobAt returns null, which openableAnonymizedPath maps to null.
     */
    private boolean isOpenableOutputCell(MouseEvent event) {
	if (busy) {
	    return false;
	}
	return openableAnonymizedPath(outputCellJobAt(event)) != null;
    }

    private static boolean openableSourceCell(MouseEvent event) {
	return modelColumnAt(event) == 0;
    }

    private DocumentJob outputCellJobAt(MouseEvent event) {
	if (modelColumnAt(event) != OUTPUT_MODEL_COLUMN) {
	    return null;
	}
	return openCellJobAt(event);
    }

    /**
     * Converts the view row through the table, so the right job is still returned if a row sorter
     * is installed. Returns null for a point below the last row.
     */
    private DocumentJob openCellJobAt(MouseEvent event) {
	int viewRow = documentTable.rowAtPoint(event.getPoint());
	if (viewRow < 0) {
	    return null;
	}
	return tableModel.getJobAt(documentTable.convertRowIndexToModel(viewRow));
    }

    /**
     * Returns -1 for a null event, a source that is not a JTable, or a point outside every column.
     * Callers compare the result with 0 or OUTPUT_MODEL_COLUMN, so -1 never matches.
     */
    private static int modelColumnAt(MouseEvent event) {
	if (event == null || !(event.getSource() instanceof JTable table)) {
	    return -1;
	}
	int viewColumn = table.columnAtPoint(event.getPoint());
	if (viewColumn < 0) {
	    return -1;
	}
	return table.convertColumnIndexToModel(viewColumn);
    }

    /**
     * A right-click on a row that is not selected selects only that row. A right-click on a row
     * already in a multi-selection keeps the selection, so "Retirer" applies to every selected
     * row.
     */
    private void showDocumentPopupIfNeeded(MouseEvent event) {
        if (!event.isPopupTrigger()) {
            return;
        }
        int row = documentTable.rowAtPoint(event.getPoint());
        if (row < 0) {
            return;
        }
        if (!documentTable.isRowSelected(row)) {
            documentTable.setRowSelectionInterval(row, row);
        }
	updateDocumentPopupMenuState();
        documentPopupMenu.show(documentTable, event.getX(), event.getY());
    }

    /**
     * The open items and the cancel item look only at the first selected row, through selectedJob.
     * Opening the output and removing rows are allowed only when not busy, and removing also needs
     * a selection.
     */
    private void updateDocumentPopupMenuState() {
        boolean hasSelection = documentTable.getSelectedRowCount() > 0;
	openSourceDocumentMenuItem.setEnabled(openableSourcePath(selectedJob()) != null);
        openDocumentMenuItem.setEnabled(!busy && openableAnonymizedPath(selectedJob()) != null);
	cancelSelectedJobMenuItem.setEnabled(isJobCancelable(selectedJob()));
        removeDocumentsMenuItem.setEnabled(!busy && hasSelection);
    }

    private void showReconciliationDialog() {
        if (busy) {
            log("Traitement en cours: réconciliation reportée.");
            return;
        }
        Anon2ReconciliationDialog dialog = new Anon2ReconciliationDialog(this);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Reads the workspace path before and after the dialog, which relies on setVisible blocking
     * until the dialog closes. A runtime restart happens only when the dialog was saved and the
     * path actually changed.
     */
    private void showSettingsDialog() {
        if (busy) {
            JOptionPane.showMessageDialog(
                this,
		"Un traitement est en cours. Modifiez le workspace quand il sera terminé.",
                getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        Path previousWorkspace = DesktopPaths.workspaceDir();
        Anon2SettingsDialog dialog = new Anon2SettingsDialog(this);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (!dialog.isSaved()) {
            return;
        }
        Path newWorkspace = DesktopPaths.workspaceDir();
        if (!previousWorkspace.equals(newWorkspace)) {
            applyWorkspaceChange(previousWorkspace, newWorkspace);
        }
    }

    /**
     * Python is marked not ready first, so the anonymize button stays off until the reload
     * succeeds. The old workspace's "anon2-python-deposit" path is passed to reload. If the reload
     * fails, the new workspace stays saved but pythonReady stays false.
     */
    private void applyWorkspaceChange(Path previousWorkspace, Path newWorkspace) {
        pythonReady = false;
        setBusy(true);
        // Set after setBusy(true), because setBusy rewrites the status label to "Traitement en
        // cours".
        statusLabel.setText("Changement workspace");
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                runner.ensureWorkspace();
                Anon2PythonProcessManager.getInstance()
                    .reload(previousWorkspace.resolve("anon2-python-deposit"));
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    pythonReady = true;
                    log("Workspace modifie: " + previousWorkspace + " -> " + newWorkspace);
                    if (logsFrame != null && logsFrame.isDisplayable()) {
                        logsFrame.refreshLogs();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    pythonReady = false;
                    log("Changement workspace interrompu.");
                } catch (ExecutionException e) {
                    pythonReady = false;
                    Throwable cause = e.getCause();
                    String message = cause == null ? e.getMessage() : cause.getMessage();
                    log("ERREUR changement workspace: " + message);
                    JOptionPane.showMessageDialog(
                        Anon2DesktopFrame.this,
                        "Le workspace a été enregistré, mais le runtime n'a pas pu redémarrer:\n"
			    + message,
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    setBusy(false);
                    refreshHealth();
                }
            }
        };
        worker.execute();
    }

    /**
     * Reuses the logs window while it is displayable and creates a new one after it has been
     * disposed. The window is centred on this frame only when it is not already visible, so an
     * open window that was moved stays where it is.
     */
    private void showLogsFrame() {
        if (logsFrame == null || !logsFrame.isDisplayable()) {
            logsFrame = new Anon2LogsFrame();
        }
        logsFrame.refreshLogs();
        if (!logsFrame.isVisible()) {
            logsFrame.setLocationRelativeTo(this);
        }
        logsFrame.setVisible(true);
        logsFrame.toFront();
        logsFrame.requestFocus();
    }

    /**
     * Same pattern as the other maintenance commands: refuse while busy, clear pythonReady, set
     * busy and start the timer, then do the slow work in a SwingWorker. The finally block releases
     * the UI and refreshes the health text on success or failure.
     */
    private void reloadPythonController() {
        if (busy) {
            JOptionPane.showMessageDialog(
                this,
                "Un traitement est en cours. Rechargez le contrôleur Python quand il sera terminé.",
                getTitle(),
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        pythonReady = false;
        setBusy(true);
	// setBusy(true) does not start the elapsed-time timer, so each busy operation starts it
	// explicitly. setBusy(false) stops it.
	startProcessingTimer("Rechargement Python");
        log("Rechargement volontaire du contrôleur Python...");
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                Anon2PythonProcessManager.getInstance().reload();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    pythonReady = true;
                    log("Contrôleur Python rechargé.");
                    if (logsFrame != null && logsFrame.isDisplayable()) {
                        logsFrame.refreshLogs();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    pythonReady = false;
                    log("Rechargement Python interrompu.");
                } catch (ExecutionException e) {
                    pythonReady = false;
                    Throwable cause = e.getCause();
                    String message = cause == null ? e.getMessage() : cause.getMessage();
                    log("ERREUR rechargement Python: " + message);
                    JOptionPane.showMessageDialog(
                        Anon2DesktopFrame.this,
                        "Impossible de recharger le contrôleur Python:\n" + message,
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                } finally {
                    setBusy(false);
                    refreshHealth();
                }
            }
        };
        worker.execute();
    }

    /**
     * Asks for confirmation before doing anything. Success shows a dialog. Failure leaves
     * pythonReady false, which keeps anonymization disabled.
     */
    private void clearGlinerCache() {
	if (busy) {
	    JOptionPane.showMessageDialog(
		this,
		"Un traitement est en cours. Videz le cache de l'IA locale quand il sera terminé.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	int answer = JOptionPane.showConfirmDialog(
	    this,
	    "Vider le cache de l'IA locale et redémarrer le contrôleur Python ?\n\n"
		+ "Le prochain traitement pourra être plus lent.",
	    "Vider le cache de l'IA locale",
	    JOptionPane.YES_NO_OPTION,
	    JOptionPane.WARNING_MESSAGE);
	if (answer != JOptionPane.YES_OPTION) {
	    return;
	}

	pythonReady = false;
	setBusy(true);
	startProcessingTimer("Purge cache IA locale");
	log("Purge du cache de l'IA locale et redémarrage du contrôleur Python...");
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws IOException {
		Anon2PythonProcessManager.getInstance().clearGlinerCacheAndReload();
		return null;
	    }

	    @Override
	    protected void done() {
		try {
		    get();
		    pythonReady = true;
		    log("Cache de l'IA locale vidé. Contrôleur Python prêt.");
		    if (logsFrame != null && logsFrame.isDisplayable()) {
			logsFrame.refreshLogs();
		    }
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Cache de l'IA locale vidé. Le contrôleur Python est prêt.",
			getTitle(),
			JOptionPane.INFORMATION_MESSAGE);
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    pythonReady = false;
		    log("Purge cache IA locale interrompue.");
		} catch (ExecutionException e) {
		    pythonReady = false;
		    Throwable cause = e.getCause();
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR purge cache IA locale: " + message);
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Impossible de vider le cache de l'IA locale:\n" + message,
			getTitle(),
			JOptionPane.ERROR_MESSAGE);
		} finally {
		    setBusy(false);
		    refreshHealth();
		}
	    }
	};
	worker.execute();
    }

    /**
     * On success, the application quits through performQuitAfterPythonStop and the UI stays busy
     * until exit. On failure or interruption, the UI is released and the application stays open.
     */
    private void requestReinstallAnon2Components() {
	if (busy) {
	    JOptionPane.showMessageDialog(
		this,
		"Un traitement est en cours. Réinstallez les composants Anon2 quand il sera terminé.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	int answer = JOptionPane.showConfirmDialog(
	    this,
	    reinstallComponentsConfirmationMessage(),
	    "Réinstaller les composants Anon2",
	    JOptionPane.YES_NO_OPTION,
	    JOptionPane.WARNING_MESSAGE);
	if (answer != JOptionPane.YES_OPTION) {
	    return;
	}

	pythonReady = false;
	setBusy(true);
	startProcessingTimer("Réinstallation composants");
	log("Réinstallation des composants Anon2: arrêt Python puis suppression de "
	    + DesktopPaths.runtimeStorageDir());
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws IOException {
		// The Python controller is force-stopped before the managed runtime storage is reset.
		Anon2PythonProcessManager.getInstance().forceStopForCancellation();
		managedVenvInstaller.resetManagedRuntimeStorage();
		return null;
	    }

	    @Override
	    protected void done() {
		try {
		    get();
		    log("Composants Anon2 supprimés: " + DesktopPaths.runtimeStorageDir());
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Les composants Anon2 ont été supprimés.\n"
			    + "L'application va se fermer.\n\n"
			    + "Au prochain démarrage, le téléchargement sera proposé.",
			getTitle(),
			JOptionPane.INFORMATION_MESSAGE);
		    performQuitAfterPythonStop();
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    setBusy(false);
		    log("Réinstallation des composants Anon2 interrompue.");
		} catch (ExecutionException e) {
		    setBusy(false);
		    Throwable cause = e.getCause();
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR réinstallation composants Anon2: " + message);
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Impossible de réinstaller les composants Anon2:\n" + message,
			getTitle(),
			JOptionPane.ERROR_MESSAGE);
		    refreshHealth();
		}
	    }
	};
	worker.execute();
    }

    /**
     * Lists the runtime folder to be deleted and the workspace that is kept. A warning paragraph
     * is added only when a manual runtime override is configured.
     */
    private static String reinstallComponentsConfirmationMessage() {
	StringBuilder message = new StringBuilder();
	message
	    .append("Cette action va supprimer les composants techniques téléchargés,\n")
	    .append("puis fermer Anon2 Desktop.\n\n")
	    .append("Dossier supprimé:\n")
	    .append(DesktopPaths.runtimeStorageDir())
	    .append("\n\n")
	    .append("Aucun document du workspace ne sera supprimé:\n")
	    .append(DesktopPaths.workspaceDir());
	if (DesktopPaths.hasManualRuntimeOverride()) {
	    message
		.append("\n\n")
		.append("Attention: une configuration manuelle runtime.dir est active.\n")
		.append("Le runtime manuel ne sera pas supprimé et restera prioritaire tant que la config existe.");
	}
	message.append("\n\nContinuer ?");
	return message.toString();
    }

    /**
     * The help dialog is reused while displayable and created again after it has been disposed. It
     * is recentred on every call.
     */
    private void showHelpDialog() {
        if (helpDialog == null || !helpDialog.isDisplayable()) {
            helpDialog = new Anon2HelpDialog(this);
        }
        helpDialog.setLocationRelativeTo(this);
        helpDialog.setVisible(true);
    }

    private void checkNewVersion() {
	NewVersionChecker newVersionChecker = new NewVersionChecker(this);
	newVersionChecker.activeCheck();
    }

    private void showAboutDialog() {
        if (aboutDialog == null || !aboutDialog.isDisplayable()) {
            aboutDialog = new Anon2AboutDialog(this);
        }
        aboutDialog.setLocationRelativeTo(this);
        aboutDialog.setVisible(true);
    }

    /**
     * Starts in the last folder used, or in the workspace when none is stored. Only files can be
     * chosen, and with the accept-all filter off, only the four listed extensions are offered. The
     * folder is stored only when the user approves a non-empty selection.
     */
    private void chooseFiles() {
        SystemFileChooser fc = new SystemFileChooser();
        Path currentDirectory = getStoredFileChooserDirectory();
        if (currentDirectory != null) {
            fc.setCurrentDirectory(currentDirectory.toFile());
        }
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Selectionner des documents Anon2");
        fc.setAcceptAllFileFilterUsed(false);
        SystemFileChooser.FileNameExtensionFilter filterDocuments =
            new SystemFileChooser.FileNameExtensionFilter(
                "Documents Anon2 (*.docx, *.xlsx, *.pptx, *.pdf)", "docx", "xlsx", "pptx", "pdf");
        fc.addChoosableFileFilter(filterDocuments);

	int result = fc.showOpenDialog(this);
	if (result != JFileChooser.APPROVE_OPTION) {
	    return;
	}

	File[] selectedFiles = fc.getSelectedFiles();
	if (selectedFiles == null || selectedFiles.length == 0) {
	    return;
	}

	File chooserDirectory = fc.getCurrentDirectory();
	if (chooserDirectory != null) {
	    userPreferencesManager.setPreference(
		UserPreferencesManager.FILE_CHOOSER_CURRENT_DIRECTORY,
		chooserDirectory.getAbsolutePath());
	}
        addFiles(Arrays.asList(selectedFiles));
    }

    /**
     * Paths are made absolute and normalized before checks. Directories and missing files are
     * skipped without being counted. Files recognised as anonymized output are counted apart, even
     * when their extension is supported. Supported files go to the table, which adds or replaces
     * by visible file name, or ignores a duplicate of a job in progress. Any other add result is
     * not counted. A single log line sums up all five counters.
     */
    private void addFiles(List<File> files) {
	if (files == null || files.isEmpty()) {
	    return;
	}

	int added = 0;
	int replaced = 0;
	int rejected = 0;
	int anonymizedRejected = 0;
	int busyDuplicates = 0;
	for (File file : files) {
	    if (file == null || !file.isFile()) {
		continue;
	    }
	    Path path = file.toPath().toAbsolutePath().normalize();
	    if (LocalAnon2Runner.isAnonymizedOutputFile(path)) {
		anonymizedRejected++;
		continue;
	    }
	    if (LocalAnon2Runner.isSupportedDocument(path)) {
		DocumentJob job = new DocumentJob(path);
		DocumentJobTableModel.AddResult addResult = tableModel.addOrReplaceByVisibleFileName(job);
		if (addResult == DocumentJobTableModel.AddResult.ADDED) {
		    added++;
		} else if (addResult == DocumentJobTableModel.AddResult.REPLACED) {
		    replaced++;
		} else if (addResult == DocumentJobTableModel.AddResult.BUSY_DUPLICATE) {
		    busyDuplicates++;
		}
	    } else {
		rejected++;
	    }
	}
	log("Ajout fichiers: " + added + " ajoute(s), " + replaced + " remplace(s), "
	    + rejected + " ignore(s), " + anonymizedRejected
	    + " deja anonymise(s) ignore(s), "
	    + busyDuplicates + " doublon(s) en traitement ignore(s).");
    }

    /**
     * All view rows are converted to model rows first, and then the whole array goes to the model
     * in one call.
     */
    private void removeSelectedRows() {
	int[] selectedRows = documentTable.getSelectedRows();
	int[] modelRows = new int[selectedRows.length];
	for (int i = 0; i < selectedRows.length; i++) {
	    modelRows[i] = documentTable.convertRowIndexToModel(selectedRows[i]);
	}
	tableModel.removeRows(modelRows);
    }

    /**
     * Does nothing on an empty table. Only the list is cleared; output files on disk stay.
     */
    private void confirmAndClearDocuments() {
	if (tableModel.getRowCount() == 0) {
	    return;
	}

	int answer = JOptionPane.showConfirmDialog(
	    this,
	    "Vider la liste des documents ?\nLes fichiers deja produits ne seront pas supprimes.",
	    getTitle(),
	    JOptionPane.YES_NO_OPTION,
	    JOptionPane.WARNING_MESSAGE);
	if (answer == JOptionPane.YES_OPTION) {
	    tableModel.clear();
	}
    }

    /**
     * Only WAITING, ERROR and CANCELLED jobs are sent. DONE, STAGED and PROCESSING rows are
     * skipped, so a second click runs only the rows that are unfinished or failed.
     */
    private void anonymizeDocuments() {
	List<DocumentJob> jobs = tableModel.getJobsSnapshot();
	if (jobs.isEmpty()) {
	    JOptionPane.showMessageDialog(
		this, "Ajoutez au moins un document.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	List<String> selectedOptions = selectedOptionCodes();
	if (selectedOptions.isEmpty()) {
	    JOptionPane.showMessageDialog(
		this, "Selectionnez au moins une option Anon2.", getTitle(), JOptionPane.WARNING_MESSAGE);
	    return;
	}

	List<DocumentJob> runnableJobs = new ArrayList<>();
	for (DocumentJob job : jobs) {
	    if (job.getStatus() == DocumentStatus.WAITING
		|| job.getStatus() == DocumentStatus.ERROR
		|| job.getStatus() == DocumentStatus.CANCELLED) {
		runnableJobs.add(job);
	    }
	}
	if (runnableJobs.isEmpty()) {
	    JOptionPane.showMessageDialog(
		this, "Aucun document en attente, en erreur ou annulé.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	anonymizeJobs(runnableJobs);
    }

    /**
     * Refuses to start while busy, with no options checked, or before Python is ready. The options
     * and the pseudo-anonymisation choice are captured once on the event thread, and the worker
     * uses those captured values for the whole batch.
     */
    private void anonymizeJobs(List<DocumentJob> jobs) {
	if (jobs == null || jobs.isEmpty()) {
	    return;
	}
	if (busy) {
	    log("Traitement en cours: les nouveaux fichiers restent en attente.");
	    return;
	}
	List<String> selectedOptions = selectedOptionCodes();
	if (selectedOptions.isEmpty()) {
	    JOptionPane.showMessageDialog(
		this, "Selectionnez au moins une option Anon2.", getTitle(), JOptionPane.WARNING_MESSAGE);
	    return;
	}
	if (!ensurePythonReadyForAnonymization()) {
	    return;
	}

	boolean writePseudonymProperties = pseudoAnonCheck.isSelected();
	List<DocumentJob> batchJobs = new ArrayList<>(jobs);
	// Clears earlier cancel requests for these jobs, so a job cancelled in a previous run can run
	// again.
	for (DocumentJob job : batchJobs) {
	    cancelledJobIds.remove(job.getId());
	}
	// Every cancellation flag and the active-job field are reset, so state left by the previous
	// batch cannot stop this one.
	cancellationRequested = false;
	globalCancellationRequested = false;
	cancellationRecoveryRunning = false;
	jobCancellationRecoveryRunning = false;
	activeAnonymizationJob = null;
	activeAnonymizationJobs = batchJobs;
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() {
		setProcessingStatusTextAsync("Traitement: " + batchJobs.size()
		    + " document(s) en séquence");
		// Each document goes to anonymizeBatch on its own. A failure or a cancel then affects only
		// that document, and the loop moves on to the next one.
		for (int index = 0; index < batchJobs.size(); index++) {
		    DocumentJob job = batchJobs.get(index);
		    // Checked before every document. It becomes true after a global cancel or after
		    // cancel(true) interrupts this worker thread.
		    if (isBatchStopRequested()) {
			logAsync("Traitement annulé.");
			return null;
		    }
		    // A job cancelled while waiting is marked and skipped without calling Python, so no
		    // restart is needed.
		    if (isJobCancellationRequested(job)) {
			updateJob(job, DocumentStatus.CANCELLED, CANCELLATION_MESSAGE, null);
			logAsync(job.getFileName() + " -> " + CANCELLATION_MESSAGE);
			continue;
		    }
		    // Set before the PROCESSING update, so cancelSelectedJob and the force-cancel path can
		    // see which job is inside the runner.
		    activeAnonymizationJob = job;
		    updateJob(job, DocumentStatus.PROCESSING, "Traitement en cours...", null);
		    setProcessingStatusTextAsync("Traitement: " + (index + 1) + "/" + batchJobs.size()
			+ " - " + job.getFileName());

		    List<LocalAnon2RunResult> results;
		    try {
			results = runner.anonymizeBatch(
			    List.of(job.getSourcePath()),
			    selectedOptions,
			    writePseudonymProperties,
			    () -> isJobCancellationRequested(job) || isBatchStopRequested());
		    } catch (IOException | RuntimeException e) {
			// A failure that coincides with a cancel request is reported as a cancellation, not as
			// an error.
			if (isJobCancellationRequested(job) || isBatchStopRequested()) {
			    updateJob(job, DocumentStatus.CANCELLED, CANCELLATION_MESSAGE, null);
			    logAsync(job.getFileName() + " -> " + CANCELLATION_MESSAGE);
			    activeAnonymizationJob = null;
			    // A global stop ends the loop at once, leaving cleanup and restart to the global
			    // recovery worker. A single-job cancel instead cleans up and restarts Python here,
			    // then goes on to the next job.
			    if (globalCancellationRequested || isBatchStopRequested()) {
				logAsync("Traitement annulé.");
				return null;
			    }
			    // Runs synchronously on this worker thread, so the next document waits until
			    // Python is running again.
			    recoverCancelledJob(job);
			    continue;
			}
			updateJob(job, DocumentStatus.ERROR, e.getMessage(), null);
			logAsync(job.getFileName() + " -> ERREUR: " + e.getMessage());
			activeAnonymizationJob = null;
			continue;
		    }

		    // An empty result list becomes a failed result, so the status logic below always has
		    // one result to work with.
		    LocalAnon2RunResult result = results.isEmpty()
			? LocalAnon2RunResult.failed(null, null, "Aucun résultat retourné par le traitement.")
			: results.get(0);
		    // All four result paths are copied to the job before the outcome is decided, whether
		    // it turns out done, staged, failed or cancelled.
		    job.setStagedPath(result.getStagedFile());
		    job.setOptionsPath(result.getOptionsFile());
		    job.setTechnicalOutputPath(result.getTechnicalOutputFile());
		    job.setOutputPath(result.getOutputFile());

		    // Cancellation is checked again after the runner returns. A result that arrives just
		    // as the user cancels is thrown away and the job is marked CANCELLED.
		    if (isJobCancellationRequested(job) || isBatchStopRequested()) {
			updateJob(job, DocumentStatus.CANCELLED, CANCELLATION_MESSAGE, null);
			logAsync(job.getFileName() + " -> " + CANCELLATION_MESSAGE);
			activeAnonymizationJob = null;
			if (globalCancellationRequested) {
			    logAsync("Traitement annulé.");
			    return null;
			}
			recoverCancelledJob(job);
			continue;
		    }
		    if (result.isError()) {
			updateJob(job, DocumentStatus.ERROR, result.getMessage(), null);
			logAsync(job.getFileName() + " -> ERREUR: " + result.getMessage());
		    } else {
			// A completed result gives DONE, anything else gives STAGED. The output path is set on
			// the row only in this success branch.
			updateJob(
			    job,
			    result.isCompleted() ? DocumentStatus.DONE : DocumentStatus.STAGED,
			    result.getMessage(),
			    result.getOutputFile());
			logAsync(job.getFileName() + " -> " + result.getMessage());
		    }
		    activeAnonymizationJob = null;
		}
		return null;
	    }

	    @Override
	    protected void done() {
		// Also counts as cancelled when cancel(true) made get() throw CancellationException or
		// when the wait was interrupted. Other errors are only logged.
		boolean cancelled = cancellationRequested || isCancelled();
		try {
		    get();
		} catch (CancellationException e) {
		    cancelled = true;
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    cancelled = true;
		} catch (ExecutionException e) {
		    Throwable cause = e.getCause();
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR traitement: " + message);
		}
		// A force-cancel can release the UI while this worker is still finishing. A new batch may
		// then have replaced the field, and this check keeps that batch's state intact.
		if (anonymizationWorker == this) {
		    anonymizationWorker = null;
		    activeAnonymizationJobs = new ArrayList<>();
		    activeAnonymizationJob = null;
		}
		// While the global recovery worker is still running, the UI stays busy. That worker's
		// done() releases it.
		if (!cancellationRecoveryRunning) {
		    setBusy(false);
		}
		refreshHealth();
		if (cancelled) {
		    statusLabel.setText(cancellationRecoveryRunning ? "Annulation en cours" : "Traitement annulé");
		} else {
		    statusLabel.setText("Traitement terminé");
		}
	    }
	};
	// Assigned before setBusy(true), which calls isAnonymizationRunning to decide whether to show
	// the cancel button. An unstarted worker is not yet done, so the button appears.
	anonymizationWorker = worker;
	log("Traitement lancé: " + batchJobs.size() + " document(s) en séquence.");
	if (containsPdf(batchJobs)) {
	    log("PDF: anonymisation directe PDF vers PDF. OCR non pris en charge.");
	}
	setBusy(true);
	startProcessingTimer("Traitement en cours");
	worker.execute();
    }

    /**
     * When Python is not ready, this starts or re-checks the startup worker (nothing happens if
     * one is already running), tells the user to wait, and returns false so no batch starts.
     */
    private boolean ensurePythonReadyForAnonymization() {
	if (pythonReady && !isPythonStartupRunning()) {
	    return true;
	}
	ensurePythonJobAtStartup();
	JOptionPane.showMessageDialog(
	    this,
	    "L'IA locale est encore en préparation.\n"
		+ "Vous pourrez lancer l'anonymisation dans quelques instants.",
	    getTitle(),
	    JOptionPane.INFORMATION_MESSAGE);
	return false;
    }

    /**
     * One button, two roles. It reads "Annuler" and cancels the batch; while a recovery is running
     * it reads "Forcer" and hard-stops Python.
     */
    private void handleCancelButtonAction() {
	if (cancellationRecoveryRunning || jobCancellationRecoveryRunning) {
	    forceCancellationNow();
	} else {
	    cancelAnonymization();
	}
    }

    /**
     * The flags are set before cancel(true), so both the loop and the runner's cancel check see
     * the stop. The batch list is copied because done() may replace it. Pending jobs are marked
     * CANCELLED at once; DONE and ERROR rows keep their status.
     */
    private void cancelAnonymization() {
	SwingWorker<Void, Void> worker = anonymizationWorker;
	if (worker == null || worker.isDone()) {
	    return;
	}

	cancellationRequested = true;
	globalCancellationRequested = true;
	List<DocumentJob> jobs = new ArrayList<>(activeAnonymizationJobs);
	for (DocumentJob job : jobs) {
	    requestJobCancellation(job);
	}
	markGloballyCancelledJobs(jobs);
	cancelButton.setText("Forcer");
	cancelButton.setEnabled(true);
	setProcessingStatusTextAsync("Annulation en cours");
	log("Annulation globale demandee: jobs en attente annules, arrêt Python force en arriere-plan...");
	worker.cancel(true);
	startCancellationRecovery(worker, jobs);
    }

    /**
     * A waiting job is only marked, and the loop skips it when its turn comes. For the job in
     * progress, the runner's cancel check fires, the worker runs recoverCancelledJob, and the
     * button offers "Forcer" until that recovery ends.
     */
    private void cancelSelectedJob() {
	DocumentJob job = selectedJob();
	if (job == null) {
	    JOptionPane.showMessageDialog(
		this,
		"Sélectionnez un document.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	if (!isJobCancelable(job)) {
	    log("Annulation job ignorée: " + job.getFileName() + " n'est pas annulable.");
	    return;
	}

	requestJobCancellation(job);
	markJobCancelled(job);
	if (job == activeAnonymizationJob || job.getStatus() == DocumentStatus.PROCESSING) {
	    jobCancellationRecoveryRunning = true;
	    cancelButton.setText("Forcer");
	    cancelButton.setEnabled(true);
	    setProcessingStatusTextAsync("Annulation job: " + job.getFileName());
	    log("Annulation job demandee: " + job.getFileName()
		+ ". Le batch continuera avec le job suivant.");
	} else {
	    log("Job annule: " + job.getFileName());
	    updateDocumentPopupMenuState();
	}
    }

    /**
     * Runs on the batch worker thread. Cleanup runs both before and after the force stop, so
     * staged files present at either moment are removed. ensureRunning then brings Python back
     * before the next job starts. On IOException, pythonReady stays false.
     */
    private void recoverCancelledJob(DocumentJob job) {
	if (job == null) {
	    return;
	}
	try {
	    pythonReady = false;
	    List<Path> sourcePaths = sourcePaths(List.of(job));
	    runner.cleanupCancellationArtifacts(sourcePaths);
	    Anon2PythonProcessManager.getInstance().forceStopForCancellation();
	    runner.cleanupCancellationArtifacts(sourcePaths);
	    Anon2PythonProcessManager.getInstance().ensureRunning();
	    pythonReady = true;
	    logAsync("Annulation job terminee: " + job.getFileName());
	} catch (IOException e) {
	    pythonReady = false;
	    logAsync("ERREUR annulation job " + job.getFileName() + ": " + e.getMessage());
	} finally {
	    jobCancellationRecoveryRunning = false;
	    // Re-applies the current busy value on the event thread only to refresh the cancel button,
	    // which switches from "Forcer" back to "Annuler" now that the flag is cleared.
	    SwingUtilities.invokeLater(() -> setBusy(busy));
	}
    }

	/**
	 * A second call while recovery is already running escalates to an immediate force stop. The
	 * first call stops Python, waits up to 2000 ms for the batch worker, cleans up and stops
	 * again, and then starts Python without waiting. Its done() always releases the UI and
	 * restarts the readiness check.
	 */
	private void startCancellationRecovery(
	    SwingWorker<Void, Void> worker, List<DocumentJob> jobs) {
	if (cancellationRecoveryRunning) {
	    forceCancellationNow(jobs);
	    return;
	}
	cancellationRecoveryRunning = true;
	cancelButton.setText("Forcer");
	cancelButton.setEnabled(true);
	SwingWorker<Void, Void> recoveryWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                pythonReady = false;
                Anon2PythonProcessManager manager = Anon2PythonProcessManager.getInstance();
                List<Path> sourcePaths = sourcePaths(jobs);
                runner.cleanupCancellationArtifacts(sourcePaths);
                manager.forceStopForCancellation();
                // Does not block the recovery. If the batch worker is still running after 2 s,
                // recovery goes on and the UI is released anyway.
                if (!waitForAnonymizationWorker(worker, 2000L)) {
                    logAsync("Annulation: le worker Java est encore occupe, UI liberee apres forcage Python.");
                }
                runner.cleanupCancellationArtifacts(sourcePaths);
                manager.forceStopForCancellation();
                manager.startIfMissingWithoutWaiting();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
		    log("Annulation terminee. Controleur Python relance en arriere-plan si necessaire.");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log("Annulation interrompue.");
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    String message = cause == null ? e.getMessage() : cause.getMessage();
                    log("ERREUR annulation: " + message);
                } finally {
                    cancellationRecoveryRunning = false;
                    refreshHealth();
		    setBusy(false);
		    statusLabel.setText("Traitement annulé");
		    ensurePythonJobAtStartup();
                }
            }
        };
        recoveryWorker.execute();
    }

	/**
	 * Targets only the job in progress when there is one, otherwise every job of the batch, so the
	 * cleanup covers the source files that may have staged data.
	 */
	private void forceCancellationNow() {
		DocumentJob activeJob = activeAnonymizationJob;
		List<DocumentJob> jobs = activeJob == null
			? new ArrayList<>(activeAnonymizationJobs)
			: List.of(activeJob);
		forceCancellationNow(jobs);
	}

	/**
	 * Cleans up and force-stops Python but does not restart it. Restarting is left to the recovery
	 * worker or to recoverCancelledJob. done() only re-evaluates the anonymize button; busy is not
	 * changed.
	 */
	private void forceCancellationNow(List<DocumentJob> jobs) {
		log("Forçage annulation demandé: arrêt dur Python relancé.");
	SwingWorker<Void, Void> forceWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws IOException {
                pythonReady = false;
		runner.cleanupCancellationArtifacts(sourcePaths(jobs));
                Anon2PythonProcessManager.getInstance().forceStopForCancellation();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
		    log("Forçage annulation terminé.");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
		    log("Forçage annulation interrompu.");
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR forçage annulation: " + message);
                } finally {
                    updateAnonymizeButtonState();
                }
            }
        };
        forceWorker.execute();
    }

    /**
     * Polls every 100 ms until the worker is done or the deadline passes. With 2000 ms that is
     * about 20 polls; a negative timeout is treated as 0. Interruption restores the interrupt flag
     * and becomes an IOException, which the caller's doInBackground is declared to throw.
     */
    private static boolean waitForAnonymizationWorker(
        SwingWorker<Void, Void> worker, long timeoutMillis) throws IOException {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        while (worker != null && !worker.isDone()) {
            if (System.currentTimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for cancelled treatment to stop.", e);
            }
        }
        return true;
    }

    /**
     * A null list gives an empty list, and null entries are skipped. This matters for
     * stopPythonControllerAndQuit, which passes a one-element list holding null when no job is
     * active.
     */
    private static List<Path> sourcePaths(List<DocumentJob> jobs) {
	List<Path> paths = new ArrayList<>();
	if (jobs == null) {
	    return paths;
	}
	for (DocumentJob job : jobs) {
	    if (job != null) {
		paths.add(job.getSourcePath());
	    }
	}
	return paths;
    }

    /**
     * DONE and ERROR jobs keep their status. Every other non-null job in the list becomes
     * CANCELLED.
     */
    private void markGloballyCancelledJobs(List<DocumentJob> jobs) {
	for (DocumentJob job : jobs) {
	    if (job == null || job.getStatus() == DocumentStatus.DONE
		|| job.getStatus() == DocumentStatus.ERROR) {
		continue;
	    }
	    markJobCancelled(job);
	}
    }

    private void markJobCancelled(DocumentJob job) {
	updateJob(job, DocumentStatus.CANCELLED, CANCELLATION_MESSAGE, null);
    }

    private void requestJobCancellation(DocumentJob job) {
	if (job != null) {
	    cancelledJobIds.add(job.getId());
	}
    }

    private boolean isJobCancellationRequested(DocumentJob job) {
	return job != null && cancelledJobIds.contains(job.getId());
    }

    /**
     * The interrupt test applies to the calling thread. On the batch worker, cancel(true) sets
     * that flag.
     */
    private boolean isBatchStopRequested() {
	return globalCancellationRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * Only WAITING and PROCESSING jobs qualify. Cancelling a WAITING job outside a batch just
     * marks it CANCELLED, and the next run still picks it up.
     */
    private boolean isJobCancelable(DocumentJob job) {
	if (job == null) {
	    return false;
	}
	return job.getStatus() == DocumentStatus.WAITING
	    || job.getStatus() == DocumentStatus.PROCESSING;
    }

    private boolean isAnonymizationRunning() {
	SwingWorker<Void, Void> worker = anonymizationWorker;
	return worker != null && !worker.isDone();
    }

    /**
     * Codes come out in checkbox order, which is enum order, whatever order the user clicked them
     * in.
     */
    private List<String> selectedOptionCodes() {
	List<String> codes = new ArrayList<>();
	for (JCheckBox checkBox : optionChecks) {
	    if (checkBox.isSelected()) {
		codes.add(String.valueOf(checkBox.getClientProperty("anon2Code")));
	    }
	}
	return codes;
    }

    /**
     * Safe to call from the batch worker because every change is posted to the event thread.
     * invokeLater keeps posting order, so PROCESSING always lands before the final status. A null
     * outputPath keeps the path already on the job.
     */
    private void updateJob(DocumentJob job, DocumentStatus status, String message, Path outputPath) {
	SwingUtilities.invokeLater(() -> {
	    job.setStatus(status);
	    job.setMessage(message);
	    if (outputPath != null) {
		job.setOutputPath(outputPath);
	    }
	    tableModel.jobChanged(job);
	});
    }

    /**
     * Central place where busy changes. It stops the elapsed-time timer on release but never
     * starts it. The cancel button shows only while busy with a batch or recovery running. Layout
     * is redone only when visibility changes. The last step rewrites the status label, so callers
     * that want custom text set it afterwards.
     */
    private void setBusy(boolean busy) {
	this.busy = busy;
	if (!busy) {
	    stopProcessingTimer();
	}
	updateAnonymizeButtonState();
	boolean forceCancellationVisible = cancellationRecoveryRunning
	    || jobCancellationRecoveryRunning;
	boolean cancelVisible = busy && (isAnonymizationRunning() || forceCancellationVisible);
	if (cancelButton.isVisible() != cancelVisible) {
	    cancelButton.setVisible(cancelVisible);
	    tableRightButtonsPanel.revalidate();
	    tableRightButtonsPanel.repaint();
	}
	cancelButton.setText(forceCancellationVisible ? "Forcer" : "Annuler");
	cancelButton.setEnabled(cancelVisible);
	addButton.setEnabled(!busy);
	clearButton.setEnabled(!busy);
	reconcileButton.setEnabled(!busy);
	reloadPythonMenuItem.setEnabled(!busy);
	clearGlinerCacheMenuItem.setEnabled(!busy);
	reinstallComponentsMenuItem.setEnabled(!busy);
	updateDocumentPopupMenuState();
	pseudoAnonCheck.setEnabled(!busy);
	for (JCheckBox optionCheck : optionChecks) {
	    optionCheck.setEnabled(!busy);
	}
	updateStatusLabelForCurrentState();
    }

    private void updateAnonymizeButtonState() {
	anonymizeButton.setEnabled(!busy && pythonReady && !isPythonStartupRunning());
    }

    /**
     * Priority order: busy shows "Traitement en cours", then a running startup shows the loading
     * animation, and otherwise the label reports whether Python is ready.
     */
    private void updateStatusLabelForCurrentState() {
	updateProgressBarForCurrentState();
	if (busy) {
	    stopGlinerLoadingAnimation();
	    statusLabel.setText("Traitement en cours");
	    return;
	}
	if (isPythonStartupRunning()) {
	    startGlinerLoadingAnimation();
	    return;
	}
	stopGlinerLoadingAnimation();
	if (!pythonReady) {
	    statusLabel.setText("IA locale non prête");
	} else {
	    statusLabel.setText("Prêt");
	}
    }

    /**
     * Both busy work and Python startup show the indeterminate bar, since neither reports
     * progress.
     */
    private void updateProgressBarForCurrentState() {
	boolean showProgress = busy || isPythonStartupRunning();
	progressBar.setVisible(showProgress);
	progressBar.setIndeterminate(showProgress);
    }

    private boolean isPythonStartupRunning() {
	SwingWorker<Boolean, Void> worker = pythonStartupWorker;
	return worker != null && !worker.isDone();
    }

    /**
     * The guard prevents stacking timers while the animation already runs. The first frame is
     * drawn immediately instead of after 420 ms.
     */
    private void startGlinerLoadingAnimation() {
	if (glinerLoadingTimer != null && glinerLoadingTimer.isRunning()) {
	    return;
	}
	glinerLoadingFrame = 0;
	glinerLoadingStartedAtMillis = System.currentTimeMillis();
	updateGlinerLoadingAnimation();
	glinerLoadingTimer = new Timer(GLINER_LOADING_TIMER_MILLIS,
	    event -> updateGlinerLoadingAnimation());
	glinerLoadingTimer.start();
    }

    /**
     * Also restores the label colour that the pulse changed.
     */
    private void stopGlinerLoadingAnimation() {
	if (glinerLoadingTimer != null) {
	    glinerLoadingTimer.stop();
	    glinerLoadingTimer = null;
	}
	glinerLoadingFrame = 0;
	glinerLoadingStartedAtMillis = 0L;
	statusLabel.setForeground(TEXT_SECONDARY);
    }

    private void updateGlinerLoadingAnimation() {
	// The trailing dots cycle from 0 to 3 over four frames. Frame 6 shows 6 % 4 = 2 dots.
	int dots = glinerLoadingFrame % 4;
	StringBuilder text = new StringBuilder("Préparation de l'IA locale, jusqu'à 2 min");
	long elapsedSeconds = Math.max(0L,
	    (System.currentTimeMillis() - glinerLoadingStartedAtMillis) / 1000L);
	text.append(" - ").append(formatElapsed(elapsedSeconds));
	for (int index = 0; index < dots; index++) {
	    text.append('.');
	}

	// Pulse the status colour between grey and orange.
	double phase = (Math.sin(glinerLoadingFrame * Math.PI / 5.0) + 1.0) / 2.0;
	// The ratio stays between 0.25 and 0.90, so the label is never fully grey or fully orange.
	// Frame 0 gives phase 0.5 and ratio 0.575. Frame 2 gives sin(2π/5) ≈ 0.951, phase ≈ 0.976 and
	// ratio ≈ 0.884.
	double orangeRatio = 0.25 + (phase * 0.65);
	statusLabel.setText(text.toString());
	statusLabel.setForeground(blend(TEXT_SECONDARY, OBVINO_ORANGE, orangeRatio));
	glinerLoadingFrame++;
    }

    /**
     * Each channel is mixed linearly, with the ratio clamped to [0, 1]. At 0.5, TEXT_SECONDARY
     * (102, 112, 133) and OBVINO_ORANGE (255, 121, 0) give (179, 117, 67) after rounding.
     */
    private static Color blend(Color first, Color second, double ratio) {
	double safeRatio = Math.max(0.0, Math.min(1.0, ratio));
	double inverse = 1.0 - safeRatio;
	int red = (int) Math.round(first.getRed() * inverse + second.getRed() * safeRatio);
	int green = (int) Math.round(first.getGreen() * inverse + second.getGreen() * safeRatio);
	int blue = (int) Math.round(first.getBlue() * inverse + second.getBlue() * safeRatio);
	return new Color(red, green, blue);
    }

    /**
     * Any previous timer is stopped first, so only one ticks. The zero initial delay shows "text -
     * 00:00" at once. A null or blank text falls back to "Traitement en cours".
     */
    private void startProcessingTimer(String statusText) {
	stopProcessingTimer();
	processingStartedAtMillis = System.currentTimeMillis();
	processingStatusText = statusText == null || statusText.isBlank()
	    ? "Traitement en cours"
	    : statusText;
	processingTimer = new Timer(1000, event -> updateProcessingStatusLabel());
	processingTimer.setInitialDelay(0);
	processingTimer.start();
    }

    private void stopProcessingTimer() {
	if (processingTimer != null) {
	    processingTimer.stop();
	    processingTimer = null;
	}
    }

    /**
     * Callable from the batch worker. Only the text changes; the start time is kept, so each
     * per-document label shows the time elapsed for the whole batch.
     */
    private void setProcessingStatusTextAsync(String statusText) {
	SwingUtilities.invokeLater(() -> {
	    processingStatusText = statusText == null || statusText.isBlank()
		? "Traitement en cours"
		: statusText;
	    updateProcessingStatusLabel();
	});
    }

    /**
     * Returns when not busy, so a late timer tick or a posted status update cannot overwrite the
     * label set after the operation ended.
     */
    private void updateProcessingStatusLabel() {
	if (!busy) {
	    return;
	}
	long elapsedSeconds = Math.max(0L, (System.currentTimeMillis() - processingStartedAtMillis) / 1000L);
	statusLabel.setText(processingStatusText + " - " + formatElapsed(elapsedSeconds));
    }

    /**
     * Gives mm:ss under an hour, and h:mm:ss from one hour on. 75 s gives "01:15". 3725 s is 62
     * min 5 s, which gives "1:02:05".
     */
    private static String formatElapsed(long elapsedSeconds) {
	long minutes = elapsedSeconds / 60L;
	long seconds = elapsedSeconds % 60L;
	if (minutes < 60L) {
	    return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
	}
	long hours = minutes / 60L;
	long remainingMinutes = minutes % 60L;
	return String.format(Locale.ROOT, "%d:%02d:%02d", hours, remainingMinutes, seconds);
    }

    private static boolean containsPdf(List<DocumentJob> jobs) {
	for (DocumentJob job : jobs) {
	    if (job != null && isPdf(job.getSourcePath())) {
		return true;
	    }
	}
	return false;
    }

    private static String processingStatusFor(DocumentJob job) {
	if (job != null && isPdf(job.getSourcePath())) {
	    return "PDF texte: anonymisation directe";
	}
	return "Anonymisation en cours";
    }

    /**
     * Compares the extension case-insensitively, so "REPORT.PDF" counts as a PDF.
     */
    private static boolean isPdf(Path path) {
	if (path == null || path.getFileName() == null) {
	    return false;
	}
	return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /**
     * Opens the technical output path through openableAnonymizedPath, not the path shown in the
     * output column. It checks again even though the menu item is already gated.
     */
    private void openSelectedAnonymizedPath() {
	DocumentJob job = selectedJob();
	if (job == null) {
	    JOptionPane.showMessageDialog(
		this,
		"S\u00e9lectionnez un document.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	Path path = openableAnonymizedPath(job);
	if (path == null) {
	    JOptionPane.showMessageDialog(
		this,
		"Aucun document anonymis\u00e9 valide \u00e0 ouvrir pour cette ligne.\n"
		    + "Lancez d'abord l'anonymisation, puis ouvrez le fichier produit.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	openPath(path);
    }

    private void openSelectedSourcePath() {
	DocumentJob job = selectedJob();
	if (job == null) {
	    JOptionPane.showMessageDialog(
		this,
		"S\u00e9lectionnez un document.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	Path path = openableSourcePath(job);
	if (path == null) {
	    JOptionPane.showMessageDialog(
		this,
		"Aucun fichier en clair valide \u00e0 ouvrir pour cette ligne.",
		getTitle(),
		JOptionPane.INFORMATION_MESSAGE);
	    return;
	}
	openPath(path);
    }

    /**
     * Existence is checked at call time, so a source deleted after it was queued can no longer be
     * opened.
     */
    private static Path openableSourcePath(DocumentJob job) {
	if (job == null) {
	    return null;
	}
	Path path = job.getSourcePath();
	return path != null && Files.isRegularFile(path) ? path.toAbsolutePath().normalize() : null;
    }

    private static Path openableAnonymizedPath(DocumentJob job) {
	if (job == null) {
	    return null;
	}
	return safeAnonymizedPath(job, job.getTechnicalOutputPath());
    }

    // Only an "_anon" file inside anon2-out, distinct from the source and not a reconciliation output, may be opened.
    private static Path safeAnonymizedPath(DocumentJob job, Path path) {
	if (path == null || !Files.isRegularFile(path)) {
	    return null;
	}
	Path normalized = path.toAbsolutePath().normalize();
	// Rejects an output path that resolves to the source file itself.
	if (isSameExistingPath(normalized, job.getSourcePath())) {
	    return null;
	}
	String fileName = normalized.getFileName() == null
	    ? ""
	    : normalized.getFileName().toString().toLowerCase(Locale.ROOT);
	Path parent = normalized.getParent();
	String parentName = parent == null || parent.getFileName() == null
	    ? ""
	    : parent.getFileName().toString().toLowerCase(Locale.ROOT);
	// Names are lowercased first. Example: .../Anon2-Out/contract_anon.docx passes.
	// .../anon2-out/contract_anon_reconcile.docx and .../docs/contract_anon.docx are both
	// rejected.
	if ("anon2-out".equals(parentName)
	    && fileName.contains("_anon")
	    && !fileName.contains("_reconcile")) {
	    return normalized;
	}
	return null;
    }

    /**
     * Compares the normalized paths first. For existing files it then asks the file system, which
     * also catches links and differences in letter case. Any I/O or runtime error counts as "not
     * the same".
     */
    private static boolean isSameExistingPath(Path first, Path second) {
	if (first == null || second == null) {
	    return false;
	}
	Path normalizedSecond = second.toAbsolutePath().normalize();
	if (first.equals(normalizedSecond)) {
	    return true;
	}
	try {
	    return Files.exists(first)
		&& Files.exists(normalizedSecond)
		&& Files.isSameFile(first, normalizedSecond);
	} catch (IOException | RuntimeException e) {
	    return false;
	}
    }

    /**
     * Returns the job of the first selected row, or null when nothing is selected.
     */
    private DocumentJob selectedJob() {
	int viewRow = documentTable.getSelectedRow();
	if (viewRow < 0) {
	    return null;
	}
	return tableModel.getJobAt(documentTable.convertRowIndexToModel(viewRow));
    }

    /**
     * A missing file and a failure to open it both end in the same warning dialog with the
     * exception's message.
     */
    private void openPath(Path path) {
	try {
	    if (path == null || !Files.exists(path)) {
		throw new IOException("Fichier introuvable: " + path);
	    }
	    log("Ouverture fichier: " + path);
	    DesktopUtil.open(path);
	} catch (IOException e) {
	    JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Each call writes the full health text to the journal, so every maintenance or startup
     * completion adds one health block to the log.
     */
    private void refreshHealth() {
	RuntimeHealth health = RuntimeHealth.inspect();
	healthArea.setText(health.toMultilineText());
	healthArea.setCaretPosition(0);
	log("Runtime local:" + System.lineSeparator() + health.toMultilineText());
    }

    /**
     * Runs synchronously during construction. A failure is logged and shown, but startup
     * continues.
     */
    private void createWorkspaceAtStartup() {
	try {
	    runner.ensureWorkspace();
	    log("Workspace cree/verifie: " + DesktopPaths.workspaceDir());
	} catch (IOException e) {
	    log("ERREUR workspace: " + e.getMessage());
	    JOptionPane.showMessageDialog(
		this,
		"Impossible de creer le workspace local:\n" + e.getMessage(),
		getTitle(),
		JOptionPane.ERROR_MESSAGE);
	}
    }

    /**
     * CONFORME starts Python right away. VIDE queues the install prompt. Any other state queues
     * the broken-runtime dialog. The dialogs are posted to the event queue, so they run after the
     * constructor has finished.
     */
    private void ensureManagedVenvAtStartup() {
	RuntimeDiagnosticResult diagnostic = RuntimeDiagnostic.inspectStructure();
	log("Diagnostic runtime au démarrage:" + System.lineSeparator()
	    + RuntimeDiagnostic.toMultilineText(diagnostic));
	if (diagnostic.getState() == RuntimeDiagnosticState.CONFORME) {
	    ensurePythonJobAtStartup();
	    return;
	}

	if (diagnostic.getState() == RuntimeDiagnosticState.VIDE) {
	    SwingUtilities.invokeLater(this::installMissingRuntimeAtStartup);
	    return;
	}

	SwingUtilities.invokeLater(() -> handleBrokenRuntimeAtStartup(diagnostic));
    }

    /**
     * If the install is declined or fails, the user is told nothing can run and the application
     * quits.
     */
    private void installMissingRuntimeAtStartup() {
	ManagedVenvInstallPrompt prompt = new ManagedVenvInstallPrompt();
	if (prompt.ensureInstalled(this)) {
	    ensurePythonJobAtStartup();
	} else {
	    log("Composants Anon2 absents. Installez les composants Anon2 avant traitement.");
	    refreshHealth();
	    requestQuitApplication();
	}
    }

    /**
     * The dialog shows a short cause plus full details, including the tail of the Python startup
     * log. "Reinstall" resets the runtime; closing the dialog or choosing "Quitter" quits.
     */
    private void handleBrokenRuntimeAtStartup(
	RuntimeDiagnosticResult diagnostic) {
	log("Runtime Anon2 KO:" + System.lineSeparator()
	    + RuntimeDiagnostic.toMultilineText(diagnostic));
	refreshHealth();
	String details = RuntimeDiagnostic.formatFailureMessage(diagnostic)
	    + System.lineSeparator()
	    + System.lineSeparator()
	    + RuntimeDiagnostic.toMultilineText(diagnostic)
	    + runtimeStartupLogDetails();
	if (showRuntimeFailureDialog(
	    runtimeFailureShortCause(
		diagnostic.getCause(),
		diagnostic.isAntivirusSuspected()),
	    diagnostic.getRuntimeRoot(),
	    diagnostic.getStartupLogFile(),
	    details)) {
	    reinstallBrokenRuntimeAtStartup();
	} else {
	    requestQuitApplication();
	}
    }

    /**
     * Unlike the menu command, a successful reset here does not quit. It releases the UI and goes
     * straight back to the install prompt. Any failure quits.
     */
    private void reinstallBrokenRuntimeAtStartup() {
	pythonReady = false;
	setBusy(true);
	startProcessingTimer("Réinstallation composants");
	log("Réinstallation des composants Anon2 après diagnostic KO: "
	    + DesktopPaths.runtimeStorageDir());
	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws IOException {
		Anon2PythonProcessManager.getInstance().forceStopForCancellation();
		managedVenvInstaller.resetManagedRuntimeStorage();
		return null;
	    }

	    @Override
	    protected void done() {
		try {
		    get();
		    log("Composants Anon2 supprimés: " + DesktopPaths.runtimeStorageDir());
		    setBusy(false);
		    installMissingRuntimeAtStartup();
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    setBusy(false);
		    log("Réinstallation des composants Anon2 interrompue.");
		    requestQuitApplication();
		} catch (ExecutionException e) {
		    setBusy(false);
		    Throwable cause = e.getCause();
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR réinstallation composants Anon2: " + message);
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Impossible de réinstaller les composants Anon2:\n" + message,
			getTitle(),
			JOptionPane.ERROR_MESSAGE);
		    requestQuitApplication();
		}
	    }
	};
	worker.execute();
    }

    /**
     * Three paths. A running startup worker only refreshes the UI. A quick readiness check that
     * succeeds marks Python ready without a worker. Otherwise a worker checks the runtime
     * structure and starts Python if it is missing. If the quick check throws, the error is logged
     * and the worker is started anyway.
     */
    private void ensurePythonJobAtStartup() {
	SwingWorker<Boolean, Void> runningWorker = pythonStartupWorker;
	if (runningWorker != null && !runningWorker.isDone()) {
	    updateAnonymizeButtonState();
	    updateStatusLabelForCurrentState();
	    return;
	}

	try {
	    if (Anon2PythonProcessManager.getInstance().isReadyWithoutStarting()) {
		pythonReady = true;
		updateAnonymizeButtonState();
		updateStatusLabelForCurrentState();
		log("IA locale déjà prête: contrôleur Python réutilisé.");
		return;
	    }
	} catch (IOException e) {
	    log("Vérification rapide IA locale impossible: " + e.getMessage());
	}

	pythonReady = false;
	updateAnonymizeButtonState();
	updateStatusLabelForCurrentState();
	log("Préparation de l'IA locale au lancement...");
	SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
	    @Override
	    protected Boolean doInBackground() throws IOException {
		RuntimeDiagnosticResult diagnostic = RuntimeDiagnostic.inspectStructure();
		if (diagnostic.getState() != RuntimeDiagnosticState.CONFORME) {
		    // A non-conforming structure becomes this exception, which done() sends to the
		    // broken-runtime dialog instead of the generic startup-failure dialog.
		    throw new RuntimeDiagnosticException(diagnostic);
		}
		return Anon2PythonProcessManager.getInstance().ensureRunningIfMissing();
	    }

	    @Override
	    protected void done() {
		try {
		    // started only changes which message is logged; both outcomes mark Python ready.
		    boolean started = get();
		    pythonReady = true;
		    log(started
			? "Contrôleur Python prêt: IA locale préparée."
			: "IA locale déjà prête: contrôleur Python réutilisé.");
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    pythonReady = false;
		    log("Verification Python interrompue.");
		} catch (ExecutionException e) {
		    pythonReady = false;
		    Throwable cause = e.getCause();
		    if (cause instanceof RuntimeDiagnosticException diagnosticException) {
			log("ERREUR diagnostic runtime: " + diagnosticException.getMessage());
			handleBrokenRuntimeAtStartup(diagnosticException.getResult());
			// The finally block still runs after this return, so the worker field is cleared and
			// the UI refreshed.
			return;
		    }
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR verification Python: " + message);
		    handlePythonStartupFailure(message);
		} finally {
		    if (pythonStartupWorker == this) {
			pythonStartupWorker = null;
		    }
		    updateAnonymizeButtonState();
		    updateStatusLabelForCurrentState();
		    refreshHealth();
		}
	    }
	};
	// Assigned before the UI refresh, so the loading animation starts and the anonymize button
	// stays off while the worker runs.
	pythonStartupWorker = worker;
	updateAnonymizeButtonState();
	updateStatusLabelForCurrentState();
	worker.execute();
    }

    /**
     * Used for startup errors other than a non-conforming structure. It offers the same choice
     * between reinstalling and quitting.
     */
    private void handlePythonStartupFailure(String message) {
	String details = "Les composants Anon2 sont incomplets ou incompatibles. "
	    + "Anon2 doit les réinstaller."
	    + System.lineSeparator()
	    + System.lineSeparator()
	    + "Cause: " + safeText(message)
	    + System.lineSeparator()
	    + "Runtime: " + RuntimeDiagnostic.diagnosticRuntimeRoot()
	    + System.lineSeparator()
	    + "Log Python: " + DesktopPaths.pythonStartupLogFile()
	    + runtimeStartupLogDetails();
	if (showRuntimeFailureDialog(
	    runtimeFailureShortCause(message, false),
	    RuntimeDiagnostic.diagnosticRuntimeRoot(),
	    DesktopPaths.pythonStartupLogFile(),
	    details)) {
	    reinstallBrokenRuntimeAtStartup();
	} else {
	    requestQuitApplication();
	}
    }

    private boolean showRuntimeFailureDialog(
	String shortCause,
	Path runtimeRoot,
	Path startupLogFile,
	String technicalDetails) {
	Object[] options = {
	    "Réinstaller les composants Anon2",
	    "Quitter"
	};
	int answer = JOptionPane.showOptionDialog(
	    this,
	    runtimeFailurePanel(shortCause, runtimeRoot, startupLogFile, technicalDetails),
	    "Composants Anon2",
	    JOptionPane.DEFAULT_OPTION,
	    JOptionPane.ERROR_MESSAGE,
	    null,
	    options,
	    options[0]);
	// With DEFAULT_OPTION and custom buttons, the answer is the index of the chosen button. Index
	// 0 equals YES_OPTION, so true means "Réinstaller". Closing the dialog returns -1 and leads to
	// quit.
	return answer == JOptionPane.YES_OPTION;
    }

    private JPanel runtimeFailurePanel(
	String shortCause,
	Path runtimeRoot,
	Path startupLogFile,
	String technicalDetails) {
	JPanel panel = new JPanel(new BorderLayout(0, 10));
	panel.setPreferredSize(new java.awt.Dimension(660, 345));

	JTextArea summaryArea = new JTextArea("Les composants Anon2 doivent être réinstallés."
	    + System.lineSeparator()
	    + System.lineSeparator()
	    + "Cause: " + safeText(shortCause)
	    + System.lineSeparator()
	    + "Runtime: " + safePath(runtimeRoot)
	    + System.lineSeparator()
	    + "Log Python: " + safePath(startupLogFile));
	summaryArea.setEditable(false);
	summaryArea.setOpaque(false);
	summaryArea.setLineWrap(true);
	summaryArea.setWrapStyleWord(true);
	Font labelFont = UIManager.getFont("Label.font");
	if (labelFont != null) {
	    summaryArea.setFont(labelFont);
	}
	summaryArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

	JTextArea detailsArea = new JTextArea(safeText(technicalDetails));
	detailsArea.setEditable(false);
	detailsArea.setLineWrap(false);
	detailsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
	detailsArea.setCaretPosition(0);

	JScrollPane detailsPane = new JScrollPane(detailsArea);
	detailsPane.setPreferredSize(new java.awt.Dimension(620, 220));
	detailsPane.setBorder(BorderFactory.createTitledBorder("Détails techniques"));

	panel.add(summaryArea, BorderLayout.NORTH);
	panel.add(detailsPane, BorderLayout.CENTER);
	return panel;
    }

    /**
     * Priority: native dependency failure first, then suspected antivirus, then the cause itself
     * cut to 170 characters. A blank cause becomes "Diagnostic runtime KO.".
     */
    private static String runtimeFailureShortCause(String cause, boolean antivirusSuspected) {
	String safeCause = safeText(cause);
	if (isNativePythonDependencyFailure(safeCause)) {
	    return "Une dépendance native Python n’a pas pu démarrer.";
	}
	if (antivirusSuspected) {
	    return "Un antivirus a peut-être bloqué ou supprimé un composant Anon2.";
	}
	return shortenSingleLine(safeCause, 170, "Diagnostic runtime KO.");
    }

    /**
     * Case-insensitive search for these markers anywhere in the message. In source, "torch\\lib"
     * is a single backslash, as in a Windows path.
     */
    private static boolean isNativePythonDependencyFailure(String cause) {
	String normalized = cause.toLowerCase(Locale.ROOT);
	return normalized.contains("c10.dll")
	    || normalized.contains("winerror 1114")
	    || normalized.contains("msvcp140")
	    || normalized.contains("concrt140")
	    || normalized.contains("torch\\lib");
    }

    /**
     * Returns "" when the log tail is blank, so no empty heading is added to the details.
     */
    private static String runtimeStartupLogDetails() {
	String tail = RuntimeDiagnostic.startupLogTail();
	if (tail.isBlank()) {
	    return "";
	}
	return System.lineSeparator()
	    + System.lineSeparator()
	    + "Dernières lignes du log Python:"
	    + System.lineSeparator()
	    + tail;
    }

    /**
     * Whitespace runs, newlines included, collapse to single spaces. With maxLength 170, a
     * 200-character cause becomes its first 167 characters plus "...", 170 in total. Null or blank
     * input gives the fallback.
     */
    private static String shortenSingleLine(String text, int maxLength, String fallback) {
	String normalized = safeText(text).replaceAll("\\s+", " ").trim();
	if (normalized.isBlank()) {
	    return fallback;
	}
	if (normalized.length() <= maxLength) {
	    return normalized;
	}
	return normalized.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private static String safeText(String text) {
	return text == null ? "" : text;
    }

    private static String safePath(Path path) {
	return path == null ? "" : path.toString();
    }

    /**
     * Touches logArea, so it must run on the event thread; background code uses logAsync. The trim
     * runs before the caret moves, so the caret offset refers to the trimmed document. Each call
     * also appends the line to the Java log file.
     */
    private void log(String text) {
	String displayLine = LocalDateTime.now().format(DISPLAY_LOG_TIMESTAMP_FORMAT) + "  " + text;
	logArea.append(displayLine + System.lineSeparator());
	trimLogArea();
	logArea.setCaretPosition(logArea.getDocument().getLength());
	appendJavaLog(text);
    }

    private void logAsync(String text) {
	SwingUtilities.invokeLater(() -> log(text));
    }

    /**
     * A write failure goes only to standard error. It is not shown to the user and does not stop
     * the caller.
     */
    private void appendJavaLog(String text) {
	String line = LocalDateTime.now().format(LOG_TIMESTAMP_FORMAT)
	    + " INFO Anon2Desktop "
	    + text;
	try {
	    LogFileManager.appendLine(DesktopPaths.javaLogFile(), line);
	} catch (IOException e) {
	    System.err.println("Unable to append Java log: " + e.getMessage());
	}
    }

    /**
     * Each document element is one line. With 2003 elements, extraLines is 3, and the text up to
     * the start of element 3 is removed, which drops the three oldest lines.
     */
    private void trimLogArea() {
	Document document = logArea.getDocument();
	Element root = document.getDefaultRootElement();
	int extraLines = root.getElementCount() - MAX_LOG_AREA_LINES;
	if (extraLines <= 0) {
	    return;
	}
	int removeEnd = root.getElement(extraLines).getStartOffset();
	try {
	    document.remove(0, removeEnd);
	} catch (BadLocationException e) {
	    System.err.println("Unable to trim UI log: " + e.getMessage());
	}
    }

    /**
     * Called on every move and resize and again on close. It also saves the option selection each
     * time.
     */
    public void saveSettings() {
        WindowSettingsManager.save(this);
        saveStoredPreferences();
    }

    /**
     * Setting the NORMAL state restores a minimized window before showing it again from the tray.
     */
    public void showFromTray() {
        setState(JFrame.NORMAL);
        setVisible(true);
        toFront();
        requestFocus();
    }

    public void requestQuitApplication() {
	requestQuitApplication(false);
    }

    private void requestQuitApplicationAndStopPython() {
	log("Arrêt complet demandé: fermeture du contrôleur Python.");
	requestQuitApplication(true);
    }

    /**
     * Quitting while busy needs confirmation, and a busy quit always stops Python as well.
     * Choosing File > Quitter during a batch therefore goes through stopPythonControllerAndQuit.
     */
    private void requestQuitApplication(boolean stopPython) {
	if (busy) {
	    int answer = JOptionPane.showConfirmDialog(
		this,
		"Un traitement est en cours. Quitter definitivement Anon2 Desktop ?",
		getTitle(),
        JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE);
	    if (answer != JOptionPane.YES_OPTION) {
		return;
	    }
	}
	boolean effectiveStopPython = stopPython || busy;
	if (effectiveStopPython) {
	    stopPythonControllerAndQuit();
	} else {
	    quitApplicationKeepingPython();
	}
    }

    /**
     * Interrupts a running batch but does not wait for it. The Python controller keeps running
     * after the application exits.
     */
    private void quitApplicationKeepingPython() {
    SwingWorker<Void, Void> worker = anonymizationWorker;
	cancellationRequested = cancellationRequested || (worker != null && !worker.isDone());
	if (worker != null && !worker.isDone()) {
	    worker.cancel(true);
	}
	log("Fermeture Java: l'IA locale reste prête en arrière-plan.");
	log("Le contrôleur Python continue de surveiller " + DesktopPaths.pythonDepositDir());
	performQuitAfterPythonStop();
    }

    private void stopPythonControllerAndQuit() {
	pythonReady = false;
    updateAnonymizeButtonState();
    SwingWorker<Void, Void> worker = anonymizationWorker;
	// Read before the cancel, which makes the worker clear it. Only the running document is staged.
	List<Path> sourcePaths = sourcePaths(Arrays.asList(activeAnonymizationJob));
	cancellationRequested = cancellationRequested || (worker != null && !worker.isDone());
	if (worker != null && !worker.isDone()) {
	    worker.cancel(true);
	}
	// Forces busy even if nothing was running, so every control is locked while Python stops. The
	// UI is released only if stopping fails.
	setBusy(true);
	startProcessingTimer("Arrêt Python");
	log("Fermeture du contrôleur Python: arrêt forcé sous 5 secondes avant arrêt de l'application...");
	SwingWorker<Void, Void> stopWorker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws IOException {
		Anon2PythonProcessManager.getInstance().forceStopForCancellation();
		// What the interrupted run staged is removed, as a cancel does, so the next run does not
		// take it.
		runner.cleanupCancellationArtifacts(sourcePaths);
		return null;
	    }

	    @Override
	    protected void done() {
		try {
		    get();
		    log("Contrôleur Python fermé.");
		    performQuitAfterPythonStop();
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    setBusy(false);
		    log("Fermeture Python interrompue.");
		} catch (ExecutionException e) {
		    setBusy(false);
		    Throwable cause = e.getCause();
		    String message = cause == null ? e.getMessage() : cause.getMessage();
		    log("ERREUR fermeture Python: " + message);
		    JOptionPane.showMessageDialog(
			Anon2DesktopFrame.this,
			"Impossible de fermer le contrôleur Python:\n" + message,
			getTitle(),
			JOptionPane.ERROR_MESSAGE);
		}
	    }
	};
	stopWorker.execute();
    }

    /**
     * The owner's quit handler takes over when provided. Otherwise the frame disposes its windows
     * and exits the JVM itself.
     */
    private void performQuitAfterPythonStop() {
	if (quitHandler != null) {
	    quitHandler.run();
	} else {
	    performLocalQuit();
	}
    }

    /**
     * With a tray icon, closing only hides the window, and the notification appears the first time
     * only. Without one, closing goes through the normal quit flow.
     */
    private void closeOnExit() {
        saveSettings();
        if (trayIcon != null) {
            setVisible(false);
            if (!closeMessageDisplayed) {
                trayIcon.displayMessage(
                        "Anon2 Desktop",
                        "L'application continue dans la zone de notification Windows.",
                        TrayIcon.MessageType.INFO);
                closeMessageDisplayed = true;
            }
        } else {
            requestQuitApplication();
        }
    }

    /**
     * Owned dialogs are disposed before the frame. System.exit(0) then ends the JVM even if
     * workers are still running.
     */
    private void performLocalQuit() {
        saveSettings();
        for (java.awt.Window ownedWindow : getOwnedWindows()) {
            ownedWindow.dispose();
        }
        dispose();
        System.exit(0);
    }

    /**
     * When the stored tag matches and codes are saved, exactly the checkboxes whose code is in the
     * comma-separated list are checked. Saved codes with no matching box are ignored. A tag
     * mismatch or an empty list checks every option and writes the current tag; the new selection
     * itself is saved at the next toggle or saveSettings. Pseudo-anonymisation defaults to on.
     */
    private void setStoredPreferences() {
	String defaultsVersion = userPreferencesManager.getPreference(
	    UserPreferencesManager.SELECTED_ANON2_OPTIONS_DEFAULTS_VERSION);
	boolean resetToCurrentDefaults = !OPTIONS_DEFAULTS_VERSION.equals(defaultsVersion);
	String selectedOptions = resetToCurrentDefaults
	    ? null
	    : userPreferencesManager.getPreference(
		UserPreferencesManager.SELECTED_ANON2_OPTIONS);
        if (selectedOptions != null && !selectedOptions.trim().isEmpty()) {
            Set<String> selectedCodes = new HashSet<String>(Arrays.asList(selectedOptions.split(",")));
            for (JCheckBox checkBox : optionChecks) {
                String code = String.valueOf(checkBox.getClientProperty("anon2Code"));
                checkBox.setSelected(selectedCodes.contains(code));
            }
	} else {
	    setAllOptionChecksSelected(true);
	    userPreferencesManager.setPreference(
		UserPreferencesManager.SELECTED_ANON2_OPTIONS_DEFAULTS_VERSION,
		OPTIONS_DEFAULTS_VERSION);
	}
	pseudoAnonCheck.setSelected(userPreferencesManager.getBooleanPreference(
	    UserPreferencesManager.PSEUDO_ANON_SELECTED,
	    true));
    }

    private void setAllOptionChecksSelected(boolean selected) {
        for (JCheckBox checkBox : optionChecks) {
            checkBox.setSelected(selected);
        }
    }

    /**
     * Codes are joined with commas, matching the split in setStoredPreferences, so a code must not
     * contain a comma. The current defaults tag is written with the selection, so later starts
     * keep it.
     */
    private void saveStoredPreferences() {
	userPreferencesManager.setPreference(
	    UserPreferencesManager.SELECTED_ANON2_OPTIONS,
	    String.join(",", selectedOptionCodes()));
	userPreferencesManager.setPreference(
	    UserPreferencesManager.SELECTED_ANON2_OPTIONS_DEFAULTS_VERSION,
	    OPTIONS_DEFAULTS_VERSION);
	userPreferencesManager.setPreference(
	    UserPreferencesManager.PSEUDO_ANON_SELECTED,
	    pseudoAnonCheck.isSelected());
	}

	/**
	 * A blank or missing value falls back to the workspace. A stored folder is returned without
	 * checking that it still exists.
	 */
	private Path getStoredFileChooserDirectory() {
	String storedDirectory = userPreferencesManager.getPreference(
	    UserPreferencesManager.FILE_CHOOSER_CURRENT_DIRECTORY);
	if (storedDirectory == null || storedDirectory.trim().isEmpty()) {
	    return DesktopPaths.workspaceDir();
	}
	return Path.of(storedDirectory).toAbsolutePath().normalize();
	}

    /**
     * Builds the initial component tree. Several parts are replaced later: the table model in
     * configureTable, the option rows in populateOptionsPanel, and the logo, title and health
     * panel in initFrame and applyVisualStyle.
     */
    private void initComponents() {

        documentPopupMenu = new javax.swing.JPopupMenu();
        openDocumentMenuItem = new javax.swing.JMenuItem();
        removeDocumentsMenuItem = new javax.swing.JMenuItem();
        rootPanel = new javax.swing.JPanel();
        headerPanel = new javax.swing.JPanel();
        homeLogoLabel = new javax.swing.JLabel();
        headerTextPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        subtitleLabel = new javax.swing.JLabel();
        headerActionsPanel = new javax.swing.JPanel();
        mainSplitPane = new javax.swing.JSplitPane();
        documentsPanel = new javax.swing.JPanel();
        dropPanel = new javax.swing.JPanel();
        dropLabel = new javax.swing.JLabel();
        tableScrollPane = new javax.swing.JScrollPane();
        documentTable = new javax.swing.JTable();
        tableButtonsPanel = new javax.swing.JPanel();
        tableLeftButtonsPanel = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        clearButton = new javax.swing.JButton();
        reconcileButton = new javax.swing.JButton();
        tableRightButtonsPanel = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        anonymizeButton = new javax.swing.JButton();
        optionsPanel = new javax.swing.JPanel();
        optionsHeaderPanel = new javax.swing.JPanel();
        optionsTitleLabel = new javax.swing.JLabel();
        aiWarningLabel = new javax.swing.JLabel();
        optionsScrollPane = new javax.swing.JScrollPane();
        optionsChecksPanel = new javax.swing.JPanel();
        pseudoAnonCheck = new javax.swing.JCheckBox();
        healthPanel = new javax.swing.JPanel();
        healthTitleLabel = new javax.swing.JLabel();
        healthScrollPane = new javax.swing.JScrollPane();
        healthArea = new javax.swing.JTextArea();
        footerPanel = new javax.swing.JPanel();
        logScrollPane = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();
        actionPanel = new javax.swing.JPanel();
        statusPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        statusLabel = new javax.swing.JLabel();
        menuBar = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        quitMenuItem = new javax.swing.JMenuItem();
        optionsMenu = new javax.swing.JMenu();
        settingsMenuItem = new javax.swing.JMenuItem();
        pythonControllerMenu = new javax.swing.JMenu();
        closePythonAndQuitMenuItem = new javax.swing.JMenuItem();
        reloadPythonMenuItem = new javax.swing.JMenuItem();
        clearGlinerCacheMenuItem = new javax.swing.JMenuItem();
        showLogsMenuItem = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        helpMenuItem = new javax.swing.JMenuItem();
        aboutMenu = new javax.swing.JMenu();
        checkForUpdatesMenuItem = new javax.swing.JMenuItem();
        aboutMenuItem = new javax.swing.JMenuItem();

        openDocumentMenuItem.setText("Ouvrir anonymisé technique");
        documentPopupMenu.add(openDocumentMenuItem);

        removeDocumentsMenuItem.setText("Retirer");
        documentPopupMenu.add(removeDocumentsMenuItem);

        // Closing is left entirely to the windowClosing listener added in initFrame.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("ObviNo - Anon2 Desktop");

        rootPanel.setLayout(new java.awt.BorderLayout(14, 14));

	headerPanel.setLayout(new java.awt.BorderLayout(12, 4));

	homeLogoLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
	homeLogoLabel.setText("Logo");
	headerPanel.add(homeLogoLabel, java.awt.BorderLayout.WEST);

        headerTextPanel.setLayout(new java.awt.BorderLayout(0, 2));

        titleLabel.setText("ObviNo Anon2 Desktop");
        headerTextPanel.add(titleLabel, java.awt.BorderLayout.NORTH);

        subtitleLabel.setText("Sas local de pseudo-anonymisation avant usage IA");
        headerTextPanel.add(subtitleLabel, java.awt.BorderLayout.SOUTH);

        headerPanel.add(headerTextPanel, java.awt.BorderLayout.CENTER);

        headerActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
        headerPanel.add(headerActionsPanel, java.awt.BorderLayout.EAST);

        rootPanel.add(headerPanel, java.awt.BorderLayout.NORTH);

        documentsPanel.setLayout(new java.awt.BorderLayout(10, 10));

        dropPanel.setLayout(new java.awt.BorderLayout());

        dropLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        dropLabel.setText("Deposer ici DOCX, XLSX, PPTX ou PDF");
        dropPanel.add(dropLabel, java.awt.BorderLayout.CENTER);

        documentsPanel.add(dropPanel, java.awt.BorderLayout.NORTH);

        // Placeholder model with four read-only columns. configureTable replaces it with
        // tableModel.
        documentTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Fichier", "Statut", "Message", "Sortie"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tableScrollPane.setViewportView(documentTable);

        documentsPanel.add(tableScrollPane, java.awt.BorderLayout.CENTER);

        tableButtonsPanel.setLayout(new java.awt.BorderLayout(8, 0));

        tableLeftButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 0));

        addButton.setText("Ajouter");
        tableLeftButtonsPanel.add(addButton);

        clearButton.setText("Vider");
        tableLeftButtonsPanel.add(clearButton);

        reconcileButton.setText("Réconciliation");
        tableLeftButtonsPanel.add(reconcileButton);

        tableButtonsPanel.add(tableLeftButtonsPanel, java.awt.BorderLayout.WEST);

        tableRightButtonsPanel.setOpaque(false);
        tableRightButtonsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));

        cancelButton.setText("Annuler");
        cancelButton.setVisible(false);
        tableRightButtonsPanel.add(cancelButton);

        anonymizeButton.setText("Anonymiser !");
        tableRightButtonsPanel.add(anonymizeButton);

        tableButtonsPanel.add(tableRightButtonsPanel, java.awt.BorderLayout.EAST);

        documentsPanel.add(tableButtonsPanel, java.awt.BorderLayout.SOUTH);

        mainSplitPane.setLeftComponent(documentsPanel);

        optionsPanel.setLayout(new java.awt.BorderLayout(10, 10));

        optionsHeaderPanel.setLayout(new java.awt.BorderLayout(0, 4));

        optionsTitleLabel.setText("Options Anon2 Desktop");
        optionsHeaderPanel.add(optionsTitleLabel, java.awt.BorderLayout.NORTH);

        aiWarningLabel.setText("L'IA peut faire des erreurs. Vérifiez les résultats.");
        optionsHeaderPanel.add(aiWarningLabel, java.awt.BorderLayout.SOUTH);

        optionsPanel.add(optionsHeaderPanel, java.awt.BorderLayout.NORTH);

        optionsScrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        optionsScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        optionsChecksPanel.setLayout(new java.awt.GridBagLayout());

        pseudoAnonCheck.setSelected(true);
        pseudoAnonCheck.setText("Pseudo-anonymisation réversible");
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 0, 3, 0);
        optionsChecksPanel.add(pseudoAnonCheck, gridBagConstraints);

        optionsScrollPane.setViewportView(optionsChecksPanel);

        optionsPanel.add(optionsScrollPane, java.awt.BorderLayout.CENTER);

        healthPanel.setLayout(new java.awt.BorderLayout(4, 4));

        healthTitleLabel.setText("Runtime local");
        healthPanel.add(healthTitleLabel, java.awt.BorderLayout.NORTH);

        healthArea.setEditable(false);
        healthArea.setColumns(20);
        healthArea.setRows(6);
        healthArea.setName("healthArea");
        healthScrollPane.setViewportView(healthArea);

        healthPanel.add(healthScrollPane, java.awt.BorderLayout.CENTER);

        optionsPanel.add(healthPanel, java.awt.BorderLayout.SOUTH);

        mainSplitPane.setRightComponent(optionsPanel);

        rootPanel.add(mainSplitPane, java.awt.BorderLayout.CENTER);

        footerPanel.setLayout(new java.awt.BorderLayout(10, 10));

        logArea.setEditable(false);
        logArea.setColumns(20);
        logArea.setLineWrap(true);
        logArea.setRows(5);
        logArea.setWrapStyleWord(true);
        logScrollPane.setViewportView(logArea);

        footerPanel.add(logScrollPane, java.awt.BorderLayout.CENTER);

        actionPanel.setLayout(new java.awt.BorderLayout(10, 0));

        statusPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
        statusPanel.add(progressBar);

        statusLabel.setText("Prêt");
        statusPanel.add(statusLabel);

        actionPanel.add(statusPanel, java.awt.BorderLayout.WEST);

        footerPanel.add(actionPanel, java.awt.BorderLayout.SOUTH);

        rootPanel.add(footerPanel, java.awt.BorderLayout.SOUTH);

        getContentPane().add(rootPanel, java.awt.BorderLayout.CENTER);

        fileMenu.setText("Fichier");

        quitMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        quitMenuItem.setText("Quitter");
        fileMenu.add(quitMenuItem);

        menuBar.add(fileMenu);

        optionsMenu.setText("Options");

        settingsMenuItem.setText("Paramètres");
        optionsMenu.add(settingsMenuItem);

	pythonControllerMenu.setText("Contrôleur Python");

	closePythonAndQuitMenuItem.setText("Fermer le contrôleur Python et quitter l'application");
	pythonControllerMenu.add(closePythonAndQuitMenuItem);

	reloadPythonMenuItem.setText("Recharger le contrôleur Python");
	pythonControllerMenu.add(reloadPythonMenuItem);

	clearGlinerCacheMenuItem.setText("Vider le cache de l'IA locale");
	pythonControllerMenu.add(clearGlinerCacheMenuItem);

	optionsMenu.add(pythonControllerMenu);

        showLogsMenuItem.setText("Afficher les Logs");
        optionsMenu.add(showLogsMenuItem);

        menuBar.add(optionsMenu);

        helpMenu.setText("Aide");

        helpMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0));
        helpMenuItem.setText("Guide utilisateur Anon2 Desktop");
        helpMenu.add(helpMenuItem);

        menuBar.add(helpMenu);

        aboutMenu.setText("A Propos");

        checkForUpdatesMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0));
        checkForUpdatesMenuItem.setText("Vérifier les mises à jour");
        aboutMenu.add(checkForUpdatesMenuItem);

        aboutMenuItem.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F12, 0));
        aboutMenuItem.setText("A Propos d'Anon2 Desktop");
        aboutMenu.add(aboutMenuItem);

        menuBar.add(aboutMenu);

        setJMenuBar(menuBar);

        // initFrame later calls setSize and loads stored bounds, which override the size computed
        // by pack here.
        pack();
    }

    /**
     * All of these are assigned once in initComponents and are not replaced afterwards.
     */
    public javax.swing.JPanel actionPanel;
    public javax.swing.JButton addButton;
    public javax.swing.JLabel aiWarningLabel;
    public javax.swing.JButton anonymizeButton;
    public javax.swing.JButton cancelButton;
    public javax.swing.JMenuItem aboutMenuItem;
    public javax.swing.JMenu aboutMenu;
    public javax.swing.JMenuItem checkForUpdatesMenuItem;
    public javax.swing.JButton clearButton;
	public javax.swing.JMenuItem closePythonAndQuitMenuItem;
	public javax.swing.JMenuItem clearGlinerCacheMenuItem;
	public javax.swing.JPopupMenu documentPopupMenu;
    public javax.swing.JTable documentTable;
    public javax.swing.JPanel documentsPanel;
    public javax.swing.JLabel dropLabel;
    public javax.swing.JPanel dropPanel;
    public javax.swing.JMenu fileMenu;
    public javax.swing.JPanel footerPanel;
    public javax.swing.JPanel headerActionsPanel;
    public javax.swing.JPanel headerPanel;
    public javax.swing.JPanel headerTextPanel;
    public javax.swing.JTextArea healthArea;
    public javax.swing.JPanel healthPanel;
    public javax.swing.JScrollPane healthScrollPane;
    public javax.swing.JLabel healthTitleLabel;
    public javax.swing.JMenuItem helpMenuItem;
    public javax.swing.JMenu helpMenu;
        public javax.swing.JLabel homeLogoLabel;
    public javax.swing.JTextArea logArea;
    public javax.swing.JScrollPane logScrollPane;
    public javax.swing.JSplitPane mainSplitPane;
    public javax.swing.JMenuBar menuBar;
    public javax.swing.JMenuItem openDocumentMenuItem;
    public javax.swing.JPanel optionsChecksPanel;
    public javax.swing.JPanel optionsHeaderPanel;
    public javax.swing.JMenu optionsMenu;
    public javax.swing.JPanel optionsPanel;
    public javax.swing.JScrollPane optionsScrollPane;
    public javax.swing.JLabel optionsTitleLabel;
    public javax.swing.JProgressBar progressBar;
    public javax.swing.JCheckBox pseudoAnonCheck;
	public javax.swing.JMenu pythonControllerMenu;
    public javax.swing.JMenuItem quitMenuItem;
	public javax.swing.JMenuItem reloadPythonMenuItem;
    public javax.swing.JButton reconcileButton;
    public javax.swing.JMenuItem removeDocumentsMenuItem;
    public javax.swing.JPanel rootPanel;
    public javax.swing.JMenuItem settingsMenuItem;
    public javax.swing.JMenuItem showLogsMenuItem;
    public javax.swing.JLabel statusLabel;
    public javax.swing.JPanel statusPanel;
    public javax.swing.JLabel subtitleLabel;
    public javax.swing.JPanel tableButtonsPanel;
    public javax.swing.JPanel tableLeftButtonsPanel;
    public javax.swing.JPanel tableRightButtonsPanel;
    public javax.swing.JScrollPane tableScrollPane;
    public javax.swing.JLabel titleLabel;

}
