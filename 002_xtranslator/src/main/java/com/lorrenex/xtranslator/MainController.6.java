package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.paint.Color;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Controller for the main window. It keeps the segment tree on the left and the CSV lines tree on
 * the right in step with outputItems, and tracks whether the loaded mapping has unsaved changes.
 */
public class MainController {

    // ── Mappings combo ────────────────────────────────────────────────────────
    @FXML private ComboBox<String> mappingsCombo;

    // ── Mapping management buttons ────────────────────────────────────────────
    @FXML private Button deleteButton;
    @FXML private Button separatorsButton;
    @FXML private Button saveButton;
    @FXML private FontIcon saveIcon;
    @FXML private Button renameButton;

    // ── File menu items ───────────────────────────────────────────────────────
    @FXML private MenuItem menuFileSave;
    @FXML private MenuItem menuFileSaveAs;
    @FXML private MenuItem menuExportMapping;

    // ── Segment tree ──────────────────────────────────────────────────────────
    @FXML private TreeTableView<SegmentTreeItem> segmentTree;
    @FXML private Button editSegmentButton;
    private MenuItem treeDeleteSegmentItem;
    private MenuItem treePropertiesItem;

    // ── CSV field tree ────────────────────────────────────────────────────────
    @FXML private TreeTableView<Object> csvLineTable;
    @FXML private Button viewModeButton;

    /**
     * True shows "EDI to CSV" on the view mode button and false shows "CSV to EDI". Loading a
     * mapping overwrites this from the entry.
     */
    private boolean isOutputMode = true;
    private final ObservableList<MappedOutputItem> outputItems = FXCollections.observableArrayList();
    private final ObservableList<CsvLine> csvLines = FXCollections.observableArrayList();

    private MenuItem treeMoveUpItem;
    private MenuItem treeMoveDownItem;

    private MenuItem treeShowMappingItem;

    // ── Update tracking ─────────────────────────────────────────────────────
    private String currentMappingName = null;
    private boolean mappingModified = false;
    /**
     * These separators are only defaults until loadMappingIntoTree copies them from the loaded
     * entry.
     */
    private String parsedSegSep = "~";
    private char   parsedElemSep = '*';
    private char   parsedSubElemSep = ':';
    /**
     * This is kept as "" rather than null, so callers can test isEmpty without a null check.
     */
    private String sourceMappingFile = "";  // EDI file name the mapping is based on

    private String currentTsRelease;
    private String currentTsNum;      // the TS #
    /**
     * While this is true, the Map All and Unmap All loops are running, and one rebuildCsvLineTree
     * call follows once it is reset.
     */
    private boolean suppressCsvTreeRebuild = false;

    // ─────────────────────────────────────────────────────────────────────────
    // Tree helpers
    // ─────────────────────────────────────────────────────────────────────────

