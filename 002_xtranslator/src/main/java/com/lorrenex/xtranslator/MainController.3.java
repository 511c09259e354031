package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.db.DatabaseManager;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.ediparser.EDIParser;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import com.lorrenex.xtranslator.model.ValidationErrorItem;
import com.lorrenex.xtranslator.translation.CsvInputService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the main window. Batch translation runs on a daemon worker thread, and results
 * and UI changes are passed back with Platform.runLater.
 */
@Slf4j
public class MainController {

    // ---- FXML Injects ----
    @FXML private ComboBox<String> mappingsCombo;
    @FXML private Button browseButton;
    @FXML private Label errorCountLabel;

    @FXML private ProgressBar      progressBar;
    @FXML private TreeTableView<SegmentTreeItem> segmentTree;

    @FXML private TableView<TranslationHistoryItem> translationHistoryTable;

    // ---- Internal State ----
    private final ObservableList<ValidationErrorItem> allErrors    = FXCollections.observableArrayList();
    private final ObservableList<MappedOutputItem>    outputItems  = FXCollections.observableArrayList();

    // Translation history context-menu item (kept for enable/disable updates)
    private MenuItem histWarningsItem;

    // Translation history – in-memory list (most recent first)
    private final ObservableList<TranslationHistoryItem> historyItems = FXCollections.observableArrayList();

    private String currentMappingName = null;   // name of the currently loaded/active mapping
    private File   lastFile            = null;
    /**
     * Kept as an empty string rather than null, and reset to "" when a mapping is deleted.
     */
    private String sourceMappingFile   = "";

    // =========================================================================
    // History context-menu event handlers
    // =========================================================================

    /**
     * Enables or disables the warnings history menu item based on
     * whether a history row is currently selected.
     */
    private void updateHistoryButtons() {
        // histWarningsItem must be assigned before this runs.
        boolean hasSelection = translationHistoryTable.getSelectionModel().getSelectedItem() != null;
        histWarningsItem.setDisable(!hasSelection);
    }

    // =========================================================================
    // File selection
    // =========================================================================

    @FXML
    private void onBrowse() {
        FileChooser fc = new FileChooser();
        fc.setTitle("Select EDI File");
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("EDI Files", "*.edi", "*.txt", "*.x12", "*.dat"),
            new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        // Null means the dialog was cancelled.
        File f = fc.showOpenDialog(browseButton.getScene().getWindow());
        if (f != null) {
            // Remembered so onRetranslate can run the same file again.
            lastFile = f;
            runTask(f, false);
        }
    }

    // =========================================================================
    // Translate Button
    // =========================================================================

    @FXML
    private void onTranslate() {

        OptionsConfig options = new OptionsConfig();
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        // ── Guard 1: Input / output directories must be configured ──
        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing directories");
            alert.setHeaderText(null);
            alert.setContentText("Missing input or output directory. Please configure them in Options.");
            alert.showAndWait();
            onShowOptions();
            // Re-read directories after Options dialog is closed
            options = new OptionsConfig();
            inputDir  = options.getInputDirectory().trim();
            outputDir = options.getOutputDirectory().trim();
            // If either directory is still empty after the Options dialog, return without further
            // notice.
            if (inputDir.isEmpty() || outputDir.isEmpty()) return;
        }

        // ── Guard 2: At least one routing rule must be defined ──
        List<MappingRule> rules = MappingService.getInstance().loadRules();
        if (rules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Missing Rules");
            alert.setHeaderText(null);
            alert.setContentText("Missing Rules, please setup Mappings then Rules to run translations");
            alert.showAndWait();
            return;
        }

        // ── Guard 3: Input directory must exist ──
        File inDir = new File(inputDir);
        if (!inDir.isDirectory()) {
            setStatus("Input directory does not exist: " + inputDir, true);
            return;
        }

        // ── Guard 4: Output directory must exist ──
        File outDir = new File(outputDir);
        if (!outDir.isDirectory()) {
            setStatus("Output directory does not exist: " + outputDir, true);
            return;
        }

        // ── Guard 5: Collect all EDI and CSV files from the input directory ──
        File[] candidates = inDir.listFiles(f ->
            f.isFile() && f.getName().matches("(?i).*\\.(edi|txt|x12|dat|csv)$"));

        List<File> files = new ArrayList<>();
        // listFiles returns null when the directory cannot be read, which then leads to the
        // empty-list warning below.
        if (candidates != null) {
            for (File c : candidates) files.add(c);
        }
        // Sorted by name so files run in a repeatable order. compareTo is case-sensitive, so B.edi
        // comes before a.edi.
        files.sort((a, b) -> a.getName().compareTo(b.getName()));

