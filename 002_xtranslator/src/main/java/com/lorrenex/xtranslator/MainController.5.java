package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.db.DatabaseManager;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.ValidationErrorItem;
import com.lorrenex.xtranslator.translation.CsvOutputService;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainController {

    // ── FXML fields ─────────────────────────────────────────────────────────
    @FXML private ComboBox<String>              mappingsCombo;
    @FXML private Button                        browseButton;
    @FXML private Label                         statusLabel;
    @FXML private ProgressBar                   progressBar;
    @FXML private TreeTableView<SegmentTreeItem>    segmentTree;
        // ── View mode ──────────────────────────────────────────────────────────

    private boolean isOutputMode = true;

    @FXML private Label                             limitWarningLabel;

    /** Format validation errors from the last parse. */
    private final ObservableList<ValidationErrorItem> allErrors  = FXCollections.observableArrayList();
    /** Items selected for output. */
    private final ObservableList<MappedOutputItem>  outputItems  = FXCollections.observableArrayList();
    /** CSV line definitions. */
    private final ObservableList<CsvLine>           csvLines     = FXCollections.observableArrayList();
    
    /** Name of the mapping currently loaded (null = unsaved new mapping). */
    private String  currentMappingName  = null;
    /** True when the tree was modified after the last save/load. */
    private boolean mappingModified     = false;
    /** Input file the mapping was built from; null = none. */
    private java.io.File lastFile       = null;
    /** Raw EDI segments from the last parse. */
    private List<String> parsedRawSegments = new ArrayList<>();
    /** Detected segment separator. */
    private String  parsedSegSep        = "~";
    /** Detected element separator char. */
    private char    parsedElemSep       = '*';
    /** Detected subelement separator char. */
    private char    parsedSubElemSep    = ':';
    /** Transaction set release (e.g. "004010"); set on standard load. */
    private String  currentTsRelease    = null;
    /** Transaction set number (e.g. "810"); set on standard load. */
    private String  currentTsNum        = null;
    /** Sender ID; null for standard loads. */
    private String  currentSenderId     = null;
    /** Receiver ID; null for standard loads. */
    private String  currentReceiverId   = null;
    /** When true, checkbox changes do not rebuild the CSV line tree. */
    private boolean suppressCsvTreeRebuild = false;

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Returns true when the entry's CSV field names match the given header, in order and ignoring case. */
    private static boolean csvHeaderMatches(MappingEntry entry, List<String> header) {
        // Fields from every CSV line are flattened in order, so the header must list all of them
        // across lines. An entry with no fields matches only an empty header.
        List<CsvField> fields = new ArrayList<>();
        for (CsvLine line : resolveCsvLines(entry))
            if (line.getFields() != null) fields.addAll(line.getFields());
        if (fields.size() != header.size()) return false;
        for (int i = 0; i < fields.size(); i++) {
            CsvField f = fields.get(i);
            // The CSV field name wins unless it is null or blank; otherwise the field's name is
            // used. A null name never matches.
            String name = (f.getCsvFieldName() != null && !f.getCsvFieldName().isBlank())
                    ? f.getCsvFieldName() : f.getName();
            // Both sides are trimmed and compared ignoring case, so " ID " matches "id".
            if (name == null || !name.trim().equalsIgnoreCase(header.get(i).trim())) return false;
        }
        return true;
    }

    /** Writes the CSV output through CsvOutputService. */
    private int writeCsvWithItems(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                                   List<CsvLine> lines, List<String> rawSegments,
                                   char elemSep, char subElemSep,
                                   boolean applyRowLimit) throws IOException {
        // The listener is null, so no warnings are reported to a caller.
        return writeCsvWithItems(csvFile, ediRoot, lines, rawSegments, elemSep, subElemSep, applyRowLimit, null);
    }

    private int writeCsvWithItems(File csvFile, TreeItem<SegmentTreeItem> ediRoot,
                                   List<CsvLine> lines, List<String> rawSegments,
                                   char elemSep, char subElemSep,
                                   boolean applyRowLimit,
                                   CsvOutputService.WarningListener listener) throws IOException {
        return CsvOutputService.writeCsv(
                csvFile, ediRoot, lines, rawSegments, elemSep, subElemSep, applyRowLimit,
                null, listener);
    }

    /**
     * Creates a bounded warning list — only the first {@code limit} entries
     * are kept.
     */
    private static List<String> collectWarnings(int limit) {
        // Only add(String) is bounded. Once the list holds limit entries, add returns false and
        // the entry is dropped.
        return new java.util.ArrayList<String>() {
            @Override public boolean add(String s) {
                return size() < limit ? super.add(s) : false;
            }
        };
    }

    private static String formatWarnings(List<String> warnings) {
        // Null or empty input gives an empty string; otherwise there is one warning per line.
        if (warnings == null || warnings.isEmpty()) return "";
        return String.join("\n", warnings);
    }

    private void updateWindowTitle() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        // The combo box must already be in a scene attached to a Stage.
        Stage mainStage = (Stage) mappingsCombo.getScene().getWindow();
        mainStage.setTitle(isPro ? "Lorrenex XTranslator Lite — Pro License" : "Lorrenex XTranslator Lite — Basic License");
    }

    private void checkLicenseExpirySoon() {
        LicenseService ls = LicenseService.getInstance();
        if (!ls.isProLicense()) return;
        var info = ls.getLicenseInfo();
        if (info == null) return;
        // Integer division truncates toward zero. For example, 86399 seconds left gives 0 days,
        // and 820800 seconds (9.5 days) gives 9. An expiry already in the past also reads "expires
        // today".
        long secondsLeft = info.expires - Instant.now().getEpochSecond();
        long daysLeft = secondsLeft / 86400L;
        // The warning shows only below 10 whole days and only for a Pro license with license info.
        if (daysLeft < 10) {
            String msg = daysLeft <= 0 ? "Pro license expires today."
                : "Pro license expires in " + daysLeft + (daysLeft == 1 ? " day." : " days.");
            statusLabel.setText(msg);
            statusLabel.setStyle("-fx-text-fill: #e65100; -fx-font-size: 11px;");
        }
    }

    private void updateInitialStatus() {
        OptionsConfig options = new OptionsConfig();
        String inputDir  = options.getInputDirectory().trim();
        String outputDir = options.getOutputDirectory().trim();

        // Only the first unmet setup step is shown. When all are met, the status is left
        // unchanged.
        if (inputDir.isEmpty() || outputDir.isEmpty()) {
            setStatus("Setup input and output directories via Options screen", false);
        } else if (MappingService.getInstance().loadAll().isEmpty()) {
            setStatus("Start with Mappings and press New button, choose your EDI file, then setup Rules", false);
        } else if (MappingService.getInstance().loadRules().isEmpty()) {
            setStatus("Setup Rules to run specific mappings based on input file contents", false);
        }
    }

    /**
     * The update is posted to the FX thread, so this can be called from worker threads. The label
     * changes after the current event finishes.
     */
    private void setStatus(String msg, boolean isError) {
        Platform.runLater(() -> {
            statusLabel.setText(msg);
            statusLabel.setStyle(isError ? "-fx-text-fill: #ff6b6b; -fx-font-size: 11px;"
                                         : "-fx-text-fill: #aaaaaa; -fx-font-size: 11px;");
        });
    }

    private void showLimitWarning(boolean inBatch) {
        String msg = "Basic license limit reached—CSV output truncated to 500"
                   + (inBatch ? " rows per file. " : " row. ")
                   + "Upgrade to Pro for unlimited translations.";
        // Making the label managed as well as visible lets it take layout space.
        Platform.runLater(() -> {
            limitWarningLabel.setText(msg);
            limitWarningLabel.setVisible(true);
            limitWarningLabel.setManaged(true);
        });
    }

    @FXML
    private void onFileNew() {
        NewMappingController dialogCtrl;
        try {
            // dialogCtrl is only read after the try succeeds. The catch returns, so an unassigned
            // controller is never used.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NewMappingView.fxml"));
            Parent root = loader.load();
            dialogCtrl = loader.getController();

            Stage stage = new Stage();
            stage.setTitle("New Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            // This blocks until the modal dialog closes, so the selection is read only after the
            // user is done.
            stage.showAndWait();
        } catch (Exception e) {
            log.error("Failed to load New Mapping dialog", e);
            setStatus("Error loading New Mapping dialog.", true);
            return;
        }

        // A null release means the dialog was closed without a choice.
        if (dialogCtrl.getSelectedRelease() == null) return; // cancelled
        loadStandardMapping(dialogCtrl.getSelectedRelease(), dialogCtrl.getSelectedTsNum());
    }

    /** Loads the X12 standard structure for the selected release/transaction set. */
    private void loadStandardMapping(String tsRelease, String tsNum) {
        if (tsRelease == null || tsNum == null) {
            setStatus("No release or transaction set selected.", true);
            return;
        }
        // State from any previous mapping is cleared before the worker starts, so a failed load
        // leaves an empty tree and no mapping name.
        mappingsCombo.setValue(null);
        currentMappingName = null;
        mappingModified    = false;
        lastFile           = null;
        showSaveButtons(false);
        allErrors.clear();
        outputItems.clear();
        TreeItem<SegmentTreeItem> emptyRoot = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        segmentTree.setRoot(emptyRoot);
        // -1 makes the bar indeterminate until the task ends. Browse stays disabled until then, on
        // success or failure.
        progressBar.setProgress(-1.0);
        browseButton.setDisable(true);
        setStatus("Loading standard " + tsRelease + " / " + tsNum + "…", false);

        // call() runs on the worker thread. succeeded() and failed() run on the FX thread, which
        // is why they can touch controls directly.
        Task<TreeItem<SegmentTreeItem>> task = new Task<>() {
            @Override protected TreeItem<SegmentTreeItem> call() {
                return new EdiStructureLoader().buildStandardTree(tsRelease, tsNum);
            }
            @Override protected void succeeded() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                // A standard load has no input file, so the raw segments are emptied and the
                // separators reset to "~", '*' and ':'.
                parsedRawSegments = new ArrayList<>();
                parsedSegSep      = "~";
                parsedElemSep     = '*';
                parsedSubElemSep  = ':';
                currentTsRelease    = tsRelease;
                currentTsNum        = tsNum;
                // Sender and receiver stay null for standard loads and are saved as empty strings.
                currentSenderId     = null;
                currentReceiverId   = null;
                TreeItem<SegmentTreeItem> root = getValue();
                segmentTree.setRoot(root);
                clearReqValues(root);
                attachSelectionListeners(root);
                rebuildCsvLineTree();
                // This counts only top-level segment rows, not elements.
                int count = root.getChildren().size();
                updateMappingButtons();
                setStatus("Loaded standard " + tsRelease + " / " + tsNum + " — " + count +
                        " segment(s).", false);
            }
            @Override protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Standard mapping load failed", ex);
            }
        };
        Thread t = new Thread(task, "standard-mapping-worker");
        // As a daemon, the worker does not keep the JVM alive if the window closes mid-load.
        t.setDaemon(true);
        DatabaseManager.getInstance().trackThread(t);
        t.start();
    }

    @FXML
    private void onFileSave() {
        // A null or blank name falls through to Save As, which asks for a name.
        if (currentMappingName != null && !currentMappingName.isBlank()) {
            try {
                MappingEntry entry = buildMappingEntry(currentMappingName);
                MappingService.getInstance().saveMapping(entry);
                loadMappingsCombo();
                selectMappingInCombo(currentMappingName);
                mappingModified = false;
                showSaveButtons(false);
                setStatus("Mapping \"" + currentMappingName + "\" saved.", false);
            } catch (Exception e) {
                log.error("Failed to save mapping", e);
                setStatus("Error saving mapping: " + e.getMessage(), true);
            }
        } else {
            onFileSaveAs();
        }
    }

    @FXML
    private void onFileSaveAs() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("SaveAsMappingView.fxml"));
            Parent root = loader.load();
            SaveAsMappingController dialogCtrl = loader.getController();
            dialogCtrl.setDefaultName(buildDefaultMappingName());

            Stage stage = new Stage();
            stage.setTitle("Save As Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();

            String mappingName = dialogCtrl.getResult();
            // A null result means the dialog was cancelled, and nothing is saved.
            if (mappingName == null) return;

            currentMappingName = mappingName;
            mappingModified    = false;
            MappingEntry entry = buildMappingEntry(mappingName);
            MappingService.getInstance().saveMapping(entry);
            loadMappingsCombo();
            selectMappingInCombo(mappingName);
            setStatus("Mapping \"" + mappingName + "\" saved.", false);
        } catch (Exception e) {
            log.error("Failed to save mapping", e);
            setStatus("Error saving mapping: " + e.getMessage(), true);
        }
    }

    /** Returns the default name for "Save As": "Map [release] [tsNum]", max 50 chars. */
    private String buildDefaultMappingName() {
        String rel = currentTsRelease != null ? currentTsRelease : "";
        String num = currentTsNum     != null ? currentTsNum     : "";
        // strip() removes the trailing space left when release or number is missing. For example,
        // "Map 004010 810" is 14 characters; with neither value, "Map" is returned.
        String name = ("Map " + rel + " " + num).strip();
        if (name.length() > 50) name = name.substring(0, 50);
        return name.isEmpty() ? "Map" : name;
    }

    private MappingEntry buildMappingEntry(String mappingName) {
        MappingEntry entry = new MappingEntry();
        entry.setName(mappingName);
        // Null identifiers and a missing source file are stored as empty strings.
        entry.setTsRelease(currentTsRelease != null ? currentTsRelease : "");
        entry.setTsNum(currentTsNum         != null ? currentTsNum     : "");
        entry.setSenderId(currentSenderId   != null ? currentSenderId  : "");
        entry.setReceiverId(currentReceiverId != null ? currentReceiverId : "");
        entry.setSourceFile(lastFile != null ? lastFile.getAbsolutePath() : "");
        entry.setViewMode(isOutputMode);
        entry.setSegmentSep(parsedSegSep);
        entry.setElementSep(parsedElemSep);
        entry.setSubelementSep(parsedSubElemSep);

        // Walk the tree in its current order; closing segments (SE, GE, IEA) go last
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        // With no tree, the entry carries only header fields. Output items and CSV lines are not
        // copied.
        if (root == null) { return entry; }

        List<MappedSegment> regularSegs      = new ArrayList<>();
        List<MappedSegment> closingSecList = new ArrayList<>();

        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) continue;
            String segId = segItem.getId();

            MappedSegment seg = new MappedSegment();
            seg.setId(segId); seg.setName(segItem.getName());
            seg.setQualifier(segItem.getQualifier());
            seg.setReq(segItem.getReq()); seg.setRepeat(segItem.getRepeat());
            seg.setSelected(segItem.isSelected());
            seg.setLoopLevel(segItem.getLoopLevel());
            seg.setLoopStart(segItem.isLoopStart());

            for (TreeItem<SegmentTreeItem> elemNode : segNode.getChildren()) {
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;
                MappedElement elem = new MappedElement();
                elem.setId(elemItem.getId()); elem.setName(elemItem.getName());
                elem.setQualifier(elemItem.getQualifier());
                elem.setReq(elemItem.getReq());
                elem.setSelected(elemItem.isSelected());
                elem.setMandatory(elemItem.isMandatory());
                elem.setFunction(elemItem.getFunction());
                elem.setFunctionParameters(elemItem.getFunctionParameters());

                for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                    SegmentTreeItem subItem = subNode.getValue();
                    if (subItem == null) continue;
                    MappedSubelement sub = new MappedSubelement();
                    sub.setId(subItem.getId()); sub.setName(subItem.getName());
                    sub.setQualifier(subItem.getQualifier());
                    sub.setReq(subItem.getReq());
                    sub.setSelected(subItem.isSelected());
                    sub.setMandatory(subItem.isMandatory());
                    sub.setFunction(subItem.getFunction());
                    sub.setFunctionParameters(subItem.getFunctionParameters());
                    elem.getSubelements().add(sub);
                }
                seg.getElements().add(elem);
            }

            // SE, GE and IEA are moved after all other segments whatever their place in the tree,
            // and keep their relative order among themselves.
            if ("SE".equals(segId) || "GE".equals(segId) || "IEA".equals(segId)) {
                closingSecList.add(seg);
            } else {
                regularSegs.add(seg);
            }
        }

        entry.getSegments().addAll(regularSegs);
        entry.getSegments().addAll(closingSecList);
        log.info("buildMappingEntry: {} segments, {} outputItems", entry.getSegments().size(), entry.getOutputItems().size());
        // New lists are stored, so later edits to the observable lists do not change the entry's
        // lists. The items themselves are the same objects.
        entry.setOutputItems(new ArrayList<>(outputItems));
        entry.setCsvLines(new ArrayList<>(csvLines));
        return entry;
    }

    /** Selects/deselects all children of a segment and their subelements. */
    private void propagateSelection(TreeItem<SegmentTreeItem> segNode, boolean selected) {
        // Only two levels below the segment are changed, and every child is expected to hold a
        // value.
        for (TreeItem<SegmentTreeItem> child : segNode.getChildren()) {
            child.getValue().setSelected(selected);
            if (child.getChildren() != null) {
                for (TreeItem<SegmentTreeItem> sub : child.getChildren()) {
                    sub.getValue().setSelected(selected);
                }
            }
        }
    }

    /**
     * Called when a checkbox in the tree is toggled.
     * Keeps the outputItems and csvLines lists in sync.
     */
    private void onTreeCheckboxChanged(SegmentTreeItem item) {
        // The mapping is marked modified before the null and row-type checks, so segment rows and
        // a null item still enable the save buttons.
        mappingModified = true;
        showSaveButtons(true);
        if (item == null) return;

        // Only synchronize element/subelement rows with outputItems and csvLines
        if (item.getRowType() != SegmentTreeItem.RowType.ELEMENT
                && item.getRowType() != SegmentTreeItem.RowType.SUBELEMENT) return;

        boolean selected = item.isSelected();
        // Selection state and the output list are matched only through this key, and the
        // existing-item check keeps a second check of the same item from adding a duplicate.
        String key = buildOutputItemId(item);
        MappedOutputItem existing = findOutputItemByKey(key);

        if (selected && existing == null) {
            // Checked → add to outputItems
            MappedOutputItem outItem = buildOutputItem(item);
            outputItems.add(outItem);
        } else if (!selected && existing != null) {
            // Unchecked → remove from outputItems
            outputItems.remove(existing);
        }

        // Callers that toggle many checkboxes at once can set the suppress flag and rebuild a
        // single time afterwards.
        if (!suppressCsvTreeRebuild) { rebuildCsvLineTree(); }
    }

    private String buildOutputItemId(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        // The index comes from the item's own parent node, so for a subelement it is its position
        // inside the composite. It is 0 when no parent is found.
        int elemIdx = parent != null ? indexOfChild(parent, item) : 0;
        String segId = findSegmentIdForItem(item);
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        String segQualifier = (segParent != null && segParent.getValue() != null
                && segParent.getValue().getQualifier() != null)
                ? segParent.getValue().getQualifier() : "";
        // The key is segment id, segment qualifier, index under the parent and name, joined by
        // "|". For example, segment "REF" with no qualifier, index 2 and name "Ref Id" gives
        // "REF||2|Ref Id". Renaming or reordering a node changes its key, so an existing output
        // item no longer matches it.
        return segId + "|" + segQualifier + "|" + elemIdx + "|" + item.getName();
    }

    private MappedOutputItem buildOutputItem(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> parent = findParentElement(item);
        int elemIdx = parent != null ? indexOfChild(parent, item) : 0;
        String segId = findSegmentIdForItem(item);

        MappedOutputItem outItem = new MappedOutputItem();
        outItem.setId(buildOutputItemId(item));
        outItem.setSegmentId(segId);
        outItem.setElementIndex(elemIdx);
        outItem.setElementId(item.getId());
        outItem.setName(item.getName());
        if (item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT && parent != null && parent.getValue() != null) {
            outItem.setParentElementId(parent.getValue().getId());
            // Look up the parent composite element's index (not the subelement's index)
            TreeItem<SegmentTreeItem> composite = findParentInTree(
                    segmentTree.getRoot(), parent.getValue());
            outItem.setParentElementIndex(
                    composite != null ? indexOfChild(composite, parent.getValue()) : -1);
        }
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        String rawQualifier = (segParent != null && segParent.getValue() != null
                && segParent.getValue().getQualifier() != null)
                ? segParent.getValue().getQualifier() : "";
        outItem.setQualifier(rawQualifier);
        // A non-blank qualifier becomes a prefix with an underscore. Qualifier "BT" and name
        // "Name" give "BT_Name"; a blank qualifier leaves just "Name".
        String segQualifier = rawQualifier.isBlank() ? "" : rawQualifier + "_";
        outItem.setCsvFieldName(segQualifier + item.getName());
        outItem.setRowType(item.getRowType() == SegmentTreeItem.RowType.SUBELEMENT
                ? MappedOutputItem.RowType.SUBELEMENT : MappedOutputItem.RowType.ELEMENT);

        String displayName = segId + " / Element " + elemIdx + " / " + item.getName();
        outItem.setDisplayName(displayName);

        return outItem;
    }

    /**
     * This is a linear scan over the output items by id. The key must not be null.
     */
    private MappedOutputItem findOutputItemByKey(String key) {
        for (MappedOutputItem item : outputItems) {
            if (key.equals(item.getId())) return item;
        }
        return null;
    }

    private void findAndDeselectInTree(MappedOutputItem item) {
        // Deselecting only when selected avoids a redundant change on an item that is already
        // unchecked.
        SegmentTreeItem found = findSegmentItemForOutput(item);
        if (found != null && found.isSelected()) found.setSelected(false);
    }

    private SegmentTreeItem findSegmentItemForOutput(MappedOutputItem item) {
        // Match by output id (segment, qualifier, element index and name)
        String key = item.getId();
        if (key == null || segmentTree.getRoot() == null) return null;
        return findSegmentItemByOutputId(segmentTree.getRoot(), key);
    }

    /**
     * This is a depth-first search where the first match wins. Segment rows are never matched but
     * their children are searched. Each element or subelement node rebuilds its key, so the cost
     * grows with tree size.
     */
    private SegmentTreeItem findSegmentItemByOutputId(TreeItem<SegmentTreeItem> root, String targetKey) {
        if (root == null || root.getValue() == null) return null;
        if (root.getValue().getRowType() == SegmentTreeItem.RowType.ELEMENT
                || root.getValue().getRowType() == SegmentTreeItem.RowType.SUBELEMENT) {
            String nodeKey = buildOutputItemId(root.getValue());
            if (targetKey.equals(nodeKey)) return root.getValue();
        }
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            SegmentTreeItem found = findSegmentItemByOutputId(child, targetKey);
            if (found != null) return found;
        }
        return null;
    }

    private TreeItem<SegmentTreeItem> findParentElement(SegmentTreeItem item) {
        return findParentInTree(segmentTree.getRoot(), item);
    }

}