    private TreeItem<SegmentTreeItem> findParentInTree(TreeItem<SegmentTreeItem> root, SegmentTreeItem target) {
        // Matching is by reference, not equals. The search does not go below a node whose value is
        // null, and when the target is a direct child of the start node, that start node itself is
        // returned.
        if (root == null || root.getValue() == null) return null;
        for (TreeItem<SegmentTreeItem> child : root.getChildren()) {
            if (child.getValue() != null && child.getValue() == target) return root;
            TreeItem<SegmentTreeItem> found = findParentInTree(child, target);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A null argument or a child that is not found also returns 0, which is the same result as a
     * match at the first position.
     */
    private int indexOfChild(TreeItem<SegmentTreeItem> parent, SegmentTreeItem child) {
        if (parent == null || child == null) return 0;
        for (int i = 0; i < parent.getChildren().size(); i++) {
            if (parent.getChildren().get(i).getValue() == child) return i;
        }
        return 0;
    }

    /**
     * Returns "" when the item is not under any segment. That includes a top-level segment row
     * itself, because isDescendant only looks below the ancestor.
     */
    private String findSegmentIdForItem(SegmentTreeItem item) {
        TreeItem<SegmentTreeItem> segParent = findSegmentParent(item);
        return (segParent != null && segParent.getValue() != null) ? segParent.getValue().getId() : "";
    }

    private TreeItem<SegmentTreeItem> findSegmentParent(SegmentTreeItem item) {
        return findSegmentParentInTree(segmentTree.getRoot(), item);
    }

    /**
     * Only direct children of current that are SEGMENT rows are checked, and the first one
     * containing the target is returned. The target must therefore be an element or subelement
     * row.
     */
    private TreeItem<SegmentTreeItem> findSegmentParentInTree(TreeItem<SegmentTreeItem> current, SegmentTreeItem target) {
        if (current == null || current.getValue() == null) return null;
        for (TreeItem<SegmentTreeItem> child : current.getChildren()) {
            if (child.getValue() != null && child.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                if (isDescendant(child, target)) return child;
            }
        }
        return null;
    }

    /**
     * Compares by reference and does not count the ancestor itself as a match.
     */
    private boolean isDescendant(TreeItem<SegmentTreeItem> ancestor, SegmentTreeItem target) {
        for (TreeItem<SegmentTreeItem> child : ancestor.getChildren()) {
            if (child.getValue() == target) return true;
            if (isDescendant(child, target)) return true;
        }
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Mapping load
    // ─────────────────────────────────────────────────────────────────────────

    private void loadMappingsCombo() {
        // If the earlier selection is gone from the reloaded list, the combo is cleared and then
        // set to currentMappingName only when that name is still listed. Otherwise it stays empty.
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        List<String> names = new ArrayList<>();
        for (MappingEntry e : all) names.add(e.getName());

        String current = mappingsCombo.getValue();
        mappingsCombo.getItems().setAll(names);
        // Restore previous selection if it still exists, else use currentMappingName
        if (current != null && names.contains(current)) {
            mappingsCombo.setValue(current);
        } else {
            mappingsCombo.setValue(null);
            if (currentMappingName != null && names.contains(currentMappingName)) {
                mappingsCombo.setValue(currentMappingName);
            }
        }
        updateMappingButtons();
    }

    private void selectMappingInCombo(String name) {
        // If no stored entry has this name, the combo still shows it, but the tree and the buttons
        // are left unchanged.
        if (name == null || name.isBlank()) return;
        mappingsCombo.setValue(name);
        // Load the mapping into the tree
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        for (MappingEntry entry : all) {
            if (name.equals(entry.getName())) {
                loadMappingIntoTree(entry);
                updateMappingButtons();
                return;
            }
        }
    }

    private void setupMappingsCombo() {
        mappingsCombo.setOnAction(event -> onMappingsComboAction(event));
        mappingsCombo.valueProperty().addListener((obs, oldVal, newVal) -> onMappingsComboValueChanged(obs, oldVal, newVal));
    }

    private void updateMappingButtons() {
        String selected = mappingsCombo.getValue();
        boolean hasSelection = selected != null && !selected.isBlank();
        deleteButton.setDisable(!hasSelection);
        renameButton.setDisable(!hasSelection);
        separatorsButton.setDisable(!hasSelection);
        menuExportMapping.setDisable(!hasSelection);
        // Runs later so that it reads mappingModified and the tree after the current handler has
        // finished updating them.
        Platform.runLater(this::updateSaveVisibility);
    }

    private void updateSegmentButtons() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        boolean hasSelection = selected != null && selected.getValue() != null;
        boolean isSegment = hasSelection && selected.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT;

        // Validate current transaction set state
        boolean noTransaction = currentTsRelease == null || currentTsRelease.isBlank()
                || currentTsNum == null || currentTsNum.isBlank()
                || segmentTree.getRoot() == null || segmentTree.getRoot().getChildren().isEmpty();

        // This only affects Delete. Edit and Properties need a selection but not a loaded
        // transaction set.
        boolean disableAll = noTransaction || !hasSelection;

        // Find the top-level segment node for the current selection
        TreeItem<SegmentTreeItem> segNode = null;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (hasSelection && root != null) {
            // Walks up until the node just under the root is reached. If the walk ends at a node
            // with no parent, for example the hidden root or a detached item, segNode is set to
            // null below.
            for (segNode = selected; segNode.getParent() != null && segNode.getParent() != root; segNode = segNode.getParent());
            if (segNode.getParent() != root) segNode = null;
        }

        // Envelope segments cannot be deleted
        boolean envelopeSelected = segNode != null && segNode.getValue() != null
                && SegmentTreeItem.isEnvelopeSegment(segNode.getValue().getId());
        boolean stSelected = envelopeSelected && "ST".equals(segNode.getValue().getId());

        // Edit button: disabled when no selection
        editSegmentButton.setDisable(!hasSelection);
        // Context menu: Properties enabled whenever a row is selected (even envelopes)
        treePropertiesItem.setDisable(!hasSelection);
        // Delete: disable for envelope segments
        treeDeleteSegmentItem.setDisable(disableAll || envelopeSelected);

        // Move up/down: only top-level segments can move
        boolean hasRoot = segmentTree.getRoot() != null;
        // These settings are replaced below when the selection is a segment and the tree has a
        // root.
        treeMoveUpItem.setDisable(!isSegment || !hasRoot);
        treeMoveDownItem.setDisable(!isSegment || !hasRoot);

        // First segment cannot move up, last cannot move down
        if (isSegment && hasRoot) {
            List<TreeItem<SegmentTreeItem>> rootChildren = segmentTree.getRoot().getChildren();
            // A SEGMENT row that is not directly under the root gives -1, which disables both
            // moves.
            int idx = rootChildren.indexOf(selected);
            treeMoveUpItem.setDisable(idx <= 0);
            treeMoveDownItem.setDisable(idx < 0 || idx >= rootChildren.size() - 1);
        }
        // Show Mapping: enabled when element or subelement is mapped
        boolean isElemOrSub = hasSelection && (
                selected.getValue().getRowType() == SegmentTreeItem.RowType.ELEMENT
                || selected.getValue().getRowType() == SegmentTreeItem.RowType.SUBELEMENT);
        // Show Mapping is enabled only when an output item exists under the key built for this
        // row.
        boolean isMapped = isElemOrSub && findOutputItemByKey(buildOutputItemId(selected.getValue())) != null;
        treeShowMappingItem.setDisable(!isMapped);
    }

    private void updateSaveVisibility() {
        boolean hasTree = segmentTree.getRoot() != null
                && !segmentTree.getRoot().getChildren().isEmpty();
        // A mapping that has never been named can always be saved while the tree has segments,
        // even if nothing was edited.
        boolean canSave = hasTree
                && (mappingModified || currentMappingName == null || currentMappingName.isBlank());
        saveButton.setDisable(!canSave);
        saveButton.setStyle(canSave
                ? "-fx-font-size: 12px; -fx-padding: 4 12 4 12; -fx-font-weight: bold; -fx-background-color: #4a90d9; -fx-text-fill: white;"
                : "-fx-font-size: 12px; -fx-padding: 4 12 4 12;");
        saveIcon.setIconColor(canSave ? Color.WHITE : Color.web("#888888"));
        // Synchronize File menu state with the Save button.
        menuFileSave.setDisable(!canSave);
        // Save As follows the same rule as Save, so it is unavailable while there are no changes.
        menuFileSaveAs.setDisable(!canSave);
    }

    private void showSaveButtons(boolean visible) {
        // The state is worked out again from the tree and the flags after the current handler.
        Platform.runLater(() -> updateSaveVisibility());
    }

    @FXML private void onToggleViewMode() {
        isOutputMode = !isOutputMode;
        if (isOutputMode) {
            viewModeButton.setText("EDI to CSV");
        } else {
            viewModeButton.setText("CSV to EDI");
        }
        viewModeButton.setStyle("-fx-font-size: 12px; -fx-padding: 3 10 3 10; -fx-background-color: #4a90d9; -fx-text-fill: white; -fx-font-weight: bold;");
        // Mark mapping as modified so Save button becomes available
        mappingModified = true;
        showSaveButtons(true);
    }

    private void updateViewModeButton() {
        if (isOutputMode) {
            viewModeButton.setText("EDI to CSV");
        } else {
            viewModeButton.setText("CSV to EDI");
        }
        viewModeButton.setStyle("-fx-font-size: 12px; -fx-padding: 3 10 3 10; -fx-background-color: #4a90d9; -fx-text-fill: white; -fx-font-weight: bold;");
    }

    @FXML private void onSaveCsvFieldNames() {
        onFileSave();
    }

    private void loadMappingIntoTree(MappingEntry entry) {
        // The name and view mode are set first, so the button text matches the entry before the
        // tree is built.
        currentMappingName = entry.getName();
        isOutputMode = entry.isViewMode();
        updateViewModeButton();
        parsedSegSep = entry.getSegmentSep();
        parsedElemSep = entry.getElementSep();
        parsedSubElemSep = entry.getSubelementSep();
        // The hidden root holds a blank SEGMENT value rather than null. The tree helpers stop at a
        // node whose value is null, so a null root would make every lookup fail.
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        root.setExpanded(true);
        for (MappedSegment seg : entry.getSegments()) {
            SegmentTreeItem segItem = new SegmentTreeItem(
                    SegmentTreeItem.RowType.SEGMENT, seg.getId(), seg.getName(), seg.getQualifier(), seg.getReq());
            segItem.setSelected(seg.isSelected());
            segItem.setRepeat(seg.getRepeat());
            segItem.setLoopLevel(seg.getLoopLevel());
            segItem.setLoopStart(seg.isLoopStart());
            TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segItem);
            segNode.setExpanded(true);
            for (MappedElement elem : seg.getElements()) {
                SegmentTreeItem elemItem = new SegmentTreeItem(
                        SegmentTreeItem.RowType.ELEMENT, elem.getId(), elem.getName(), elem.getQualifier(), elem.getReq());
                elemItem.setSelected(elem.isSelected());
                elemItem.setMandatory(elem.isMandatory());
                elemItem.setFunction(elem.getFunction());
                elemItem.setFunctionParameters(elem.getFunctionParameters());
                TreeItem<SegmentTreeItem> elemNode = new TreeItem<>(elemItem);
                // Segments start expanded and elements collapsed.
                elemNode.setExpanded(false);
                for (MappedSubelement sub : elem.getSubelements()) {
                    SegmentTreeItem subItem = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SUBELEMENT, sub.getId(), sub.getName(), sub.getQualifier(), sub.getReq());
                    subItem.setSelected(sub.isSelected());
                    subItem.setMandatory(sub.isMandatory());
                    subItem.setFunction(sub.getFunction());
                    subItem.setFunctionParameters(sub.getFunctionParameters());
                    elemNode.getChildren().add(new TreeItem<>(subItem));
                }
                segNode.getChildren().add(elemNode);
            }
            root.getChildren().add(segNode);
        }
        segmentTree.setRoot(root);
        segmentTree.setShowRoot(false);
        // Listeners are attached after every setSelected above, so building the tree does not
        // trigger the selection handlers.
        attachSelectionListeners(root);
        int count = root.getChildren().size();
        currentTsRelease = entry.getTsRelease();
        currentTsNum = entry.getTsNum();
        sourceMappingFile = entry.getSourceFile() != null ? entry.getSourceFile() : "";

        // Restore previously saved output items
        outputItems.clear();
        // Output items must be restored before rebuildCsvLineTree, because the CSV tree is built
        // from them.
        if (entry.getOutputItems() != null) {
            outputItems.addAll(entry.getOutputItems());
        }

        // Rebuild the right-hand CSV fields tree
        rebuildCsvLineTree();
        setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count + " segment(s).", false);
        // Append source mapping info if available
        if (!sourceMappingFile.isEmpty()) {
            // When a source file is known, this status replaces the one set just above.
            setStatus("Loaded mapping \"" + entry.getName() + "\" — " + count
                    + " segment(s) | Mapping based on: " + sourceMappingFile, false);
        }
        // Reset last, so loading a mapping does not count as an unsaved change.
        mappingModified = false;
        showSaveButtons(false);
    }

    private void clearReqValues(TreeItem<SegmentTreeItem> node) {
        // Segment rows keep their req value; only element and subelement rows are cleared.
        if (node.getValue() != null && node.getValue().getRowType() != SegmentTreeItem.RowType.SEGMENT) {
            node.getValue().setReq("");
        }
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            clearReqValues(child);
        }
    }

    /**
     * Each call adds new listeners. Calling it twice on the same items makes every handler fire
     * twice, so use it once per freshly built tree. A segment row gets both the segment listener
     * and, through collectCheckboxListeners, the checkbox listener.
     */
    private void attachSelectionListeners(TreeItem<SegmentTreeItem> root) {
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                segNode.getValue().selectedProperty().addListener((obs, oldVal, newVal) ->
                        onSegmentSelectionChanged(segNode, obs, oldVal, newVal));
            }
            collectCheckboxListeners(segNode);
        }
    }

    /**
     * Recursively attach a selection listener to every checkbox in the subtree
     * (segments, elements, subelements).
     */
    private void collectCheckboxListeners(TreeItem<SegmentTreeItem> node) {
        // A node with a null value stops the walk, so its children get no listeners.
        if (node.getValue() == null) return;
        SegmentTreeItem item = node.getValue();
        item.selectedProperty().addListener((obs, oldVal, newVal) ->
                onCheckboxSelectionChanged(item, obs, oldVal, newVal));
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            collectCheckboxListeners(child);
        }
    }

    /**
     * Map All — select all segments after confirmation.
     */
    private void onMapAll() {
        // Only top-level segment rows are set here. Element and subelement checkboxes are not
        // touched directly.
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || root.getChildren().isEmpty()) return;

        Alert confirm = new Alert(Alert.AlertType.WARNING);
        confirm.setTitle("Map All");
        confirm.setHeaderText(null);
        confirm.setContentText("Map all segments? This will check every segment and map all EDI elements and subelements.");
        confirm.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(mappingsCombo.getScene().getWindow());
        Optional<ButtonType> response = confirm.showAndWait();
        // The response is empty when the dialog is closed without pressing a button, which counts
        // as cancel.
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        suppressCsvTreeRebuild = true;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                segNode.getValue().setSelected(true);
            }
        }
        suppressCsvTreeRebuild = false;
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("All segments mapped.", false);
    }

    /**
     * Unmap All — clear all segment selections and remove all output items.
     */
    private void onUnmapAll() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null || root.getChildren().isEmpty()) return;

        Alert confirm = new Alert(Alert.AlertType.WARNING);
        confirm.setTitle("Unmap All");
        confirm.setHeaderText(null);
        confirm.setContentText("Unmap all segments? This will uncheck every segment and remove all mappings.");
        confirm.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        confirm.initOwner(mappingsCombo.getScene().getWindow());
        Optional<ButtonType> response = confirm.showAndWait();
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        suppressCsvTreeRebuild = true;
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            if (segNode.getValue() != null && segNode.getValue().getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                segNode.getValue().setSelected(false);
            }
        }
        suppressCsvTreeRebuild = false;
        // Cleared after the deselection loop and before the rebuild, so the CSV tree comes out
        // empty.
        outputItems.clear();
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("All segments unmapped.", false);
    }

    /**
     * Full rebuild of the CSV Lines tree from the left-side segment tree and the
     * output items.
     *
     * Envelope segments each get their own line; a loop-start segment opens a new
     * line that the following segments share; segments before any loop get one line
     * each. Every output item becomes a field on the line of its segment, repeated
     * as many times as the segment's repeat setting. Lines without fields are hidden.
     */
    private void rebuildCsvLineTree() {
        // Both are cleared first, so no field from an earlier build stays reachable through
        // fieldToOutput.
        csvLines.clear();
        fieldToOutput.clear();

        // segId|qualifier -> its line.
        // Qualifier is included so segments with the same ID but different
        // qualifiers get separate lines.
        Map<String, CsvLine> segKeyToLine = new LinkedHashMap<>();
        Map<String, Integer> segKeyToRepeat = new LinkedHashMap<>();
        List<CsvLine> orderedLines = new ArrayList<>();

        // Line opened by the most recent loop-start segment
        CsvLine currentLine = null;
        // Created only for fields whose segment is not in the left tree
        CsvLine defaultLine = null;

        TreeItem<SegmentTreeItem> treeRoot = segmentTree.getRoot();
        if (treeRoot != null) {
            for (TreeItem<SegmentTreeItem> segNode : treeRoot.getChildren()) {
                SegmentTreeItem segItem = segNode.getValue();
                if (segItem == null) continue;

                boolean envelope = SegmentTreeItem.isEnvelopeSegment(segItem.getId());
                String segLabel = segItem.getName() != null && !segItem.getName().isBlank()
                        ? segItem.getName() : segItem.getId();

                CsvLine line;
                // For example, with ISA, BEG, N1 (loop start), N3, N4 and SE in that order, the
                // lines are ISA, BEG, N1 (shared by N3 and N4) and SE. An envelope row does not
                // end the loop, so a plain segment after SE would still join the N1 line.
                if (envelope) {
                    // Envelope segment always gets its own fresh line
                    line = new CsvLine(segItem.getId(), segLabel);
                    orderedLines.add(line);
                } else if (segItem.isLoopStart()) {
                    // Loop start — new line shared by the following segments
                    currentLine = new CsvLine(segItem.getId(), segLabel);
                    orderedLines.add(currentLine);
                    line = currentLine;
                } else {
                    if (currentLine != null) {
                        line = currentLine;
                    } else {
                        // Not in a loop — one line per segment row
                        line = new CsvLine(segItem.getId(), segLabel);
                        orderedLines.add(line);
                    }
                }
                // A null qualifier is treated as "", so null and empty qualifiers share one key.
                String segKey = segItem.getId() + "|" + (segItem.getQualifier() != null ? segItem.getQualifier() : "");
                // When several rows share the same id and qualifier, the first row decides the
                // line and the repeat for all of them.
                segKeyToLine.putIfAbsent(segKey, line);
                // Remember the segment's repeat for field multiplication
                segKeyToRepeat.putIfAbsent(segKey, segItem.getRepeat());
            }
        }

        // Each output item adds one field per repeat on its segment's line
        for (MappedOutputItem out : outputItems) {
            String segKey = out.getSegmentId() + "|" + (out.getQualifier() != null ? out.getQualifier() : "");
            CsvLine owner = segKeyToLine.get(segKey);
            // This also catches items whose segment row was deleted, and items loaded when the
            // tree has no root.
            if (owner == null) {
                // Orphan field — outputItem whose segment has no matching row
                // in the left tree. Only this case gets a "Header" line.
                if (defaultLine == null) {
                    defaultLine = new CsvLine("", "Header");
                    orderedLines.add(defaultLine);
                }
                owner = defaultLine;
            }
            String baseName = out.getCsvFieldName() != null && !out.getCsvFieldName().isBlank()
                    ? out.getCsvFieldName() : out.getName();
            // An orphan field has no repeat entry, so it defaults to 1 and is then clamped like
            // any other value.
            int repeat = SegmentTreeItem.clampRepeat(segKeyToRepeat.getOrDefault(segKey, 1));
            for (int rep = 0; rep < repeat; rep++) {
                // For example, base name "Name" with repeat 3 gives "Name", "Name 2" and "Name 3",
                // with occurrences 0, 1 and 2.
                String fieldName = rep > 0 ? baseName + " " + (rep + 1) : baseName;
                CsvField fld = new CsvField(
                        out.getSegmentId(), out.getElementIndex(), out.getElementId(),
                        out.getParentElementId(), out.getName(), fieldName,
                        true, out.getFunction());
                fld.setParentElementIndex(out.getParentElementIndex());
                fld.setOccurrence(rep);
                owner.getFields().add(fld);
                // Only the first occurrence maps back to its output item; looking up later copies
                // returns null.
                if (rep == 0) {
                    fieldToOutput.put(fld, out);
                }
            }
        }

        // Only lines with at least one field are shown
        for (CsvLine line : orderedLines) {
            // A loop or envelope line with no mapped fields is dropped here, after the output
            // items have been placed.
            if (!line.getFields().isEmpty()) {
                csvLines.add(line);
            }
        }

        // Rebuild TreeTableView
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) {
            root = new TreeItem<>();
            csvLineTable.setRoot(root);
        }
        root.getChildren().clear();
        for (CsvLine line : csvLines) {
            TreeItem<Object> lineNode = new TreeItem<>(line);
            lineNode.setExpanded(true);
            for (CsvField field : line.getFields()) {
                lineNode.getChildren().add(new TreeItem<>(field));
            }
            root.getChildren().add(lineNode);
        }
    }

    /**
     * Map from the first occurrence of each CsvField to its originating MappedOutputItem,
     * filled by rebuildCsvLineTree.
     */
    private final Map<CsvField, MappedOutputItem> fieldToOutput = new IdentityHashMap<>();

    /**
     * The lookup is by identity, so only the exact field instance made by the last rebuild finds
     * its item. A field with equal contents does not, and neither does a field from an earlier
     * build.
     */
    private MappedOutputItem findOutputItemForField(CsvField field) {
        return field != null ? fieldToOutput.get(field) : null;
    }

}
