package com.obvino.anon2desktop.gui;

import static com.obvino.anon2desktop.gui.SwingDriver.answer;
import static com.obvino.anon2desktop.gui.SwingDriver.click;
import static com.obvino.anon2desktop.gui.SwingDriver.dialog;
import static com.obvino.anon2desktop.gui.SwingDriver.drop;
import static com.obvino.anon2desktop.gui.SwingDriver.later;
import static com.obvino.anon2desktop.gui.SwingDriver.no;
import static com.obvino.anon2desktop.gui.SwingDriver.ok;
import static com.obvino.anon2desktop.gui.SwingDriver.onEdt;
import static com.obvino.anon2desktop.gui.SwingDriver.rightClick;
import static com.obvino.anon2desktop.gui.SwingDriver.waitUntil;
import static com.obvino.anon2desktop.gui.SwingDriver.yes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.obvino.anon2desktop.TestSupport;
import com.obvino.anon2desktop.runtime.Anon2PythonProcessManager;
import com.obvino.anon2desktop.runtime.DesktopPaths;
import com.obvino.anon2desktop.runtime.LocalAnon2RunResult;
import com.obvino.anon2desktop.runtime.LocalAnon2Runner;
import com.obvino.anon2desktop.runtime.ManagedVenvInstaller;
import com.obvino.anon2desktop.util.UserPreferencesManager;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs, through Anon2DesktopFrame and the dialogs it opens, as a user runs them. The
 * frame is built directly (behind the beta gate), with the quit handler the tray launcher gives it.
 */
class Anon2DesktopFrameTest {

    /**
     * The recorder appends each opened path here, one per line, so a test can read back what was
     * opened and in which order.
     */
    private static final Path OPENED = Path.of(System.getenv("HOME"), "opened.txt");
    /**
     * Static so that setUpDesktop, the update test and tearDownDesktop all replace and stop the
     * same process.
     */
    private static Process vendorServer;

    @TempDir
    Path dir;

    /**
     * The quit handler given to each frame increments this, so an application quit shows up as a
     * rising count instead of the JVM exiting.
     */
    private final AtomicInteger quits = new AtomicInteger();
    private final ManagedVenvInstaller installer = new ManagedVenvInstaller();
    private Anon2DesktopFrame frame;