        if (files.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("No EDI Files");
            alert.setHeaderText(null);
            alert.setContentText("No EDI files (*.edi, *.txt, *.x12, *.dat) found in:\n" +
                                  inDir.getAbsolutePath());
            alert.showAndWait();
            return;
        }

        runBatchTranslation(files, outDir);
    }

    /**
     * Runs a batch translation: CSV files are translated to EDI using an Input-mode
     * mapping; for every other file the matching rule is found, the target mapping
     * applied, and a CSV exported into {@code outputDir}.  Records every successful
     * translation in the in-memory {@link #historyItems} list.
     */
    private void runBatchTranslation(List<File> inputFiles, File outputDir) {

        // -1 puts the bar into indeterminate mode until the batch ends.
        progressBar.setProgress(-1);
        browseButton.setDisable(true);

        // Read translation options once before the background task starts
        OptionsConfig deleteOptions = new OptionsConfig();
        int     warningLimit    = deleteOptions.getCsvRepeatWarningLimit();
        boolean deleteInput     = deleteOptions.isDeleteInputFilesOnDone();
        // Timestamp suffix inserted between the base name and the extension.
        String  timestampSuffix = deleteOptions.isAppendOutputTimestamp() ? deleteOptions.outputTimestampSuffix() : "";

        setStatus("Starting batch translation of " + inputFiles.size() + " file(s)\u2026", false);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                int     total     = inputFiles.size();
                int     succeeded = 0;
                // One-element arrays are effectively final holders. limitHit must be one, because
                // the result lambda on the FX thread reads it while the loop still sets it.
                int[]   failed    = {0};
                List<String> errors = new ArrayList<>();
                // Evaluated once per batch. It is passed to writeCsvWithItems and decides whether
                // the limit warning is shown at the end.
                boolean applyLimit = !LicenseService.getInstance().isProLicense();
                boolean[] limitHit = {false};

                for (int i = 0; i < total; i++) {
                    File file = inputFiles.get(i);
                    int current = i + 1;
                    setStatus("Translating " + current + "/" + total + ": " + file.getName() + "\u2026", false);

                    try {
                        // ── CSV input: CSV → EDI translation ──
                        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".csv")) {
                            MappingEntry inputEntry = resolveInputMappingForCsv(file);
                            if (inputEntry == null) {
                                String msg = file.getName() + ": no Input-mode mapping matched this CSV file, skipping.";
                                errors.add(msg);
                                log.warn("Batch translation \u2014 {}", msg);
                                failed[0]++;
                            } else {
                                // Strips only the last extension: a.b.edi gives a.b, and a name
                                // without a dot is kept whole.
                                String baseName = file.getName().replaceAll("\\.[^.]+$", "");
                                // The output name depends only on the base name. With no timestamp
                                // suffix, two inputs that differ only in extension write the same
                                // file.
                                File   ediFile  = new File(outputDir, baseName + timestampSuffix + ".edi");
                                int    rowCount = CsvInputService.writeEdiFromCsv(file, ediFile, inputEntry);
                                final int   rc   = rowCount;
                                final String ediPath = ediFile.getAbsolutePath();
                                final String inPath  = file.getAbsolutePath();
                                final String mapName = inputEntry.getName();
                                // Queued onto the FX application thread rather than changed from
                                // this worker thread. Index 0 keeps the newest translation first.
                                // The values are copied into finals above because the lambda can
                                // only capture effectively final locals.
                                Platform.runLater(() -> historyItems.add(0,
                                        new TranslationHistoryItem(inPath, ediPath, mapName, rc, "")));
                                log.info("Batch translated CSV {} \u2192 {} using mapping \"{}\"",
                                        file.getName(), ediFile.getName(), inputEntry.getName());
                                succeeded++;
                                // The input is deleted only after a successful write. A failed
                                // delete is logged and does not turn the file into a failure.
                                if (deleteInput) {
                                    try { Files.delete(file.toPath()); }
                                    catch (IOException exDelete) {
                                        log.warn("Failed to delete input file {}: {}", file.getAbsolutePath(), exDelete.getMessage());
                                    }
                                }
                            }
                            // CSV files are fully handled above, and the EDI parsing below does
                            // not apply to them.
                            continue;
                        }

                        // ── Parse EDI file to raw segments ──
                        List<String> rawSegments = new ArrayList<>();
                        // These are defaults. They are replaced by the parser's detected
                        // separators once the file is read without error, so the loader gets the
                        // file's actual delimiters.
                        char elemSep    = '*';
                        char subElemSep = ':';
                        // try-with-resources closes the parser even when the stored error is
                        // rethrown.
                        try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                            for (List<String> elements : parser.segments()) {
                                if (elements.isEmpty()) continue;
                                StringBuilder sb = new StringBuilder(elements.get(0));
                                for (int ei = 1; ei < elements.size(); ei++) {
                                    // Elements are rejoined with the file's own element separator
                                    // so the loader can split them the same way. For example, [ST,
                                    // 850, 0001] with '*' gives ST*850*0001.
                                    sb.append((char) parser.elemSep).append(elements.get(ei));
                                }
                                rawSegments.add(sb.toString());
                            }
                            // The parser keeps an error rather than throwing while segments are
                            // iterated. Rethrowing here sends the file to the per-file catch,
                            // counts it as failed, and stops the detected separators below from
                            // being copied.
                            if (parser.getErr() != null) throw parser.getErr();
                            elemSep    = (char) parser.elemSep;
                            subElemSep = (char) parser.subElemSep;
                        }

                        // ── Parse segments → TreeItem ──
                        EdiStructureLoader loader = new EdiStructureLoader();
                        TreeItem<SegmentTreeItem> tree = loader.buildTree(rawSegments, elemSep, subElemSep);

                        // ── Find all matching rules ──
                        List<MappingRule> matchingRules = MappingService.getInstance()
                            .findMatchingRules(file.getName(), true,
                                    loader.getLastTsRelease(), loader.getLastTsNum(),
                                    loader.getLastSenderId(), loader.getLastReceiverId());

                        if (matchingRules.isEmpty()) {
                            String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                    + " tx=" + loader.getLastTsNum()
                                    + " sender=" + loader.getLastSenderId()
                                    + " receiver=" + loader.getLastReceiverId() + ")";
                            errors.add(msg);
                            log.warn("Batch translation \u2014 {}", msg);
                            failed[0]++;
                        } else {
                            // If multiple matching rules map to different mappings, skip (cannot choose safely)
                            boolean hasConflict = false;
                            // Several matching rules are accepted only when all name the same
                            // mapping: two rules both naming M1 pass, while M1 plus M2 skips the
                            // file. A null mapping name ahead of any named rule is passed over; a
                            // null after one counts as a conflict.
                            if (matchingRules.size() > 1) {
                                String firstTarget = null;
                                for (MappingRule r : matchingRules) {
                                    if (firstTarget == null) {
                                        firstTarget = r.getMappingName();
                                    } else if (!firstTarget.equals(r.getMappingName())) {
                                        hasConflict = true;
                                        break;
                                    }
                                }
                            }

                            // Conflicting files are counted as failed but, unlike the other skips,
                            // are not logged.
                            if (hasConflict) {
                                String msg = file.getName() + ": skipped due to conflicting rules.";
                                errors.add(msg);
                                failed[0]++;
                            } else {
                                // ── Resolve the mapping name of the matching rule ──
                                String matchedName = MappingService.getInstance()
                                    .findMatchingMappingName(file.getName(), true,
                                            loader.getLastTsRelease(), loader.getLastTsNum(),
                                            loader.getLastSenderId(), loader.getLastReceiverId());

                                if (matchedName == null || matchedName.isBlank()) {
                                    String msg = file.getName() + ": no rule matched (release=" + loader.getLastTsRelease()
                                            + " tx=" + loader.getLastTsNum()
                                            + " sender=" + loader.getLastSenderId()
                                            + " receiver=" + loader.getLastReceiverId() + ")";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                    continue;
                                }

                                // ── Load the matched mapping ──
                                MappingEntry entry = null;
                                // Exact, case-sensitive name match; the first entry with that name
                                // wins.
                                for (MappingEntry e : MappingService.getInstance().loadAll()) {
                                    if (matchedName.equals(e.getName())) { entry = e; break; }
                                }
                                if (entry == null) {
                                    String msg = file.getName() + ": matched mapping \"" + matchedName + "\" not found";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                    continue;
                                }

                                // ── Apply field-level output-mode mapping and export CSV ──
                                List<MappedOutputItem> items = entry.getOutputItems();
                                // A mapping with no output fields counts as a failed file, and
                                // this is checked before the mode check.
                                if (items == null || items.isEmpty()) {
                                    String msg = file.getName() + ": mapping \"" + matchedName + "\" has no output fields, skipping CSV export";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                } else if (!entry.isViewMode()) {
                                    // Guard: only Output-Mode mappings can be exported to CSV
                                    String msg = file.getName() + ": mapping \"" + matchedName + "\" is not set to Output mode, skipping CSV export";
                                    errors.add(msg);
                                    log.warn("Batch translation \u2014 {}", msg);
                                    failed[0]++;
                                } else {
                                    List<CsvLine> exportLines = resolveCsvLines(entry);
                                    String baseName = file.getName().replaceAll("\\.[^.]+$", "");
                                    // Same naming rule as the CSV branch, with a .csv extension
                                    // instead of .edi.
                                    File   csvFile  = new File(outputDir, baseName + timestampSuffix + ".csv");

                                    // Warnings raised while writing are gathered here and stored
                                    // with the history row.
                                    List<String> warnings = collectWarnings(warningLimit);
                                    int rowCount = writeCsvWithItems(csvFile, tree, exportLines,
                                        rawSegments, elemSep, subElemSep, applyLimit, warnings::add);

                                    final String csvPath   = csvFile.getAbsolutePath();
                                    final String inputPath = file.getAbsolutePath();
                                    final String name      = matchedName;
                                    Platform.runLater(() -> historyItems.add(0,
                                        new TranslationHistoryItem(inputPath, csvPath, name, rowCount,
                                                formatWarnings(warnings))));
                                    // Set only when exactly 500 rows came out and the file held
                                    // more than 500 segments. A 600-segment file cut at 500 rows
                                    // sets it; a 500-segment file writing 500 rows does not.
                                    if (rowCount == 500 && rawSegments.size() > 500) limitHit[0] = true;
                                    log.info("Batch translated {} \u2192 {} using mapping \"{}\"",
                                        file.getName(), csvFile.getName(), matchedName);
                                    succeeded++;
                                    if (deleteInput) {
                                        try { Files.delete(file.toPath()); }
                                        catch (IOException exDelete) {
                                            log.warn("Failed to delete input file {}: {}", file.getAbsolutePath(), exDelete.getMessage());
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                        String msg = file.getName() + ": " + ex.getMessage();
                        errors.add(msg);
                        log.error("Batch translation failed for {}", file.getName(), ex);
                        failed[0]++;
                    }
                }

                // Copied into finals for the FX-thread lambda; errList is a separate copy of the
                // error list.
                final int    ok         = succeeded;
                final int    nok        = failed[0];
                final List<String> errList = new ArrayList<>(errors);
                Platform.runLater(() -> {
                    progressBar.setProgress(0);
                    browseButton.setDisable(false);
                    if (nok == 0) {
                        setStatus("Batch complete: " + ok + "/" + total + " file(s) translated.", false);
                    } else {
                        setStatus("Batch complete: " + ok + " ok, " + nok + " failed. See log for details.", true);
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        alert.setTitle("Batch Translation \u2014 Some Errors");
                        alert.setHeaderText(nok + " file(s) could not be translated:");
                        alert.setContentText(String.join("\n", errList));
                        // The alert is owned by the main window. show() is used rather than
                        // showAndWait() so the queued callback returns at once.
                        alert.initOwner(mappingsCombo.getScene().getWindow());
                        alert.show();
                    }
                    if (applyLimit && limitHit[0]) showLimitWarning(false);
                });
                return null;
            }

            // Task calls this on the FX thread, only when call() itself throws. It resets the same
            // controls as the success path.
            @Override
            protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Batch translation error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Batch translation task failed", ex);
            }
        };

        // Daemon, so a running batch does not keep the JVM alive after the window closes.
        Thread t = new Thread(task, "batch-task-worker");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onRetranslate() {
        if (lastFile == null) {
            setStatus("No file selected for translation.", true);
            return;
        }
        // Re-runs the last file picked in onBrowse, with the flag set to true.
        runTask(lastFile, true);
    }

    @FXML
    private void onDeleteMapping() {
        String selected = mappingsCombo.getValue();
        if (selected == null || selected.isBlank()) {
            setStatus("No mapping selected.", true);
            return;
        }
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Delete Mapping");
        confirm.setHeaderText(null);

        // Find all rules tied to this mapping
        java.util.List<MappingRule> affectedRules = MappingService.getInstance().loadRules().stream()
                .filter(r -> r.getMappingName() != null && r.getMappingName().equals(selected))
                .toList();

        StringBuilder content = new StringBuilder(
                "Are you sure you want to delete the mapping \"" + selected + "\"?\nThis cannot be undone.");
        // Only rules whose mapping name equals the selection exactly are listed; rules with a null
        // mapping name never match.
        if (!affectedRules.isEmpty()) {
            content.append("\n\n").append(affectedRules.size()).append(" rule(s) will also be deleted:");
            for (MappingRule r : affectedRules) {
                // Null or blank rule fields print as * so they read as wildcards.
                content.append("\n  - release=").append(nullToStar(r.getReleaseNumber()))
                        .append(", transaction=").append(nullToStar(r.getTransactionNumber()))
                        .append(", senderId=").append(nullToStar(r.getSenderId()));
                // The file pattern is shown only when it narrows the rule, not when it is blank or
                // *.
                if (r.getFileNamePattern() != null && !r.getFileNamePattern().isBlank()
                        && !"*".equals(r.getFileNamePattern())) {
                    content.append(", file=").append(r.getFileNamePattern());
                }
            }
        }
        confirm.setContentText(content.toString());
        // Only an explicit OK deletes; Cancel or closing the dialog does nothing.
        confirm.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(ign -> {
            try {
                // Deleted first, so if this throws the current mapping and the view are left as
                // they were.
                MappingService.getInstance().deleteMapping(selected);
                currentMappingName = null;
                sourceMappingFile  = "";
                // Reloaded before the selection is cleared so the deleted name is already gone
                // from the list.
                loadMappingsCombo();
                mappingsCombo.getSelectionModel().clearSelection();
                updateMappingButtons();
                allErrors.clear();
                // An empty placeholder root clears the tree instead of setting it to null.
                TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
                segmentTree.setRoot(emptyRoot);
                outputItems.clear();
                rebuildCsvLineTree();
                errorCountLabel.setText("");
                progressBar.setProgress(0);
                setStatus("Mapping \"" + selected + "\" deleted"
                        + (affectedRules.isEmpty() ? "." : " and " + affectedRules.size() + " rule(s)."), false);
            } catch (Exception e) {
                log.error("Failed to delete mapping: {}", selected, e);
                setStatus("Failed to delete mapping: " + e.getMessage(), true);
            }
        });
    }

    @FXML
    private void onExit() {
        javafx.application.Platform.exit();
    }

    /**
     * Null, empty or whitespace-only values become *; for example, "  " gives *.
     */
    private static String nullToStar(String value) {
        return (value == null || value.isBlank()) ? "*" : value;
    }

    @FXML
    private void onExportMapping() {
        if (currentMappingName == null || currentMappingName.isBlank()) {
            setStatus("No mapping is currently loaded.", true);
            return;
        }

        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Export Mapping");
        fc.setInitialFileName(currentMappingName + ".yaml");
        fc.getExtensionFilters().addAll(
            new javafx.stage.FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
            new javafx.stage.FileChooser.ExtensionFilter("All Files", "*.*")
        );

        java.io.File f = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        // Null when the save dialog is cancelled, in which case nothing is written.
        if (f == null) return;

        try {
            MappingEntry entry = buildMappingEntry(currentMappingName);
            java.util.List<MappingRule> rules = MappingService.getInstance().loadRules();
            // Only the current mapping is exported, but it is written with the full rule list as
            // loaded.
            String yaml = MappingYamlExporter.serializeToYaml(List.of(entry), rules);
            // Written as UTF-8, the same charset onImportMappings reads with.
            java.nio.file.Files.writeString(f.toPath(), yaml, java.nio.charset.StandardCharsets.UTF_8);
            log.info("Exported mapping '{}' to {}", currentMappingName, f.getAbsolutePath());
            setStatus("Exported mapping " + currentMappingName + " to " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to export mapping", e);
            setStatus("Error exporting mapping: " + e.getMessage(), true);
        }
    }

    @FXML
    private void onImportMappings() {
        javafx.stage.FileChooser fc = new javafx.stage.FileChooser();
        fc.setTitle("Import Mappings");
        fc.getExtensionFilters().addAll(
            new javafx.stage.FileChooser.ExtensionFilter("YAML Files", "*.yaml", "*.yml"),
            new javafx.stage.FileChooser.ExtensionFilter("All Files", "*.*")
        );
        java.io.File f = fc.showOpenDialog(mappingsCombo.getScene().getWindow());
        if (f == null) return;

        try {
            String yaml = java.nio.file.Files.readString(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            MappingService.getInstance().importMappings(yaml);
            loadMappingsCombo();
            // Select the last imported mapping
            java.util.List<String> names = mappingsCombo.getItems();
            if (!names.isEmpty()) {
                // Selects whichever name the reloaded combo lists last.
                selectMappingInCombo(names.get(names.size() - 1));
            }
            setStatus("Imported mappings from " + f.getName(), false);
        } catch (Exception e) {
            log.error("Failed to import mappings", e);
            setStatus("Error importing mappings: " + e.getMessage(), true);
        }
    }
}
