package com.lorrenex.xtranslator;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.Segment;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import java.util.List;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;

/**
 * Controller for the main window of xTranslator.
 *
 * <p>Manages the EDI transaction segment tree (via {@link EdiStructureLoader}),
 * the mapped output items and the translation history table.</p>
 */
@Slf4j
public class MainController {

    @FXML private ComboBox<String> mappingsCombo;
    @FXML private TreeTableView<SegmentTreeItem> segmentTree;
    @FXML private TableView<TranslationHistoryItem> translationHistoryTable;

    // ── Mapped output items ────────────────────────────────────────────────
    private final ObservableList<MappedOutputItem> outputItems = FXCollections.observableArrayList();

    private MenuItem histTranslateItem;
    private MenuItem histRulesItem;
    private MenuItem histOptionsItem;
    private MenuItem histWarningsItem;
    private MenuItem histClearItem;

    private final ObservableList<TranslationHistoryItem> historyItems = FXCollections.observableArrayList();

    // ── Current mapping state ─────────────────────────────────────────────

    /**
     * Name of the mapping currently open in the editor; {@code null} when no mapping is active.
     */
    private String currentMappingName = null;

    /**
     * True once any mutation (add / modify / delete segment) has been applied
     * since the mapping was last loaded or saved.
     */
    private boolean mappingModified = false;

    // ── EDI separators ────────────────────────────────────────────────────
    /** Segment separator currently in effect. Default "~". */
    private String parsedSegSep = "~";
    /** Element separator currently in effect. Default '*'. */
    private char parsedElemSep = '*';
    /** Sub-element separator currently in effect. Default ':'. */
    private char parsedSubElemSep = ':';

    /* ------------------------------------------------------------------ */
    /*  Transaction set selector                                            */
    /* ------------------------------------------------------------------ */

    /** Release of the currently loaded transaction structure; null when not loaded. */
    private String currentTsRelease;
    /** TS number of the currently loaded transaction structure; null when not loaded. */
    private String currentTsNum;

