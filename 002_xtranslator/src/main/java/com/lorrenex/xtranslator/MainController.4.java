package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.config.UserSettings;
import com.lorrenex.xtranslator.db.DatabaseManager;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.ediparser.EDIParser;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import com.lorrenex.xtranslator.model.ValidationErrorItem;
import com.lorrenex.xtranslator.translation.CsvInputService;
import com.lorrenex.xtranslator.translation.CsvOutputService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainController {

    // -------------------------------------------------------------------------
    // FXML injections
    // -------------------------------------------------------------------------

    @FXML private ComboBox<String>                        mappingsCombo;
    @FXML private Button                                  browseButton;

    @FXML private ProgressBar                             progressBar;

    @FXML private TreeTableView<SegmentTreeItem>          segmentTree;
    @FXML private TreeTableColumn<SegmentTreeItem, String> treeNameCol;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    private final ObservableList<ValidationErrorItem> allErrors     = FXCollections.observableArrayList();
    private final ObservableList<MappedOutputItem>    outputItems   = FXCollections.observableArrayList();
    private final ObservableList<CsvLine>             csvLines      = FXCollections.observableArrayList();
    private final ObservableList<TranslationHistoryItem> historyItems = FXCollections.observableArrayList();

    /** The name of the currently selected mapping, or null if none. */
    private String  currentMappingName = null;

    /** True when output items have been changed since the mapping was last saved. */
    private boolean mappingModified    = false;

    /** The most recently opened file. */
    private File lastFile = null;

    /** The full EDI tree from the last translation run; used for auto-CSV export. */
    private TreeItem<SegmentTreeItem> parsedEdiTreeRoot = null;

    /** Raw segments from the last translation run. */
    private List<String> parsedRawSegments = new ArrayList<>();

    /** Separator info from the last translation run. */
    private String parsedSegSep     = "~";
    /**
     * Replaced together with parsedSegSep and parsedRawSegments after each successful parse. The
     * defaults apply until then.
     */
    private char   parsedElemSep    = '*';
    private char   parsedSubElemSep = ':';

    /** Envelope values from the last parsed file. */
    private String currentTsRelease;
    private String currentTsNum;
    private String currentSenderId;
    private String currentReceiverId;

    /** Shared user settings. */
    private UserSettings userSettings;

    // =========================================================================
    // Rename mapping
    // =========================================================================

    @FXML
    private void onRenameMapping() {
        String oldName = mappingsCombo.getValue();
        if (oldName == null || oldName.isBlank()) {
            setStatus("No mapping selected.", true);
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_RENAME_MAPPING_VIEW));
            Parent root = loader.load();
            RenameMappingController dialogCtrl = loader.getController();
            dialogCtrl.setDefaultName(oldName);

            Stage stage = new Stage();
            stage.setTitle("Rename Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // Blocks until the dialog closes, so getResult() below sees the user's final choice.
            stage.showAndWait();

            String newName = dialogCtrl.getResult();
            // Null means the dialog was closed without confirming a name.
            if (newName == null) return;

            if (newName.equals(oldName)) {
                setStatus("Mapping name unchanged.", false);
                return;
            }

            // Must be decided before renaming, while currentMappingName still holds the old name.
            boolean isActive = oldName.equals(currentMappingName);

            // Flush any unsaved changes before renaming
            if (isActive && mappingModified) {
                // Saved under the old name so the rename carries the unsaved edits with it.
                MappingService.getInstance().saveMapping(buildMappingEntry(oldName));
                mappingModified = false;
            }

            MappingService.getInstance().renameMapping(oldName, newName);
            if (isActive) {
                currentMappingName = newName;
            }
            // Reloaded after currentMappingName is updated. Only the active mapping is
            // re-selected, under its new name.
            loadMappingsCombo();
            if (isActive) {
                selectMappingInCombo(newName);
            }
            setStatus("Mapping renamed from \"" + oldName + "\" to \"" + newName + "\".", false);

        } catch (Exception e) {
            log.error("Failed to rename mapping", e);
            setStatus("Error renaming mapping: " + e.getMessage(), true);
        }
    }

    @FXML
    private void onClearHistory() {
        historyItems.clear();
        log.info("Translation history cleared.");
    }

    @FXML
    private void onShowOptions() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_OPTIONS_VIEW));
            Parent root = loader.load();

            OptionsController optionsController = loader.getController();
            // Without settings the dialog still opens; only a warning is logged.
            if (userSettings != null) {
                optionsController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Options dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Options");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // show() does not block, so this method returns while the dialog stays open.
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load Options dialog", e);
            setStatus("Error loading options dialog.", true);
        }
    }

    @FXML
    private void onShowLicense() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_LICENSE_VIEW));
            Parent root = loader.load();

            LicenseController licenseController = loader.getController();
            if (userSettings != null) {
                licenseController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show License dialog: MainController has no UserSettings.");
            }

            Stage stage = new Stage();
            stage.setTitle("Your License");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setScene(new Scene(root));
            // onLicenseWindowHidden runs whenever this window is hidden, however it is closed.
            stage.setOnHidden(this::onLicenseWindowHidden);
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load License dialog", e);
            setStatus("Error loading license dialog.", true);
        }
    }

    @FXML
    private void onShowAbout() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_ABOUT_VIEW));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("About Application");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load About dialog", e);
            setStatus("Error loading about dialog.", true);
        }
    }

    /**
     * Builds the envelope tree in the background and sets it directly as the
     * segment tree root (no file needed).
     */
    private void loadEnvelopeTree() {
        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            @Override
            protected TreeItem<SegmentTreeItem> call() {
                return new EdiStructureLoader().buildEnvelopeTree();
            }

            @Override
            protected void succeeded() {
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                // The envelope root is only a container; its children are the visible rows.
                segmentTree.setShowRoot(false);
                clearReqValues(root);
                attachSelectionListeners(root);
            }

            @Override
            protected void failed() {
                log.error("Failed to load envelope tree", getException());
            }
        };

        Thread t = new Thread(task, "envelope-loader");
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onShowRules() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_MAPPING_RULES_VIEW));
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("Map Execution Rules");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception e) {
            log.error("Failed to load Rules dialog", e);
            setStatus("Error loading rules dialog.", true);
        }
    }

    private void persistCurrentMapping() {
        // With a null or blank name nothing is saved, and mappingModified keeps its value.
        if (currentMappingName == null || currentMappingName.isBlank()) {
            return;   // no current mapping to persist
        }
        try {
            MappingEntry entry = buildMappingEntry(currentMappingName);
            MappingService.getInstance().saveMapping(entry);
            // Cleared only after the save returns, so a failed save keeps the modified flag and
            // the save buttons.
            mappingModified = false;
            showSaveButtons(false);
        } catch (Exception e) {
            log.error("Failed to persist mapping after property edit", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    private static final String RESOURCE_RENAME_MAPPING_VIEW = "RenameMappingView.fxml";
    private static final String RESOURCE_OPTIONS_VIEW        = "OptionsView.fxml";
    private static final String RESOURCE_LICENSE_VIEW        = "LicenseView.fxml";
    private static final String RESOURCE_ABOUT_VIEW          = "AboutView.fxml";
    private static final String RESOURCE_MAPPING_RULES_VIEW  = "MappingRulesView.fxml";

    private void onStartNameEdit() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) {
            setStatus("No item selected in the segment tree.", true);
            return;
        }
        int visualRow = findVisualRow(selected);
        // Stays -1 when the item sits under a collapsed parent, and then no edit is started.
        if (visualRow >= 0) {
            segmentTree.edit(visualRow, treeNameCol);
        }
    }

    /** Finds the visual row index of the given TreeItem. Returns -1 if not found. */
    private int findVisualRow(TreeItem<SegmentTreeItem> selected) {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || selected == null) return -1;
        return findVisualRow(root, selected, 0);
    }

    /**
     * Only expanded branches are walked, and row 0 is the root's first child, so rows are counted
     * as if the root row is hidden. Example: with children A (expanded, leaves a1 and a2) and B,
     * the rows are A=0, a1=1, a2=2, B=3.
     */
    private int findVisualRow(TreeItem<SegmentTreeItem> parent, TreeItem<SegmentTreeItem> target, int currentRow) {
        for (TreeItem<SegmentTreeItem> child : parent.getChildren()) {
            if (child == target) return currentRow;
            currentRow++;
            if (child.isExpanded()) {
                int result = findVisualRow(child, target, currentRow);
                if (result != -1) return result;
                // The target is not below this child, so step past the child's descendants before
                // moving on to the next sibling. In the example, a miss under A adds 2, so B gets
                // row 3.
                currentRow += countDescendants(child);
            }
        }
        return -1;
    }

    /**
     * Counts every item below node at any depth, expanded or not. A leaf gives 0, a node with two
     * leaf children gives 2, and a node with one child that has one child also gives 2.
     */
    private int countDescendants(TreeItem<SegmentTreeItem> node) {
        int count = 0;
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            count += 1 + countDescendants(child);
        }
        return count;
    }

    private void runTask(File file, boolean applyRules) {
        // The previous mapping selection, errors and output are dropped before parsing. The
        // placeholder root blanks the tree while the task runs.
        currentMappingName = null;
        mappingModified    = false;
        showSaveButtons(false);
        allErrors.clear();
        outputItems.clear();
        TreeItem<SegmentTreeItem> emptyRoot =
                new TreeItem<>(new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        segmentTree.setRoot(emptyRoot);
        progressBar.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);  // show activity only while parsing
        // Disabled so no second file starts while this one is parsing. Both succeeded() and
        // failed() enable it again.
        browseButton.setDisable(true);
        setStatus("Processing " + file.getName() + "…", false);

        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {

            // Filled on the worker thread in call() and read in succeeded(), which runs only after
            // call() has returned.
            private EdiStructureLoader loaderRef;
            private final List<String> capturedRawSegments = new ArrayList<>();
            private String capturedSegSep     = "~";
            private char   capturedElemSep    = '*';
            private char   capturedSubElemSep = ':';

            @Override
            protected TreeItem<SegmentTreeItem> call() throws Exception {
                // --- Step 1: parse the complete EDI file into segments ---------
                List<String> rawSegments = new ArrayList<>();
                char elemSep    = '*';
                char subElemSep = ':';
                String segSep   = "~";

                try (EDIParser parser = EDIParser.openFile(file.getAbsolutePath())) {
                    for (List<String> elements : parser.segments()) {
                        if (elements.isEmpty()) continue;
                        // Rebuilds each segment as one string, with the parser's element separator
                        // between elements and the segment id first. Segments with no elements are
                        // dropped.
                        StringBuilder sb = new StringBuilder(elements.get(0));
                        for (int i = 1; i < elements.size(); i++) {
                            sb.append((char) parser.elemSep).append(elements.get(i));
                        }
                        rawSegments.add(sb.toString());
                    }
                    // The parser reports a failure through getErr() instead of throwing during
                    // iteration. Rethrowing makes the task fail, so failed() re-enables the UI and
                    // shows the message.
                    if (parser.getErr() != null) {
                        throw parser.getErr();
                    }
                    // Build full segment separator: segmSep byte + any trailing bytes (\r\n, \n, etc.)
                    StringBuilder segSepSb = new StringBuilder();
                    segSepSb.append((char) parser.segmSep);
                    for (byte b : parser.trailingBytes) {
                        segSepSb.append((char) b);
                    }
                    // With '~' followed by CR LF the separator becomes "~\r\n"; with no trailing
                    // bytes it is just "~".
                    segSep      = segSepSb.toString();
                    elemSep    = (char) parser.elemSep;
                    subElemSep = (char) parser.subElemSep;
                }

                // Expose the parsed segments to the UI thread so applyRuleMatch()
                // can pass them to the CSV writer.
                capturedRawSegments.addAll(rawSegments);
                capturedSegSep     = segSep;
                capturedElemSep    = elemSep;
                capturedSubElemSep = subElemSep;

                // --- Step 2: build the tree -----------------------------------
                loaderRef = new EdiStructureLoader();
                return loaderRef.buildTree(rawSegments, elemSep, subElemSep);
            }

            @Override
            protected void succeeded() {
                progressBar.setProgress(0.0);   // reset to idle empty bar
                browseButton.setDisable(false);

                // Copied here, on the FX thread, rather than in call(), so controller state is
                // only written from the UI thread. writeCsv reads these values during
                // applyRuleMatch below.
                parsedRawSegments  = new ArrayList<>(capturedRawSegments);
                parsedSegSep       = capturedSegSep;
                parsedElemSep      = capturedElemSep;
                parsedSubElemSep   = capturedSubElemSep;

                if (loaderRef != null) {
                    currentTsRelease  = loaderRef.getLastTsRelease();
                    currentTsNum      = loaderRef.getLastTsNum();
                    currentSenderId   = loaderRef.getLastSenderId();
                    currentReceiverId = loaderRef.getLastReceiverId();
                }
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                clearReqValues(root);
                attachSelectionListeners(root);
                rebuildCsvLineTree();

                // Counts only the root's direct children, which the status reports as unique
                // segments.
                int count = root.getChildren().size();
                // New file loaded — refresh mapping buttons
                updateMappingButtons();
                setStatus("Loaded " + file.getName() + " — " + count + " unique segment(s).", false);

                if (applyRules) {
                    // Set before applyRuleMatch because the CSV export writes from this root. It
                    // is only updated on runs where rules are applied.
                    parsedEdiTreeRoot = root;
                    applyRuleMatch();
                }
            }

            @Override
            protected void failed() {
                progressBar.setProgress(0.0);   // reset to idle empty bar
                browseButton.setDisable(false);
                Throwable ex = getException();
                // A failure without an exception is shown as "unknown".
                setStatus("Error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Processing task failed", ex);
            }
        };

        Thread t = new Thread(task, "task-worker");
        // A daemon thread, so a running parse does not keep the JVM alive once the application
        // exits.
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    // =========================================================================
    // Rule matching + auto CSV
    // =========================================================================

    /**
     * Called after an EDI file is parsed when <em>applyRules</em> is true.
     * Tries to match the file's envelope values against the configured rules.
     *
     * <ul>
     *   <li>0 matches → error popup, translation aborted</li>
     *   <li>otherwise → the first matching rule's mapping is selected and the CSV is exported</li>
     * </ul>
     */
    private void applyRuleMatch() {
        String matchedName = findMatchedMappingName();
        if (matchedName == null) return;

        // Used only as an existence check. Both lookups show their own dialog on failure, so the
        // early returns here stay silent.
        MappingEntry matchedEntry = resolveMatchedEntry(matchedName);
        if (matchedEntry == null) return;

        selectMappingInCombo(matchedName);
        setStatus("Rule matched mapping \"" + matchedName + "\".", false);

        exportCsvForMatchedMapping(matchedName);
    }

    /**
     * Looks up the rule list for the current file's envelope values and returns the
     * first matching mapping name, or null (with a modal error shown) if
     * no rule matches.
     */
    private String findMatchedMappingName() {
        // Match by file name + all discovered envelope values; the first result is used.
        List<MappingRule> matchingRules = MappingService.getInstance()
                .findMatchingRules(
                        lastFile != null ? lastFile.getName() : null,
                        true,
                        currentTsRelease, currentTsNum, currentSenderId, currentReceiverId);

        // With no rule, the dialog lists the envelope values that were used. Returning null stops
        // applyRuleMatch before any mapping is selected or any file is written.
        if (matchingRules.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("No Rule Matched");
            alert.setHeaderText(null);
            alert.setContentText(
                    "No execution rule matched the incoming file\n" +
                    "  Release: "     + (currentTsRelease  != null ? currentTsRelease  : "(unknown)") + "\n" +
                    "  Transaction: " + (currentTsNum      != null ? currentTsNum      : "(unknown)") + "\n" +
                    "  Sender ID: "   + (currentSenderId   != null ? currentSenderId   : "(unknown)") + "\n" +
                    "  Receiver ID: " + (currentReceiverId != null ? currentReceiverId : "(unknown)") + "\n\n" +
                    "Please set up a rule in the Rules dialog.");
            alert.initOwner(mappingsCombo.getScene().getWindow());
            alert.showAndWait();
            setStatus("No rule matched — translation aborted.", true);
            return null;
        }
        // With several matches, the first in the order findMatchingRules returns wins.
        return matchingRules.get(0).getMappingName();
    }

    /** Confirms the matched mapping exists. Shows an error dialog and returns null if not found. */
    private MappingEntry resolveMatchedEntry(String matchedName) {
        // Loads every mapping and needs an exact, case-sensitive name match.
        for (MappingEntry entry : MappingService.getInstance().loadAll()) {
            if (matchedName.equals(entry.getName())) return entry;
        }
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Mapping Not Found");
        alert.setHeaderText(null);
        alert.setContentText("Rule matched mapping \"" + matchedName + "\" but that mapping does not exist.");
        alert.initOwner(mappingsCombo.getScene().getWindow());
        alert.showAndWait();
        setStatus("Matched mapping \"" + matchedName + "\" not found.", true);
        return null;
    }

    /** Shows a save-file dialog and writes the CSV; updates translation history. */
    private void exportCsvForMatchedMapping(String matchedName) {
        if (outputItems.isEmpty()) {
            setStatus("Rule matched mapping \"" + matchedName
                    + "\" — no Output fields selected, skipping CSV export.", false);
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("Save CSV Output");
        fc.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"));

        OptionsConfig options = new OptionsConfig();
        // The suffix is used only when a source file name is known; the "output.csv" default never
        // gets it.
        String tsSuffix = options.isAppendOutputTimestamp() ? options.outputTimestampSuffix() : "";
        if (lastFile != null) {
            // Drops only the last extension: "orders.edi" gives "orders_output.csv", "a.b.x12"
            // gives "a.b_output.csv", and a name without a dot is kept whole.
            String base = lastFile.getName().replaceAll("\\.[^.]+$", "");
            fc.setInitialFileName(base + "_output" + tsSuffix + ".csv");
        } else {
            fc.setInitialFileName("output.csv");
        }

        File csvFile = fc.showSaveDialog(mappingsCombo.getScene().getWindow());
        if (csvFile == null) {
            setStatus("CSV export cancelled.", false);
            return;
        }

        // Collect repeat-limit warnings during writing
        List<String> warnings = collectWarnings(new OptionsConfig().getCsvRepeatWarningLimit());

        try {
            writeCsv(csvFile, parsedEdiTreeRoot, warnings::add);
            setStatus("CSV written to " + csvFile.getName() + " using mapping \"" + matchedName + "\".", false);
        } catch (IOException e) {
            log.error("Failed to write CSV", e);
            setStatus("Error writing CSV: " + e.getMessage(), true);
            // On a write failure no history entry is added.
            return;
        }

        // Count data rows by reading the written file back.
        try {
            List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.UTF_8);
            int rowCount = Math.max(0, lines.size() - 1);   // subtract header row
            // The newest run goes first in the history.
            historyItems.add(0, new TranslationHistoryItem(
                    lastFile != null ? lastFile.getAbsolutePath() : "(unknown)",
                    csvFile.getAbsolutePath(), matchedName, rowCount, formatWarnings(warnings)));
        } catch (IOException e) {
            log.error("Failed to read CSV line count", e);
            // When the file cannot be read back, the run is still recorded, with 0 rows.
            historyItems.add(0, new TranslationHistoryItem(
                    lastFile != null ? lastFile.getAbsolutePath() : "(unknown)",
                    csvFile.getAbsolutePath(), matchedName, 0, formatWarnings(warnings)));
        }
    }

    // =========================================================================
    // CSV writing
    // =========================================================================

    /**
     * Writes the selected CSV fields from the live tree to a file.
     * Shows the limit warning when the row limit was reached.
     *
     * @param csvFile output file
     * @param ediRoot root TreeItem of the segment tree
     * @throws IOException on write failure
     */
    private void writeCsv(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                           CsvOutputService.WarningListener listener) throws IOException {
        // Copies csvLines so the writer works on a fixed list. The limit flag is true whenever the
        // license is not Pro.
        int rows = writeCsvWithItems(csvFile, ediRoot, new ArrayList<>(csvLines),
                parsedRawSegments, parsedElemSep, parsedSubElemSep,
                !LicenseService.getInstance().isProLicense(),
                listener);
        // A run that returns exactly 500 rows while more than 500 raw segments were parsed is
        // taken as cut short by the row limit.
        if (rows == 500 && parsedRawSegments.size() > 500) {
            // Deferred with runLater, so the dialog opens on a later UI pulse instead of during
            // this call.
            Platform.runLater(() -> showLimitWarning(true));
        }
    }

    /**
     * Returns the entry's CSV lines, or, when it has none, builds one CSV line per
     * segment id from the entry's output items.
     */
    private static List<CsvLine> resolveCsvLines(MappingEntry entry) {
        // Stored CSV lines take precedence. The grouping below only runs when the entry's list is
        // null or empty.
        if (entry.getCsvLines() != null && !entry.getCsvLines().isEmpty()) {
            return entry.getCsvLines();
        }
        List<CsvLine> lines = new ArrayList<>();
        // Groups items by segment id in first-seen order, and a null id groups under "". Items N1,
        // REF, N1 give two lines: N1 with two fields, then REF with one.
        Map<String, CsvLine> bySegment = new LinkedHashMap<>();
        for (MappedOutputItem item : entry.getOutputItems()) {
            String segId = item.getSegmentId() != null ? item.getSegmentId() : "";
            CsvLine line = bySegment.get(segId);
            if (line == null) {
                line = new CsvLine(segId, segId);
                bySegment.put(segId, line);
                lines.add(line);
            }
            line.getFields().add(CsvField.fromMappedOutputItem(item));
        }
        return lines;
    }

    // =========================================================================
    // Input mapping matching for CSV
    // =========================================================================

    /**
     * Finds the appropriate input mapping (view_mode=false) to use when reading a CSV file.
     *
     * <ol>
     *   <li>Rule-based: runs {@code findMatchingRules(csvFileName, false, …)} and returns
     *       the input mapping named by the first matching rule.</li>
     *   <li>Header-based: parses the CSV header row and returns the first input mapping
     *       whose header matches.</li>
     *   <li>Fallback: returns the first input mapping.</li>
     * </ol>
     *
     * @param csvFile the CSV file being opened
     * @return the matching input MappingEntry, or null if there is no input mapping
     */
    private MappingEntry resolveInputMappingForCsv(File csvFile) {
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        List<MappingEntry> inputMappings = new ArrayList<>();
        for (MappingEntry e : all) {
            // Input mappings are those not in view mode; a view-mode mapping is never returned.
            if (!e.isViewMode()) inputMappings.add(e);
        }
        if (inputMappings.isEmpty()) return null;

        // 1. Rule-based lookup
        List<MappingRule> ruleMatches = MappingService.getInstance()
                .findMatchingRules(csvFile.getName(), false, null, null, null, null);
        // A rule naming a mapping that is not an input mapping falls through to the header check.
        if (!ruleMatches.isEmpty()) {
            String ruleName = ruleMatches.get(0).getMappingName();
            for (MappingEntry e : inputMappings) {
                if (ruleName.equals(e.getName())) return e;
            }
        }

        // 2. Header-based lookup (read header row from CSV)
        OptionsConfig options = new OptionsConfig();
        List<String> header = null;
        try {
            // Reads the whole file only to get its first row, split with the configured row and
            // field terminators.
            String content = Files.readString(csvFile.toPath(), StandardCharsets.UTF_8);
            List<List<String>> rows = CsvInputService.parseCsv(content,
                    options.getCsvRowTerminatorDecoded(),
                    options.getCsvFieldTerminatorDecoded());
            if (!rows.isEmpty()) {
                header = rows.get(0);
            }
        } catch (IOException e) {
            // A read failure is logged, and the lookup moves on to the fallback.
            log.warn("Failed to read CSV header from {}: {}", csvFile.getName(), e.getMessage());
        }
        // An empty or unreadable header goes straight to the fallback, which returns the first
        // input mapping. Null is returned only when no input mapping exists.
        if (header != null && !header.isEmpty()) {
            for (MappingEntry e : inputMappings) {
                if (csvHeaderMatches(e, header)) return e;
            }
        }

        // 3. Fallback — first input mapping
        return inputMappings.get(0);
    }
}