    @BeforeAll
    static void setUpDesktop() throws Exception {
        FlatIntelliJLaf.setup();
        // The Swing file chooser of FlatLaf's SystemFileChooser, which a test can drive.
        System.setProperty("flatlaf.useSystemFileChooser", "false");
        // Started before any frame exists, so the startup download and the update check find the
        // manifest; the version given here is the one the About dialog must show.
        vendorServer = TestSupport.startVendorServer("v1.0.7");
        // The desktop's default application for documents: records what it is asked to open.
        Path applications = Files.createDirectories(Path.of(System.getenv("HOME"), ".local", "share", "applications"));
        // %f hands the single file path to sh -c as $1, and appending rather than overwriting
        // keeps the order of several opens.
        Files.writeString(applications.resolve("anon2-test-recorder.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Recorder\nExec=sh -c 'echo \"$1\" >> \"$HOME/opened.txt\"' sh %f\n");
        StringBuilder defaults = new StringBuilder("[Default Applications]\n");
        // Routes PDF and the three Office Open XML types to the recorder, covering every output
        // type the tests open.
        for (String type : List.of("application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            defaults.append(type).append("=anon2-test-recorder.desktop\n");
        }
        Files.writeString(applications.resolve("mimeapps.list"), defaults);
    }

    @AfterAll
    static void tearDownDesktop() throws Exception {
        TestSupport.stop(vendorServer);
        Anon2PythonProcessManager.getInstance().stop();
    }

    @BeforeEach
    void installRuntimeAndResetChoices() throws IOException {
        // Dropping the saved option set and the pseudonymization choice makes every frame start
        // from its defaults, so uncheck acts on a known state.
        UserPreferencesManager preferences = new UserPreferencesManager();
        preferences.removePreference(UserPreferencesManager.SELECTED_ANON2_OPTIONS);
        preferences.removePreference(UserPreferencesManager.PSEUDO_ANON_SELECTED);
        // Installs only when missing, because some tests remove or break the runtime and the next
        // test needs it back.
        if (!installer.isInstalled()) {
            installer.downloadAndInstall();
        }
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Runs on the event thread and also covers hidden windows and dialogs. The reconciliation
        // results frame is left alone because disposing it opens a confirmation, as the
        // reconciliation test shows.
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (!(window instanceof Anon2ReconciliationResultsFrame)) {
                    window.dispose();
                }
            }
            return null;
        });
    }

    private Anon2DesktopFrame openFrame() throws Exception {
        Anon2DesktopFrame opened = onEdt(() -> {
            // Built and shown on the event thread with the quits counter as quit handler; the
            // field is set only once construction has returned.
            Anon2DesktopFrame created = new Anon2DesktopFrame(null, quits::incrementAndGet);
            created.setVisible(true);
            return created;
        });
        frame = opened;
        return opened;
    }

    private void waitReady() throws Exception {
        // Both conditions must hold: the anonymize button enabled and the status label showing the
        // ready text.
        waitUntil("the local AI to be ready", () -> frame.anonymizeButton.isEnabled() && "Prêt".equals(frame.statusLabel.getText()));
    }

    private String cell(int row, int column) throws Exception {
        // String.valueOf turns a null cell into the text "null" instead of throwing.
        return onEdt(() -> String.valueOf(frame.documentTable.getValueAt(row, column)));
    }

    private void popupItem(int row, String text) throws Exception {
        rightClick(frame.documentTable, row);
        click(frame.documentPopupMenu, text);
    }

    /**
     * Returns the first showing window of the type, or null, so callers can poll it inside
     * waitUntil until the window appears.
     */
    private static <T extends Window> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return type.cast(window);
            }
        }
        return null;
    }

    private static boolean watcherRunning() {
        // The watcher counts as running when binding its fixed port fails because something
        // already holds it; a successful bind is released at once.
        try (ServerSocket free = new ServerSocket(12344)) {
            return false;
        } catch (IOException held) {
            return true;
        }
    }

    @Test
    void trayShowsItsIconAndMenuAndClosingHidesTheWindow() throws Exception {
        // Starts a tray host process so that SystemTray becomes supported on the test display;
        // finally stops it even when an assertion fails.
        Process tray = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            waitUntil("the system tray", SystemTray::isSupported);
            new Anon2TrayLauncher().startAsTray(new String[0]);
            waitUntil("the main window", () -> showing(Anon2DesktopFrame.class) != null);
            frame = showing(Anon2DesktopFrame.class);
            TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
            assertEquals("Anon2 Desktop", icon.getToolTip());
            assertEquals("Show Anon2 Desktop", icon.getPopupMenu().getItem(0).getLabel());
            assertEquals("Quit", icon.getPopupMenu().getItem(1).getLabel());

            // WINDOW_CLOSING mimics the close button. The window must only hide while the single
            // tray icon stays.
            later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            waitUntil("the window to hide", () -> !frame.isVisible());
            assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);

            // AWT PopupMenu items cannot be clicked through Swing, so the Show item's listeners
            // are called directly.
            for (ActionListener listener : icon.getPopupMenu().getItem(0).getActionListeners()) {
                later(() -> listener.actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, "show")));
            }
            waitUntil("the window to show again", () -> frame.isVisible());
            waitReady();
            // Removing the icon keeps it out of later calls to getTrayIcons.
            SystemTray.getSystemTray().remove(icon);
        } finally {
            TestSupport.stop(tray);
        }
    }


    @Test
    void firstStartOffersTheDownloadThenTheNextStartNeedsNoPrompt() throws Exception {
        // Stopping the watcher and resetting storage makes the first frame start with nothing
        // installed, so it must offer the download and then report the install.
        Anon2PythonProcessManager.getInstance().stop();
        installer.resetManagedRuntimeStorage();

        openFrame();
        answer("Anon2 va maintenant télécharger les composants et modèles nécessaires.", "Télécharger");
        answer("Composants Anon2 installés.", ok());
        waitReady();
        // The input and reconcile folders must exist and the watcher must hold its port once the
        // first start is complete.
        assertTrue(Files.isDirectory(DesktopPaths.inputDir()) && Files.isDirectory(DesktopPaths.reconcileDir()));
        assertTrue(watcherRunning());
        onEdt(() -> {
            frame.dispose();
            return null;
        });

        // On the second start the runtime is already installed, so the frame must reach ready with
        // a passing runtime diagnostic and no dialog showing.
        openFrame();
        waitReady();
        assertTrue(onEdt(() -> frame.logArea.getText()).contains("OK    Diagnostic runtime  Conforme"));
        assertFalse(onEdt(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    void brokenRuntimeAtStartupIsReinstalledOnRequest() throws Exception {
        // Deleting one file from the installed python directory leaves the runtime broken, so
        // startup must offer a reinstall, then the download, then the installed notice.
        Files.delete(DesktopPaths.managedRuntimeInstallDir().resolve("python").resolve("vcomp140.dll"));

        openFrame();
        answer("Les composants Anon2 doivent être réinstallés.", "Réinstaller les composants Anon2");
        answer("Anon2 va maintenant télécharger les composants et modèles nécessaires.", "Télécharger");
        answer("Composants Anon2 installés.", ok());
        waitReady();
        assertTrue(installer.isInstalled());
    }

    @Test
    void addingFollowsTheRulesAndRowsCanBeRemovedOrCleared() throws Exception {
        openFrame();
        File docx = TestSupport.writeDocx(dir.resolve("contrat.docx"), "Texte").toFile();
        File text = Files.writeString(dir.resolve("notes.txt"), "Texte").toFile();
        File anonymized = TestSupport.writeDocx(dir.resolve("contrat_anon.docx"), "Texte").toFile();
        File pdf = Files.writeString(dir.resolve("acte.pdf"), "%PDF-1.4").toFile();

        // Of the three files dropped, the DOCX is added, the text file is ignored and the _anon
        // copy is skipped as already anonymized, as the logged counts show.
        assertTrue(drop(frame.dropPanel, docx, text, anonymized));
        assertTrue(onEdt(() -> frame.logArea.getText()).contains(
                "Ajout fichiers: 1 ajoute(s), 0 remplace(s), 1 ignore(s), 1 deja anonymise(s) ignore(s), 0 doublon(s)"));
        // Drops onto the table are accepted too. The PDF is added, and the DOCX, whose visible
        // name is already listed, replaces its waiting row, so the count stays at two.
        drop(frame.documentTable, pdf, docx);
        assertEquals(2, frame.documentTable.getRowCount());
        assertEquals("contrat.docx", cell(0, 0));
        assertEquals("En attente", cell(0, 1));

        // Removing row 0 moves the PDF up to row 0.
        popupItem(0, "Retirer");
        waitUntil("the row to go", () -> frame.documentTable.getRowCount() == 1);
        assertEquals("acte.pdf", cell(0, 0));

        click(frame, "Vider");
        // The list empties only after the confirmation is answered yes.
        answer("Vider la liste des documents ?", yes());
        waitUntil("the list to be empty", () -> frame.documentTable.getRowCount() == 0);
    }

    /**
     * Builds one document of each supported type, each holding text the local AI should detect, in
     * the row order the anonymize test checks.
     */
    private List<File> fourDocuments() throws Exception {
        Path docx = TestSupport.writeDocx(dir.resolve("contrat.docx"), "Monsieur Jean Dupont, le 12/03/2024, jean.dupont@example.fr");
        Path xlsx = dir.resolve("clients.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            workbook.createSheet("Clients").createRow(0).createCell(0).setCellValue("Madame Claire Martin");
            workbook.write(out);
        }
        Path pptx = dir.resolve("presentation.pptx");
        try (XMLSlideShow slides = new XMLSlideShow(); OutputStream out = Files.newOutputStream(pptx)) {
            slides.createSlide().createTextBox().setText("Contact: 06 12 34 56 78");
            slides.write(out);
        }
        Path pdf = TestSupport.writePdf(dir.resolve("acte.pdf"), "Le vendeur est Monsieur Paul Leroy.");
        return List.of(docx.toFile(), xlsx.toFile(), pptx.toFile(), pdf.toFile());
    }

    private void uncheck(String optionText) throws Exception {
        // The box is looked up and read on the event thread and clicked only when selected, so the
        // option ends up off whatever its starting state.
        JCheckBox box = (JCheckBox) onEdt(() -> SwingDriver.button(frame, optionText));
        if (onEdt(box::isSelected)) {
            onEdt(() -> {
                box.doClick();
                return null;
            });
        }
    }

    private void anonymizeAndWait(int rows) throws Exception {
        waitReady();
        click(frame, "Anonymiser !");
        // A run counts as over only when none of the first rows is waiting or processing and the
        // cancel button is hidden again, which covers the end of the whole run.
        waitUntil("every row to end", () -> {
            for (int row = 0; row < rows; row++) {
                String state = String.valueOf(frame.documentTable.getValueAt(row, 1));
                if (state.equals("En attente") || state.equals("Traitement")) {
                    return false;
                }
            }
            return !frame.cancelButton.isVisible();
        });
    }

    @Test
    void anonymizeEndsEachTypeDoneAndOpensTheSourceAndTheTechnicalOutput() throws Exception {
        openFrame();
        drop(frame.dropPanel, fourDocuments().toArray(new File[0]));
        uncheck("DAT - Date");
        uncheck("URL - URL / lien web");

        anonymizeAndWait(4);

        List<String> delivered = List.of("contrat_anon.docx", "clients_anon.xlsx", "presentation_anon.pptx", "acte_anon.pdf");
        for (int row = 0; row < 4; row++) {
            // Column 2 is passed as the assertion message, so a failure shows that row's text.
            // Column 3 must hold the source name with _anon before its extension.
            assertEquals("Terminé", cell(row, 1), cell(row, 2));
            assertEquals(delivered.get(row), cell(row, 3));
            // Each job leaves a delivered copy in the anonymized folder, and a technical copy with
            // its .properties file in the output folder.
            assertTrue(Files.isRegularFile(DesktopPaths.anonymizedDir().resolve(delivered.get(row))));
            assertTrue(Files.isRegularFile(DesktopPaths.outputDir().resolve(delivered.get(row) + ".properties")));
        }
        String docxText = TestSupport.docxText(DesktopPaths.outputDir().resolve("contrat_anon.docx"));
        // DAT is unchecked, so the date stays.
        assertTrue(docxText.contains("Monsieur <PER_A>, le 12/03/2024, <EML_B>"), docxText);

        // The record file is deleted first so that its two lines come only from these opens: row
        // 0's plain source, then row 3's technical output.
        Files.deleteIfExists(OPENED);
        popupItem(0, "Ouvrir le fichier en clair");
        waitUntil("the source to open", () -> Files.exists(OPENED));
        popupItem(3, "Ouvrir anonymisé technique");
        // Waiting for two lines, rather than for the file to exist, lets the second open arrive
        // before the order is checked.
        waitUntil("the output to open", () -> lines(OPENED).size() == 2);
        assertEquals(List.of(dir.resolve("contrat.docx").toString(), DesktopPaths.outputDir().resolve("acte_anon.pdf").toString()),
                lines(OPENED));
    }

    /**
     * Returns an empty list while the file is missing or unreadable, so it can be polled without
     * throwing.
     */
    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of();
        }
    }

    @Test
    void withoutReversiblePseudonymizationNoPropertiesAndWithoutOptionsNothingRuns() throws Exception {
        openFrame();
        File docx = TestSupport.writeDocx(dir.resolve("lettre.docx"), "Madame Claire Martin").toFile();
        drop(frame.dropPanel, docx);
        // With reversible pseudonymization off, names are still replaced but no .properties file
        // is written.
        uncheck("Pseudo-anonymisation réversible");

        anonymizeAndWait(1);

        assertEquals("Terminé", cell(0, 1));
        assertTrue(TestSupport.docxText(DesktopPaths.outputDir().resolve("lettre_anon.docx")).contains("Madame <PER_A>"));
        assertFalse(Files.exists(DesktopPaths.outputDir().resolve("lettre_anon.docx.properties")));

        // Dropping the same file again replaces the finished row with a waiting one. A run with
        // every option unchecked must then be refused before it starts, leaving that row waiting.
        drop(frame.dropPanel, docx);
        assertEquals("En attente", cell(0, 1));
        for (String option : List.of("ADR - Adresse", "DAT - Date", "EML - Email", "IBA - IBAN", "IDN - Identifiant",
                "JOB - Intitule de poste", "LOC - Lieu", "ORG - Organisation", "PER - Personne", "PII - Donnee personnelle",
                "PRO - Profession", "TEL - Telephone", "URL - URL / lien web")) {
            uncheck(option);
        }
        click(frame, "Anonymiser !");
        answer("Selectionnez au moins une option Anon2.", ok());
        assertEquals("En attente", cell(0, 1));
    }

    @Test
    void cancellingAWaitingJobAndTheRunEndsBothCancelledAndANewRunWorks() throws Exception {
        openFrame();
        File first = TestSupport.writeDocx(dir.resolve("premier.docx"), "Monsieur Jean Dupont").toFile();
        File second = TestSupport.writeDocx(dir.resolve("second.docx"), "Madame Claire Martin").toFile();
        drop(frame.dropPanel, first, second);
        waitReady();
        // A stopped watcher leaves the first request pending, so the run is still going.
        Anon2PythonProcessManager.getInstance().stop();
        click(frame, "Anonymiser !");
        // The run is caught while its first request file sits unread in the deposit folder, so the
        // second job is still waiting.
        waitUntil("the first request to wait for Python", () -> !requests(DesktopPaths.pythonDepositDir()).isEmpty());

        // Cancelling from the row menu marks only the waiting job; the Annuler button then cancels
        // the running one, and its staged copy must be gone from the input folder.
        popupItem(1, "Annuler ce job");
        waitUntil("the waiting row to be cancelled", () -> "Annulé".equals(frame.documentTable.getValueAt(1, 1)));
        click(frame, "Annuler");
        waitUntil("the running row to be cancelled", () -> "Annulé".equals(frame.documentTable.getValueAt(0, 1)));
        assertFalse(Files.exists(DesktopPaths.inputDir().resolve("premier.docx")));

        // The rows cancelled above must then finish in a new run, so cancelling leaves nothing
        // behind that blocks the next run.
        anonymizeAndWait(2);
        assertEquals("Terminé", cell(0, 1));
        assertEquals("Terminé", cell(1, 1));
    }

    /**
     * Lists pending request names ending in .json.txt and gives an empty list on an unreadable
     * folder, so it can be polled.
     */
    private static List<String> requests(Path depositDir) {
        try (var files = Files.list(depositDir)) {
            return files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json.txt")).toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    @Test
    void reconciliationRestoresTwoDocumentsAndZipsTheThreeFiles() throws Exception {
        // The inputs come straight from LocalAnon2Runner without the window: two DOCX, PER
        // detection only, reversible output on, and a cancel check that always answers false.
        List<LocalAnon2RunResult> results = new LocalAnon2Runner().anonymizeBatch(List.of(
                TestSupport.writeDocx(dir.resolve("bail.docx"), "Le bailleur Monsieur Jean Dupont"),
                TestSupport.writeDocx(dir.resolve("avenant.docx"), "Le preneur Madame Claire Martin")),
                List.of("PER"), true, () -> false);
        File[] anonymized = results.stream().map(result -> result.getTechnicalOutputFile().toFile()).toArray(File[]::new);
        // Each properties file sits beside its technical output, named with .properties appended.
        File[] properties = results.stream().map(result -> new File(result.getTechnicalOutputFile() + ".properties")).toArray(File[]::new);
        openFrame();
        waitReady();
        click(frame, "Réconciliation");
        Anon2ReconciliationDialog reconciliation = (Anon2ReconciliationDialog) dialog("Déposez les documents anonymisés");

        // Two documents against one properties file must be refused as a count mismatch. The
        // second properties file is then dropped on the table instead of the panel, and the run
        // goes ahead.
        drop(reconciliation.anonPanel, anonymized);
        drop(reconciliation.propertiesPanel, properties[0]);
        click(reconciliation, "Go!");
        answer("Le nombre de documents anonymisés et de fichiers properties doit être identique.", ok());
        drop(reconciliation.propertiesTable, properties[1]);
        click(reconciliation, "Go!");

        waitUntil("the results window", () -> showing(Anon2ReconciliationResultsFrame.class) != null);
        Anon2ReconciliationResultsFrame resultsWindow = showing(Anon2ReconciliationResultsFrame.class);
        // A row is restored once column 3 starts with the done text; column 2 then holds the
        // restored file's Path.
        waitUntil("both rows to finish", () -> String.valueOf(resultsWindow.resultsTable.getValueAt(0, 3)).startsWith("Terminé en")
                && String.valueOf(resultsWindow.resultsTable.getValueAt(1, 3)).startsWith("Terminé en"));
        Path restored = (Path) onEdt(() -> resultsWindow.resultsTable.getValueAt(0, 2));
        assertEquals(DesktopPaths.reconcileDir(), restored.getParent());
        assertTrue(restored.getFileName().toString().startsWith("bail_anon_reconcile"), restored.toString());
        assertTrue(TestSupport.docxText(restored).contains("Le bailleur Monsieur Jean Dupont"));
        assertTrue(TestSupport.docxText((Path) onEdt(() -> resultsWindow.resultsTable.getValueAt(1, 2)))
                .contains("Le preneur Madame Claire Martin"));

        // The ZIP name is the restored name with .docx replaced by _anon2.zip. Any earlier ZIP is
        // deleted so the size check sees only this save.
        String zipName = restored.getFileName().toString().replace(".docx", "_anon2.zip");
        Files.deleteIfExists(restored.resolveSibling(zipName));
        rightClick(resultsWindow.resultsTable, 0);
        click(resultsWindow.resultsPopupMenu, "Télécharger les 3 fichiers en ZIP...");
        // The save dialog is found by its proposed file name and confirmed with the
        // look-and-feel's own save button text.
        JDialog chooser = dialog(zipName);
        click(chooser, UIManager.getString("FileChooser.saveButtonText"));
        answer(zipName, ok());
        try (ZipFile zip = new ZipFile(restored.resolveSibling(zipName).toFile())) {
            assertEquals(3, zip.size());
        }
        // Disposing the results window asks for confirmation, which is answered yes.
        later(resultsWindow::dispose);
        answer("Fermer cette fenêtre ?", yes());
    }


    /**
     * Every name but the last opens a nested JMenu, starting from the menu bar, and the last name
     * is clicked inside the innermost menu.
     */
    private void menu(String... path) throws Exception {
        java.awt.Container container = frame.menuBar;
        for (int index = 0; index < path.length - 1; index++) {
            container = (javax.swing.JMenu) SwingDriver.button(container, path[index]);
        }
        click(container, path[path.length - 1]);
    }

    @Test
    void anotherWorkspaceGetsItsTreeAndTheWatcherFollows() throws Exception {
        // Kept so the log line reporting the move can be matched exactly.
        Path previous = DesktopPaths.workspaceDir();
        Path workspace = dir.resolve("autre-espace");
        openFrame();
        waitReady();
        try {
            menu("Options", "Paramètres");
            Anon2SettingsDialog settings = (Anon2SettingsDialog) dialog("Choisissez la racine des documents et journaux Anon2.");
            onEdt(() -> {
                settings.jTextFieldDirStorage.setText(workspace.toString());
                return null;
            });
            click(settings, "OK");
            // Waits for the move to be logged and then for ready again, because the watcher
            // restarts on the new deposit folder.
            waitUntil("the workspace change", () -> frame.logArea.getText().contains("Workspace modifie: " + previous + " -> " + workspace));
            waitReady();
            assertTrue(Files.isDirectory(workspace.resolve("anon2-in")) && Files.isDirectory(workspace.resolve("reconcile")));
            // The ready marker in the new deposit folder shows the watcher now follows the new
            // workspace.
            assertTrue(Files.exists(workspace.resolve("anon2-python-deposit").resolve("__anon2_python_ready__.json")));
        } finally {
            // Runs even when an assertion fails, so the saved workspace choice never leaks into
            // later tests.
            new UserPreferencesManager().removePreference(UserPreferencesManager.WORKSPACE_DIRECTORY);
            Anon2PythonProcessManager.getInstance().reload(workspace.resolve("anon2-python-deposit"));
        }
    }

    @Test
    void logsWindowShowsBothLogsAndClearsOne() throws Exception {
        openFrame();
        waitReady();
        menu("Options", "Afficher les Logs");
        waitUntil("the logs window", () -> showing(Anon2LogsFrame.class) != null);
        Anon2LogsFrame logs = showing(Anon2LogsFrame.class);
        // Both logs must show startup content before one of them is cleared.
        assertTrue(onEdt(() -> logs.javaLogArea.getText()).contains("Workspace cree/verifie"));
        assertTrue(onEdt(() -> logs.pythonLogArea.getText()).contains("anon2_python_job"));

        click(logs, "Effacer le log Python");
        answer("Effacer le journal Python ?", yes());
        waitUntil("the Python log to be empty", () -> logs.pythonLogArea.getText().startsWith("Python log vide"));
        // Clearing must empty the log file on disk, not only the text area.
        assertEquals(0L, Files.size(DesktopPaths.logFile()));
    }


    @Test
    void pythonControllerReloadsClearsTheCacheAndClosesWithTheApplication() throws Exception {
        openFrame();
        waitReady();
        menu("Options", "Contrôleur Python", "Recharger le contrôleur Python");
        waitUntil("the reload", () -> frame.logArea.getText().contains("Contrôleur Python rechargé."));
        waitReady();

        Path cache = DesktopPaths.workDir().resolve("gliner-cache.json");
        // A dummy cache file is written so the clear can be seen to delete it; the watcher must be
        // running again after the controller restarts.
        Files.writeString(cache, "{}");
        menu("Options", "Contrôleur Python", "Vider le cache de l'IA locale");
        answer("Vider le cache de l'IA locale et redémarrer le contrôleur Python ?", yes());
        answer("Cache de l'IA locale vidé. Le contrôleur Python est prêt.", ok());
        assertFalse(Files.exists(cache));
        assertTrue(watcherRunning());

        menu("Options", "Contrôleur Python", "Fermer le contrôleur Python et quitter l'application");
        // Closing the controller this way quits exactly once and frees the watcher port.
        waitUntil("the application to quit", () -> quits.get() == 1);
        assertFalse(watcherRunning());
    }

    @Test
    void reinstallRemovesTheRuntimeQuitsAndTheNextStartOffersTheInstall() throws Exception {
        openFrame();
        waitReady();
        menu("Options", "Réinstaller les composants Anon2...");
        // After the removal the application quits and the whole runtime storage folder is gone. A
        // new frame then offers the download, and declining it quits a second time.
        answer("Cette action va supprimer les composants techniques téléchargés", yes());
        answer("Les composants Anon2 ont été supprimés.", ok());
        waitUntil("the application to quit", () -> quits.get() == 1);
        assertFalse(Files.exists(DesktopPaths.runtimeStorageDir()));

        onEdt(() -> {
            frame.dispose();
            return null;
        });
        openFrame();
        answer("Anon2 va maintenant télécharger les composants et modèles nécessaires.", "Quitter");
        waitUntil("the refused install to quit", () -> quits.get() == 2);
    }

    @Test
    void helpGuideAndAboutWithSystemInfoCopiedAll() throws Exception {
        openFrame();
        menu("Aide", "Guide utilisateur Anon2 Desktop");
        JDialog help = dialog("Workflow local, pseudo-anonymisation");
        String guide = onEdt(() -> {
            javax.swing.text.Document document = ((Anon2HelpDialog) help).helpEditorPane.getDocument();
            return document.getText(0, document.getLength());
        });
        assertTrue(guide.contains("Réconciliation") && !guide.contains("Aide introuvable"), guide);
        click(help, "Fermer");

        menu("A Propos", "A Propos d'Anon2 Desktop");
        JDialog about = dialog("Version v1.0.7");
        click(about, "Infos système");
        JDialog properties = dialog("Propriétés système Java");
        click(properties, "Tout copier");
        waitUntil("the copy", () -> {
            // Any failure reading the clipboard counts as not yet copied. The expected line is the
            // property name, a tab, and its value.
            try {
                return String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor))
                        .contains("java.version\t" + System.getProperty("java.version"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void updateCheckOffersANewerVersionAndConfirmsTheCurrentOne() throws Exception {
        openFrame();
        TestSupport.stop(vendorServer);
        vendorServer = TestSupport.startVendorServer("v1.0.8");
        menu("A Propos", "Vérifier les mises à jour");
        answer("Une nouvelle version est disponible: v1.0.8.", no());

        TestSupport.stop(vendorServer);
        vendorServer = TestSupport.startVendorServer("v1.0.7");
        menu("A Propos", "Vérifier les mises à jour");
        answer("Vous disposez de la dernière version: v1.0.7", ok());
    }

    @Test
    void quitDuringARunAsksThenStopsTheWatcher() throws Exception {
        openFrame();
        drop(frame.dropPanel, fourDocuments().toArray(new File[0]));
        waitReady();
        // Both clicks run in one event-thread task, so the quit arrives while the run that has
        // just started is still going and must ask for confirmation.
        later(() -> {
            frame.anonymizeButton.doClick();
            frame.quitMenuItem.doClick();
        });
        answer("Un traitement est en cours. Quitter definitivement Anon2 Desktop ?", yes());
        waitUntil("the application to quit", () -> quits.get() == 1);
        assertFalse(watcherRunning());
        // Quitting mid-run must free the watcher port and leave no staged file in the input
        // folder.
        try (var staged = Files.list(DesktopPaths.inputDir())) {
            assertEquals(List.of(), staged.toList());
        }
    }

    @Test
    void quitWithoutARunKeepsTheWatcherReady() throws Exception {
        openFrame();
        waitReady();
        menu("Fichier", "Quitter");
        waitUntil("the application to quit", () -> quits.get() == 1);
        // Unlike the mid-run quit, a quit with no run leaves the watcher ready.
        assertTrue(Anon2PythonProcessManager.getInstance().isReadyWithoutStarting());
    }
}