    /**
     * Removes the top-level segment that holds the selection, plus the deeper-level segments right
     * after it and every mapped output item tied to them, after the user confirms the full list.
     */
    private void onDeleteSegment() {
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) {
            setStatus("No segment selected to delete.", true);
            return;
        }
        // Walk up to the top-level segment node to operate at the segment scope.
        TreeItem<SegmentTreeItem> segNode = selected;
        // Stops at the direct child of root, so selecting an element or sub-element row still
        // deletes its whole segment.
        while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
            segNode = segNode.getParent();
        }
        // A node that never reaches root (detached or from another tree) ends with a null parent
        // and is rejected here.
        if (segNode == null || segNode.getParent() != root) {
            setStatus("Could not resolve segment to delete.", true);
            return;
        }
        SegmentTreeItem segItem = segNode.getValue();
        // A row with no value falls back to an empty id and loop level 0.
        String segId = segItem != null ? segItem.getId() : "";
        // Envelope segments cannot be deleted.
        if (SegmentTreeItem.isEnvelopeSegment(segId)) {
            setStatus("Envelope segment " + segId + " cannot be deleted.", true);
            return;
        }
        int baseLevel = (segItem != null) ? segItem.getLoopLevel() : 0;

        // Gather the segment node + every consecutive deeper-level descendant
        // (nested loop segments) that follow it.
        java.util.List<TreeItem<SegmentTreeItem>> segmentNodes = new java.util.ArrayList<>();
        segmentNodes.add(segNode);
        List<TreeItem<SegmentTreeItem>> rootChildren = root.getChildren();
        int siblingIdx = rootChildren.indexOf(segNode);
        // Nested loop segments are flat siblings under root, told apart only by loop level. For
        // levels [1 (selected), 2, 3, 2, 1], the first four are gathered and the scan stops at the
        // next level-1 row.
        for (int i = siblingIdx + 1; i < rootChildren.size(); i++) {
            TreeItem<SegmentTreeItem> next = rootChildren.get(i);
            SegmentTreeItem nextItem = next.getValue();
            // A row with no value also ends the run, so nothing past it is deleted.
            if (nextItem == null || nextItem.getLoopLevel() <= baseLevel) break;
            segmentNodes.add(next);
        }

        // Compose the list of output items tied to any of these segment nodes.
        // Mapped-item ids start with "<segId>|<qualifier>|", so we match that
        // prefix per node.
        java.util.List<String> detailLines = new java.util.ArrayList<>();
        java.util.List<MappedOutputItem> toRemove = new java.util.ArrayList<>();
        for (TreeItem<SegmentTreeItem> node : segmentNodes) {
            SegmentTreeItem item = node.getValue();
            if (item == null) continue;
            String qualifier = item.getQualifier() != null ? item.getQualifier() : "";
            String qualSuffix = qualifier.isBlank() ? "" : " (" + qualifier + ")";
            // The deleted segment itself is not indented; the nested segments get four spaces.
            detailLines.add("        ".substring(0, (node == segNode) ? 0 : 4) +
                    "Segment " + item.getId() + qualSuffix +
                    (item.getName() != null && !item.getName().isBlank()
                    ? " [" + item.getName() + "]" : ""));
            // Walk segment → element → sub-element subtree and indent children
            // per their depth so the user can see what's nested under each row.
            for (TreeItem<SegmentTreeItem> elemNode : node.getChildren()) {
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) continue;
                detailLines.add("        - Element " + indexOfChild(node, elemItem) +
                        ": " + elemItem.getName() +
                        (elemItem.getQualifier() != null && !elemItem.getQualifier().isBlank()
                                ? " (" + elemItem.getQualifier() + ")" : ""));
                for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                    SegmentTreeItem subItem = subNode.getValue();
                    if (subItem == null) continue;
                    detailLines.add("            - Subelement " +
                            indexOfChild(elemNode, subItem) + ": " + subItem.getName());
                }
            }
            // The trailing bar keeps one qualifier from matching another that starts with it. With
            // id "N1" and qualifier "ST" the prefix is "N1|ST|", which does not match items of
            // qualifier "S". An empty qualifier gives "N1||".
            String prefix = item.getId() + "|" + qualifier + "|";
            for (MappedOutputItem out : outputItems) {
                // Two gathered nodes can share id and qualifier. The contains check lists and
                // counts each item only once.
                if (out.getId() != null && out.getId().startsWith(prefix) && !toRemove.contains(out)) {
                    toRemove.add(out);
                }
            }
        }
        // The count shown here is the same count removed and reported in the status line.
        detailLines.add("Mapped output items (" + toRemove.size() + "):");
        for (MappedOutputItem out : toRemove) {
            // The CSV field name is preferred, and the item name is used when it is null or blank.
            String fieldName = (out.getCsvFieldName() != null && !out.getCsvFieldName().isBlank())
                    ? out.getCsvFieldName()
                    : out.getName();
            detailLines.add("        - " + fieldName + "  (" + out.getDisplayName() + ")");
        }
        StringBuilder sb = new StringBuilder();
        for (String l : detailLines) sb.append(l).append('\n');

        Dialog<ButtonType> confirm = new Dialog<>();
        confirm.setTitle("Delete Segment");
        confirm.setHeaderText("Delete segment \"" + segId +
                "\" and all nested items listed below? This cannot be undone.");
        confirm.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Show the verbose listing in a scrollable, read-only TextArea.
        javafx.scene.control.TextArea listArea = new javafx.scene.control.TextArea(sb.toString());
        listArea.setEditable(false);
        listArea.setWrapText(false);
        listArea.setPrefSize(600, 340);
        confirm.getDialogPane().setContent(listArea);
        // The combo must already be in a scene with a window. The dialog is owned by the main
        // window.
        confirm.initOwner(mappingsCombo.getScene().getWindow());

        Optional<ButtonType> response = confirm.showAndWait();
        // Closing the dialog without a button gives an empty result and counts as cancel. Nothing
        // is changed unless OK is pressed.
        if (response.isEmpty() || response.get() != ButtonType.OK) return;

        // Output items go first and the segment rows after, and the CSV line tree is rebuilt only
        // after both lists have changed.
        outputItems.removeAll(toRemove);
        root.getChildren().removeAll(segmentNodes);
        rebuildCsvLineTree();
        mappingModified = true;
        showSaveButtons(true);
        setStatus("Deleted segment " + segId +
                (segmentNodes.size() > 1 ? " and " + (segmentNodes.size() - 1) + " nested segment(s)" : "") +
                (toRemove.isEmpty() ? "" : " and " + toRemove.size() + " mapped item(s)") +
                ".", false);
    }

    /**
     * Moves only top-level segments. Loop levels are not touched, so a nested segment can end up
     * under a different parent loop.
     */
    private void onTreeMoveUp() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        // An index of -1 means an element or sub-element row is selected. An index of 0 means the
        // row is already first. Both do nothing.
        if (idx <= 0) return;
        children.remove(idx);
        children.add(idx - 1, selected);
        // The row is selected again after the remove and add.
        segmentTree.getSelectionModel().select(selected);
        mappingModified = true;
        showSaveButtons(false);
    }

    private void onTreeClone() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        SegmentTreeItem orig = selected.getValue();
        // Only segment rows can be cloned, not element or sub-element rows.
        if (orig == null || orig.getRowType() != SegmentTreeItem.RowType.SEGMENT) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;

        // Duplicate the segment's properties, including the non-displayed ones.
        SegmentTreeItem clone = new SegmentTreeItem(orig.getRowType(), orig.getId(),
                orig.getName(), orig.getQualifier(), orig.getReq());
        clone.setLoopLevel(orig.getLoopLevel());
        clone.setLoopStart(orig.isLoopStart());
        clone.setMandatory(orig.isMandatory());
        clone.setRepeat(orig.getRepeat());
        clone.setFunction(orig.getFunction());
        clone.setFunctionParameters(orig.getFunctionParameters());
        // Overwrites the name given to the constructor, so "ABC" becomes "ABC - copy".
        clone.nameProperty().set(orig.getName() + " - copy");

        // Copy all child TreeItem nodes by reference — no deep clone of children.
        TreeItem<SegmentTreeItem> cloneNode = new TreeItem<>(clone);
        for (TreeItem<SegmentTreeItem> child : selected.getChildren()) {
            cloneNode.getChildren().add(child);
        }

        // Insert clone immediately after selected.
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        children.remove(idx);
        children.add(idx + 1, selected);
        children.add(idx + 1, cloneNode);
        segmentTree.getSelectionModel().select(cloneNode);

        mappingModified = true;
        showSaveButtons(false);
    }

    private void onTreeMoveDown() {
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null) return;
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;
        ObservableList<TreeItem<SegmentTreeItem>> children = root.getChildren();
        int idx = children.indexOf(selected);
        // Does nothing for a non-top-level row (-1) or for the last row.
        if (idx < 0 || idx >= children.size() - 1) return;
        children.remove(idx);
        children.add(idx + 1, selected);
        segmentTree.getSelectionModel().select(selected);
        mappingModified = true;
        showSaveButtons(false);
    }

    /* ================================================================== */
    /*  Add Segment / Add Nested Segment                                    */
    /* ================================================================== */

    /**
     * Opens the Add Segment dialog (envelope segments are not offered) and, if
     * the user picks a segment, inserts the corresponding subtree after the
     * selected top-level segment, or at the end when nothing is selected.
     */
    private void onAddSegment() {
        // false keeps the loop level that the structure loader assigns.
        onAddSegmentInternal(false);
    }

    /**
     * Same as {@link #onAddSegment()}, but the new segment gets the loop level
     * of the selected top-level segment plus one.
     */
    private void onAddNestedSegment() {
        // true sets the new segment's loop level to the selected segment's level plus one.
        onAddSegmentInternal(true);
    }

    /**
     * Pops up the modal separators dialog so the user can pick segment, element
     * and sub-element separators. When they were changed, the chosen separators
     * are stored in this controller and, if a mapping is open, saved with it.
     */
    @FXML
    private void onShowSeparators() {
        try {
            // Resolve current mapping (may be null if none is opened)
            MappingEntry currentMapping = null;
            if (currentMappingName != null && !currentMappingName.isBlank()) {
                // Loads every stored mapping and takes the first whose name matches. With no
                // match, currentMapping stays null and the new separators are only kept in memory.
                List<MappingEntry> allMappings = com.lorrenex.xtranslator.MappingService.getInstance().loadAll();
                for (MappingEntry m : allMappings) {
                    if (currentMappingName.equals(m.getName())) {
                        currentMapping = m;
                        break;
                    }
                }
            }

            com.lorrenex.xtranslator.SeparatorsController sepController =
                    new com.lorrenex.xtranslator.SeparatorsController();
            sepController.setMapping(currentMapping);

            FXMLLoader loader = new FXMLLoader(getClass().getResource("SeparatorsDialog.fxml"));
            loader.setController(sepController);
            Parent root = loader.load();

            Stage stage = new Stage();
            stage.setTitle("EDI Separators");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.showAndWait();

            // After dialog closes, sync the new separators back.
            String newSegmentSep = sepController.getSelectedSegmentSep();
            char newElementSep = sepController.getSelectedElementSep();
            char newSubelementSep = sepController.getSelectedSubelementSep();
            if (sepController.isModified()) {
                parsedSegSep = newSegmentSep;
                parsedElemSep = newElementSep;
                parsedSubElemSep = newSubelementSep;
                if (currentMapping != null) {
                    currentMapping.setSegmentSep(newSegmentSep);
                    currentMapping.setElementSep(newElementSep);
                    currentMapping.setSubelementSep(newSubelementSep);
                    // The new separators are written to the stored mapping right away, without
                    // waiting for an explicit save, and the modified flag is cleared after that.
                    com.lorrenex.xtranslator.MappingService.getInstance().saveMapping(currentMapping);
                    mappingModified = false;
                }
                setStatus("Separators updated.", false);
            } else {
                setStatus("Separators unchanged.", false);
            }
        } catch (Exception e) {
            log.error("Error opening separators dialog", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error");
            alert.setHeaderText(null);
            alert.setContentText("Failed to open separators dialog: " + e.getMessage());
            alert.showAndWait();
        }
    }

    private void onAddSegmentInternal(boolean nested) {
        // Both release and TS number are needed to list the segments and build one. Blank counts
        // as missing.
        if (currentTsRelease == null || currentTsRelease.isBlank()
                || currentTsNum == null || currentTsNum.isBlank()) {
            setStatus("No transaction loaded — cannot add a segment.", true);
            return;
        }
        TreeItem<SegmentTreeItem> root = segmentTree.getRoot();
        if (root == null) return;

        EdiStructureLoader loader = new EdiStructureLoader();
        List<com.lorrenex.xtranslator.model.Segment> segments =
                loader.listSegments(currentTsRelease, currentTsNum).stream()
                        .filter(s -> !SegmentTreeItem.isEnvelopeSegment(s.getSegmId()))
                        .toList();
        if (segments.isEmpty()) {
            setStatus("No segments available for " + currentTsRelease + " / " + currentTsNum + ".", true);
            return;
        }

        Segment picked;
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("AddSegmentView.fxml"));
            Parent dialogRoot = fxmlLoader.load();
            AddSegmentController dialogCtrl = fxmlLoader.getController();
            dialogCtrl.setSegments(segments);
            Stage stage = new Stage();
            stage.setTitle(nested ? "Add Nested Segment" : "Add Segment");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(mappingsCombo.getScene().getWindow());
            stage.setScene(new Scene(dialogRoot));
            stage.showAndWait();
            // A null result means the dialog was closed without a pick.
            picked = dialogCtrl.getResult();
        } catch (Exception e) {
            log.error("Failed to load Add Segment dialog", e);
            setStatus("Error loading Add Segment dialog.", true);
            return;
        }
        if (picked == null) return;

        TreeItem<SegmentTreeItem> newNode =
                loader.buildSegmentNode(currentTsRelease, currentTsNum, picked.getSegmId());
        if (newNode == null) {
            setStatus("Could not build segment " + picked.getSegmId() + ".", true);
            return;
        }

        // Tag the new subtree's loop level:
        //   - Nested variant: the selected segment's loopLevel + 1 (1 when
        //     nothing is selected).
        //   - Regular variant: the loop level is left unchanged.
        if (nested) {
            TreeItem<SegmentTreeItem> selected =
                    segmentTree.getSelectionModel().getSelectedItem();
            // With no selection, or a selection that does not resolve to a top-level segment, the
            // level is 1. A selected segment at level 2 gives 3.
            int nestedLevel = 1;
            if (selected != null) {
                // Walk up to the top-level segment ancestor.
                TreeItem<SegmentTreeItem> segNode = selected;
                while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
                    segNode = segNode.getParent();
                }
                if (segNode != null && segNode.getParent() == root && segNode.getValue() != null) {
                    nestedLevel = segNode.getValue().getLoopLevel() + 1;
                }
            }
            // Only the segment row's loop level is set; its element and sub-element rows keep
            // theirs.
            newNode.getValue().setLoopLevel(nestedLevel);
        }

        // Insertion point: if a segment is selected (any level), insert the new
        // subtree immediately AFTER the selected top-level segment. Otherwise
        // append to the end. Both variants insert at the root level.
        TreeItem<SegmentTreeItem> selected =
                segmentTree.getSelectionModel().getSelectedItem();
        // Default is to append. With five top-level rows and the second one (index 1) or any of
        // its elements selected, the new subtree goes at index 2.
        int insertIndex = root.getChildren().size();
        if (selected != null) {
            TreeItem<SegmentTreeItem> segNode = selected;
            while (segNode != null && segNode.getParent() != null && segNode.getParent() != root) {
                segNode = segNode.getParent();
            }
            if (segNode != null && segNode.getParent() == root) {
                insertIndex = root.getChildren().indexOf(segNode) + 1;
            }
        }
        root.getChildren().add(insertIndex, newNode);
        // Wire listeners so the new tree item participates in mapping like
        // any loaded segment.
        attachNodeSelectionListeners(newNode);
        segmentTree.getSelectionModel().select(newNode);

        mappingModified = true;
        showSaveButtons(true);
        setStatus("Added segment " + picked.getSegmId() + ".", false);
    }

    /**
     * Attaches per-node listeners (selection + checkbox) so newly-added subtrees
     * via {@link #onAddSegmentInternal} participate in mapping. The segment node
     * itself gets a selection listener when it represents a segment.
     */
    private void attachNodeSelectionListeners(TreeItem<SegmentTreeItem> segNode) {
        SegmentTreeItem item = segNode.getValue();
        // Only a segment row gets the selection listener. Checkbox listeners are collected over
        // the whole subtree.
        if (item != null && item.getRowType() == SegmentTreeItem.RowType.SEGMENT) {
            item.selectedProperty().addListener((obs, oldVal, newVal) ->
                    _lambda$attachNodeSelectionListeners$0(segNode, obs, oldVal, newVal));
        }
        collectCheckboxListeners(segNode);
    }

    /**
     * Live filter — currently a no-op.
     */
    private void setupFilter() {
    }

    /**
     * One-time setup of the Translation History table.
     * <ul>
     *   <li>Binds the table to {@link #historyItems}.</li>
     *   <li>Builds the context menu: Translate | Rules, Options | Show Warnings | Clear.</li>
     *   <li>Configures the cell value factories of the five columns and the
     *       cell factory of the warnings column.</li>
     * </ul>
     */
    private void setupTranslationHistoryTable() {
        // The table is bound to the list itself, so adding to or clearing historyItems updates the
        // rows directly.
        translationHistoryTable.setItems(historyItems);

        // Empty-state placeholder shown when the history is empty.
        Label emptyPlaceholder = new Label("Right click to get context popup menu");
        emptyPlaceholder.setStyle("-fx-text-fill: #888;");
        translationHistoryTable.setPlaceholder(emptyPlaceholder);

        // ── Context menu ────────────────────────────────────────────────
        ContextMenu historyContextMenu = new ContextMenu();
        histTranslateItem = new MenuItem("Translate");
        javafx.scene.control.SeparatorMenuItem sep1 = new javafx.scene.control.SeparatorMenuItem();
        histRulesItem = new MenuItem("Rules");
        histOptionsItem = new MenuItem("Options");
        javafx.scene.control.SeparatorMenuItem sep2 = new javafx.scene.control.SeparatorMenuItem();
        histWarningsItem = new MenuItem("Show Warnings");
        javafx.scene.control.SeparatorMenuItem sep3 = new javafx.scene.control.SeparatorMenuItem();
        histClearItem = new MenuItem("Clear");
        historyContextMenu.getItems().addAll(
                histTranslateItem,
                sep1,
                histRulesItem,
                histOptionsItem,
                sep2,
                histWarningsItem,
                sep3,
                histClearItem);

        histTranslateItem.setOnAction(e -> _lambda$setupTranslationHistoryTable$0(e));
        histRulesItem.setOnAction(e -> _lambda$setupTranslationHistoryTable$1(e));
        histOptionsItem.setOnAction(e -> _lambda$setupTranslationHistoryTable$2(e));
        histClearItem.setOnAction(e -> _lambda$setupTranslationHistoryTable$3(e));
        histWarningsItem.setOnAction(e -> _lambda$setupTranslationHistoryTable$4(e));
        // Runs each time the context menu opens.
        historyContextMenu.setOnShowing(e -> _lambda$setupTranslationHistoryTable$5(e));

        translationHistoryTable.setContextMenu(historyContextMenu);

        // ── Column cell value factories ──────────────────────────────────
        TableColumn<TranslationHistoryItem, String> colInput =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(0);
        TableColumn<TranslationHistoryItem, String> colOutput =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(1);
        TableColumn<TranslationHistoryItem, String> colMapping =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(2);
        TableColumn<TranslationHistoryItem, Integer> colTotalRows =
                (TableColumn<TranslationHistoryItem, Integer>) translationHistoryTable.getColumns().get(3);
        TableColumn<TranslationHistoryItem, String> colWarnings =
                (TableColumn<TranslationHistoryItem, String>) translationHistoryTable.getColumns().get(4);

        colInput.setCellValueFactory(c -> _lambda$setupTranslationHistoryTable$6(c));
        colOutput.setCellValueFactory(c -> _lambda$setupTranslationHistoryTable$7(c));
        colMapping.setCellValueFactory(c -> _lambda$setupTranslationHistoryTable$8(c));
        colTotalRows.setCellValueFactory(c -> _lambda$setupTranslationHistoryTable$9(c));
        colWarnings.setCellValueFactory(c -> _lambda$setupTranslationHistoryTable$10(c));

        colWarnings.setCellFactory(col -> _lambda$setupTranslationHistoryTable$11(col));
    }

    /**
     * Opens the full-warnings dialog for the given translation history row.
     * Renders the row's {@code warnings} field inside a scrollable, read-only
     * TextArea with Copy and Close buttons.
     */
    private void onShowWarnings(TranslationHistoryItem item) {
        // A null warnings value shows as an empty text area. Leading and trailing whitespace is
        // removed.
        String body = item.getWarnings() == null ? "" : item.getWarnings().strip();

        TextArea text = new TextArea(body);
        text.setEditable(false);
        text.setWrapText(true);
        text.setPrefSize(950, 550);

        org.kordamp.ikonli.javafx.FontIcon copyIcon =
                new org.kordamp.ikonli.javafx.FontIcon(FontAwesomeSolid.CLIPBOARD);
        copyIcon.setIconSize(13);
        Button copyBtn = new Button("Copy");
        copyBtn.setGraphic(copyIcon);
        copyBtn.setOnAction(e -> _lambda$onShowWarnings$0(text, e));
        Button closeBtn = new Button("Close");
        closeBtn.setOnAction(e -> _lambda$onShowWarnings$1(text, e));

        HBox toolbar = new HBox(8, copyBtn, closeBtn);
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        toolbar.setStyle("-fx-padding: 6 10 6 10;");

        VBox layout = new VBox(0, text, toolbar);
        layout.setPadding(new Insets(6));

        Dialog<ButtonType> dlg = new Dialog<>();
        dlg.setTitle("Warnings");
        dlg.setHeaderText(null);
        dlg.getDialogPane().setContent(layout);
        dlg.getDialogPane().setPrefSize(970, 570);
        // With no scene yet, the dialog has no owner and is not modal.
        Stage owner = mappingsCombo.getScene() == null ? null : (Stage) mappingsCombo.getScene().getWindow();
        if (owner != null) {
            dlg.initOwner(owner);
            dlg.initModality(Modality.APPLICATION_MODAL);
        }
        // The pane has no button types, so the Close button in the toolbar is the dialog's own way
        // to close it.
        dlg.showAndWait();
    }

}
