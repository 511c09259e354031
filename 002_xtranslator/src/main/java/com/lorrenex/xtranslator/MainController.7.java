package com.lorrenex.xtranslator;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

public class MainController {

    @FXML
    private ComboBox<String> mappingsCombo;

    // --- Segment Tree ---
    @FXML
    private TreeTableView<SegmentTreeItem> segmentTree;

    @FXML
    private TreeTableColumn<SegmentTreeItem, String> treeRepeatCol;

    @FXML
    private TreeTableView<Object> csvLineTable;

    @FXML
    private Button editCsvButton;

    // --- Translation History ---
    @FXML
    private TableView<TranslationHistoryItem> translationHistoryTable;

    // --- Model ---
    private final ObservableList<MappedOutputItem> outputItems = FXCollections.observableArrayList();
    private final ObservableList<CsvLine> csvLines = FXCollections.observableArrayList();

    // --- Context menu items needing enable/disable ---
    private MenuItem moveUpItem, moveDownItem, deleteItem;
    private MenuItem saveAllContextItem;
    private MenuItem showMappingCsvItem, editCsvNameItem;

    // --- Mapping state ---
    private String currentMappingName = null;
    private boolean mappingModified = false;
    private String sourceMappingFile = "";

    // Identity map from each CsvField to its backing MappedOutputItem.
    private final Map<CsvField, MappedOutputItem> fieldToOutput = new IdentityHashMap<>();

    /** Returns the field currently selected in the CSV treetable, or null if no field is selected. */
    private CsvField selectedCsvField() {
        TreeItem<Object> sel = (TreeItem<Object>) csvLineTable.getSelectionModel().getSelectedItem();
        Object val = sel != null ? sel.getValue() : null;
        return val instanceof CsvField f ? f : null;
    }

    /** Returns {fieldIndex, fieldCount} of {@code field} within its parent line, or {-1, 0} if orphaned. */
    private int[] fieldPositionWithinLine(CsvField field) {
        // {-1, 0} is returned both for null and for a field in no line, and callers treat both as
        // "no position".
        if (field == null) return new int[]{-1, 0};
        for (CsvLine line : csvLines) {
            // List.indexOf compares with equals(), not identity as fieldToOutput does.
            int idx = line.getFields().indexOf(field);
            if (idx >= 0) return new int[]{idx, line.getFields().size()};
        }
        return new int[]{-1, 0};
    }

    /** Swaps the selected field with its neighbor in the given direction and updates the output model. */
    private void moveSelectedField(int dir) {
        CsvField field = selectedCsvField();
        if (field == null) return;
        CsvLine line = null;
        int idx = -1;
        for (CsvLine l : csvLines) {
            int i = l.getFields().indexOf(field);
            if (i >= 0) { line = l; idx = i; break; }
        }
        if (line == null) return;
        int target = idx + dir;
        if (target < 0 || target >= line.getFields().size()) return;

        CsvField other = line.getFields().get(target);

        // Reorder corresponding output items
        MappedOutputItem outA = findOutputItemForField(field);
        MappedOutputItem outB = findOutputItemForField(other);
        // Output items are swapped only when both fields are mapped. If either is unmapped, the
        // output order stays unchanged, but the mapping is still marked modified and the CSV tree
        // is rebuilt.
        if (outA != null && outB != null) {
            int ia = outputItems.indexOf(outA);
            int ib = outputItems.indexOf(outB);
            if (ia >= 0 && ib >= 0) {
                outputItems.set(ia, outB);
                outputItems.set(ib, outA);
            }
        }

        mappingModified = true;
        showSaveButtons(true);
        // Rebuilding replaces the tree items, which drops the selection. The moved field is
        // selected again by identity.
        rebuildCsvLineTree();
        reselectField(field);
    }

    /** Navigates to the output tree row that this CSV field maps to. */
    private void onCsvShowMapping() {
        CsvField field = selectedCsvField();
        if (field == null) return;
        MappedOutputItem out = findOutputItemForField(field);
        if (out == null) return;

        // Find the segment tree item for this output
        SegmentTreeItem target = findSegmentItemForOutput(out);
        TreeItem<SegmentTreeItem> node = findTreeNodeByValue(target);
        // target may be null when no segment item exists for the output. findTreeNodeByValue then
        // returns null and nothing is selected.
        if (node != null) {
            segmentTree.getSelectionModel().select(node);
            revealSegmentNode(node);
        }
    }

    /** Opens inline edit on the selected CSV line or field name. */
    private void onCsvEditName() {
        TreeItem<Object> selected = csvLineTable.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) return;

        Object val = selected.getValue();
        // Line rows edit column 0 and field rows edit column 1, so this depends on the column
        // order of the CSV table.
        TreeTableColumn<Object, String> col = (val instanceof CsvLine)
                ? (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(0)
                : (TreeTableColumn<Object, String>) csvLineTable.getColumns().get(1);
        int visualRow = findCsvVisualRow(selected);
        // The row is -1 when the item sits under a collapsed line, and then no edit starts.
        if (visualRow >= 0) {
            csvLineTable.edit(visualRow, col);
        }
    }

    /** Returns the visual row index of an item in the CSV treetable, or -1 if not found. */
    private int findCsvVisualRow(TreeItem<Object> target) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null || target == null) return -1;
        return findCsvVisualRow(root, target, 0);
    }

    /**
     * Rows are counted as the table lays them out, with the root's first child as row 0. An
     * expanded child's subtree is searched starting one row below it. If the target is not found
     * there, all of that child's descendants are added to the count. For example, with line L1
     * expanded over 3 fields followed by line L2, L1 is row 0, its fields are rows 1 to 3, and L2
     * is row 4.
     */
    private int findCsvVisualRow(TreeItem<Object> parent, TreeItem<Object> target, int currentRow) {
        for (TreeItem<Object> child : parent.getChildren()) {
            if (child == target) return currentRow;
            if (child.isExpanded()) {
                int result = findCsvVisualRow(child, target, currentRow + 1);
                if (result != -1) return result;
                currentRow += countCsvDescendants(child);
            }
            currentRow++;
        }
        return -1;
    }

    /**
     * This counts every descendant, whether or not intermediate nodes are expanded, because the
     * caller only uses it for nodes it has already seen as expanded.
     */
    private int countCsvDescendants(TreeItem<Object> node) {
        int count = 0;
        for (TreeItem<Object> child : node.getChildren()) {
            count += 1 + countCsvDescendants(child);
        }
        return count;
    }

    /** Navigates to the CSV field that maps to the selected output element. */
    private void onTreeShowMapping() {
        TreeItem<SegmentTreeItem> selected = segmentTree.getSelectionModel().getSelectedItem();
        if (selected == null || selected.getValue() == null) return;
        SegmentTreeItem item = selected.getValue();
        // Only ELEMENT and SUBELEMENT rows can map to a CSV field.
        if (item.getRowType() != SegmentTreeItem.RowType.ELEMENT
                && item.getRowType() != SegmentTreeItem.RowType.SUBELEMENT) return;

        MappedOutputItem out = findOutputItemByKey(buildOutputItemId(item));
        if (out == null) return;

        TreeItem<Object> fieldNode = findCsvNodeForOutput(out);
        if (fieldNode != null) {
            TreeItem<Object> lineNode = fieldNode.getParent();
            if (lineNode != null) lineNode.setExpanded(true);
            csvLineTable.getSelectionModel().select(fieldNode);
            // The scroll is deferred until after the current event so that the row index reflects
            // the expansion just made. getRow returns -1 while the node sits under a collapsed
            // ancestor.
            Platform.runLater(() -> scrollToRow(csvLineTable, fieldNode));
        }
    }

    /** Expands ancestors of the node and schedules a scroll into view. */
    private void revealSegmentNode(TreeItem<SegmentTreeItem> node) {
        // Every ancestor is expanded so that getRow can find the node once the scroll runs.
        for (TreeItem<SegmentTreeItem> ancestor = node.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            ancestor.setExpanded(true);
        }
        Platform.runLater(() -> scrollToRow(segmentTree, node));
    }

    /** Scrolls a TreeTableView so that the given node is visible. */
    private static <T> void scrollToRow(TreeTableView<T> tree, TreeItem<T> node) {
        // A negative row means the node is not currently visible, so no scroll happens.
        int row = tree.getRow(node);
        if (row >= 0) tree.scrollTo(row);
    }

    /** Finds a tree item by its value. */
    private TreeItem<SegmentTreeItem> findTreeNodeByValue(SegmentTreeItem value) {
        if (value == null || segmentTree.getRoot() == null) return null;
        return findTreeNodeIn(segmentTree.getRoot(), value);
    }

    private TreeItem<SegmentTreeItem> findTreeNodeIn(TreeItem<SegmentTreeItem> node, SegmentTreeItem value) {
        // Matching is by reference, not equals().
        if (node.getValue() == value) return node;
        for (TreeItem<SegmentTreeItem> child : node.getChildren()) {
            TreeItem<SegmentTreeItem> found = findTreeNodeIn(child, value);
            if (found != null) return found;
        }
        return null;
    }

    /** Finds the CSV field tree node whose mapping lookup resolves to the given output item. */
    private TreeItem<Object> findCsvNodeForOutput(MappedOutputItem out) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) return null;
        for (TreeItem<Object> lineNode : root.getChildren()) {
            for (TreeItem<Object> fieldNode : lineNode.getChildren()) {
                // Line nodes are never keys here. Field nodes without a mapping return null, which
                // never equals a non-null out.
                if (fieldToOutput.get(fieldNode.getValue()) == out) return fieldNode;
            }
        }
        return null;
    }

    /** Re-selects a specific field in the CSV tree. */
    private void reselectField(CsvField field) {
        TreeItem<Object> root = csvLineTable.getRoot();
        if (root == null) return;
        for (TreeItem<Object> lineNode : root.getChildren()) {
            for (TreeItem<Object> fieldNode : lineNode.getChildren()) {
                if (fieldNode.getValue() == field) {
                    csvLineTable.getSelectionModel().select(fieldNode);
                    return;
                }
            }
        }
    }

    // --- Segment Checkbox Listener ---
    private void onSegmentCheckboxChanged(SegmentTreeItem item,
                                          ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        onTreeCheckboxChanged(item);
    }

    // --- Segment Selection Listener ---
    private void handleSegmentSelectionChange(TreeItem<SegmentTreeItem> segNode,
                                                       ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        propagateSelection(segNode, newVal);
    }

    // --- Mapping Combo ---
    private void onMappingsComboChanged(
            ObservableValue<? extends String> obs, String oldVal, String newVal) {
        updateMappingButtons();
    }

    private void onMappingsComboAction(ActionEvent event) {
        String selected = mappingsCombo.getValue();
        // Clearing the combo also forgets the source mapping file.
        if (selected == null || selected.isBlank()) {
            sourceMappingFile = "";
            updateMappingButtons();
            return;
        }
        // Entries are reloaded on each action. Names match exactly, and the first match wins. An
        // unknown name changes nothing.
        List<MappingEntry> all = MappingService.getInstance().loadAll();
        for (MappingEntry entry : all) {
            if (selected.equals(entry.getName())) {
                // loadMappingIntoTree can change mappingModified. The flag is saved and restored
                // around the load, so choosing an entry in the combo leaves the modified state as
                // it was.
                boolean wasModified = mappingModified;
                loadMappingIntoTree(entry);
                mappingModified = wasModified;
                updateMappingButtons();
                return;
            }
        }
    }

    private void onLicenseWindowClosed(WindowEvent e) {
        updateWindowTitle();
    }

    // --- Helper methods ---

    private static void closeWarningsWindow(TextArea area, ActionEvent e) {
        Stage stage = (Stage) area.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }

    private void copyWarnings(TextArea area, ActionEvent e) {
        area.copy();
        setStatus("Warnings copied to clipboard.", false);
    }

    private TableCell<TranslationHistoryItem, String> createWarningsCell(
            TableColumn<TranslationHistoryItem, String> col) {
        return new TableCell<>() {
            // One HBox lives for the life of the cell and is refilled with setAll on each update,
            // because cells are reused for different rows.
            private final HBox box = new HBox(6);

            @Override
            protected void updateItem(String warnings, boolean empty) {
                super.updateItem(warnings, empty);
                getChildren().clear();
                // Reused cells must drop their old graphic when they become empty or lose their
                // row item. Otherwise a stale warning count would stay visible.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                if (warnings == null || warnings.isBlank()) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                String text = warnings.strip();
                // Line endings are normalized before splitting, so "a\r\nb" counts as 2 warnings.
                // The -1 limit keeps empty entries, so an interior blank line counts as one:
                // "a\n\nb" gives 3. strip() has already removed trailing blank lines.
                String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
                String count = lines.length + " warning(s)";
                Label countLabel = new Label(count);
                countLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #b35900; -fx-font-weight: bold;");
                FontIcon eyeIcon = new FontIcon(FontAwesomeSolid.EYE);
                eyeIcon.setIconSize(13);
                Button viewButton = new Button();
                viewButton.setGraphic(eyeIcon);
                viewButton.setStyle("-fx-background-color: transparent; -fx-border-width: 0; -fx-padding: 0; -fx-cursor: hand;");
                viewButton.setOnAction(e -> onViewWarningsClicked((ActionEvent) e));
                box.getChildren().setAll(countLabel, viewButton);
                box.setAlignment(Pos.CENTER_LEFT);
                setGraphic(box);
                setText(null);
            }

            private void onViewWarningsClicked(ActionEvent event) {
                // The row item is read at click time, not captured in updateItem, because the cell
                // may have moved to another row since it was rendered.
                TranslationHistoryItem item = getTableRow().getItem();
                onShowWarnings(item);
            }
        };
    }

    private static ObservableValue<String> warningsCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        // Null warnings become "" so the warnings cell shows nothing.
        return new SimpleStringProperty(p.getValue().getWarnings() == null ? "" : p.getValue().getWarnings());
    }

    private static ObservableValue<Integer> totalRowsCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, Integer> p) {
        // asObject adapts the int property to the ObservableValue<Integer> that the column
        // expects.
        return new SimpleIntegerProperty(p.getValue().getTotalRows()).asObject();
    }

    private static ObservableValue<String> mappingNameCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getMappingName());
    }

    private static ObservableValue<String> outputFileCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getOutputFile());
    }

    private static ObservableValue<String> inputFileCellValue(TableColumn.CellDataFeatures<TranslationHistoryItem, String> p) {
        return new SimpleStringProperty(p.getValue().getInputFile());
    }

    private void onHistoryWindowClosed(WindowEvent event) {
        updateHistoryButtons();
    }

    private void onShowWarningsAction(ActionEvent e) {
        TranslationHistoryItem item = translationHistoryTable.getSelectionModel().getSelectedItem();
        if (item != null) {
            onShowWarnings(item);
        }
    }

    private void onClearHistoryAction(ActionEvent e) {
        onClearHistory();
    }

    private void onShowOptionsAction(ActionEvent e) {
        onShowOptions();
    }

    private void onShowRulesAction(ActionEvent e) {
        onShowRules();
    }

    private void onTranslateAction(ActionEvent e) {
        onTranslate();
    }


    // --- Segment Click ---
    private void handleNodeSelectionChange(TreeItem<SegmentTreeItem> segNode,
                                                    ObservableValue<? extends Boolean> obs, Boolean oldVal, Boolean newVal) {
        propagateSelection(segNode, newVal);
    }

    private void onOutputTableDoubleClick(MouseEvent e) {
        if (e.getClickCount() != 2) return;
        EventTarget target = e.getTarget();
        TreeTableCell<SegmentTreeItem, ?> cell = null;
        Node node = target instanceof Node n ? n : null;
        // The click target may be text or a graphic inside a cell, so the code walks up the
        // parents to the enclosing cell.
        while (node != null && !(node instanceof TreeTableCell)) {
            node = node.getParent();
        }
        if (node instanceof TreeTableCell<?, ?> tc) {
            cell = (TreeTableCell<SegmentTreeItem, ?>) tc;
        }
        if (cell != null && cell.getTreeTableRow() != null && cell.getTreeTableRow().getTreeItem() != null) {
            SegmentTreeItem item = cell.getTreeTableRow().getTreeItem().getValue();
            if (item != null) {
                boolean isRepeatColumn = cell instanceof SegmentRepeatCell;
                // Only SEGMENT rows edit the repeat column in place. Every other double-click on a
                // cell starts a name edit.
                if (isRepeatColumn && item.getRowType() == SegmentTreeItem.RowType.SEGMENT) {
                    e.consume();
                    segmentTree.edit(cell.getTreeTableRow().getIndex(), treeRepeatCol);
                } else {
                    e.consume();
                    onStartNameEdit();
                }
            } else {
                // Double-clicks are consumed on every path, including empty rows, so they never
                // reach other handlers.
                e.consume();
            }
        } else {
            e.consume();
        }
    }

    private void onSegmentSelectionChanged(ObservableValue<? extends TreeItem> obs,
                                                    TreeItem oldVal, TreeItem newVal) {
        updateSegmentButtons();
    }

    private void onSegmentMenuShowing(WindowEvent event) {
        updateSegmentButtons();
    }

    private void onUnmapAllAction(ActionEvent event) {
        onUnmapAll();
    }

    private void onMapAllAction(ActionEvent event) {
        onMapAll();
    }

    private void onTreeShowMappingAction(ActionEvent event) {
        onTreeShowMapping();
    }

    private void onTreeMoveDownAction(ActionEvent event) {
        onTreeMoveDown();
    }

    private void onTreeMoveUpAction(ActionEvent event) {
        onTreeMoveUp();
    }

    private void onStartNameEditAction(ActionEvent event) {
        onStartNameEdit();
    }

    private void onStartNameEditFromMenu(ActionEvent event) {
        onStartNameEdit();
    }

    // ── Tree: Fold / Unfold ──────────────────────────────────────────────────
    private void unfoldAllAction(ActionEvent event) {
        unfoldAllSegments();
    }

    private void foldAllAction(ActionEvent event) {
        foldAllSegments();
    }

    private void onDeleteSegmentAction(ActionEvent event) {
        onDeleteSegment();
    }

    private void onCsvTableMouseClicked(TreeTableColumn colFieldName, TreeTableColumn colFunction, MouseEvent e) {
        if (e.getButton() != MouseButton.PRIMARY) return;
        // Clicks already consumed elsewhere are ignored, so a double-click that started an edit
        // here does not also toggle expansion.
        if (e.isConsumed()) return;
        if (e.getClickCount() == 2) {
            // Double-click: start inline edit on CSV Field or its Function cell.
            EventTarget target = e.getTarget();
            TreeTableCell<Object, ?> cell = null;
            Node node = target instanceof Node n ? n : null;
            while (node != null && !(node instanceof TreeTableCell)) {
                node = node.getParent();
            }
            if (node instanceof TreeTableCell<?, ?> tc) {
                cell = (TreeTableCell<Object, ?>) tc;
            }
            if (cell != null && cell.getTreeTableRow() != null
                    && cell.getTreeTableRow().getTreeItem() != null
                    && cell.getTreeTableRow().getTreeItem().getValue() instanceof CsvField
                    && (cell.getTableColumn() == colFieldName || cell.getTableColumn() == colFunction)) {
                // Only CsvField rows in the field-name or function column start an inline edit.
                // Other double-clicks fall through and are ignored by the click-count check below.
                e.consume();
                csvLineTable.edit(cell.getTreeTableRow().getIndex(), cell.getTableColumn());
                return;
            }
        }
        if (e.getClickCount() != 1) return;
        TreeItem<Object> selected = csvLineTable.getSelectionModel().getSelectedItem();
        // A single click on a line that has fields toggles its expansion. Leaf lines are left
        // alone.
        if (selected != null && selected.getValue() instanceof CsvLine && !selected.isLeaf()) {
            selected.setExpanded(!selected.isExpanded());
        }
    }

    private void onCsvSelectionChanged(
            ObservableValue<? extends TreeItem<Object>> obs, TreeItem<Object> oldVal, TreeItem<Object> newVal) {
        TreeItem<Object> sel = csvLineTable.getSelectionModel().getSelectedItem();
        Object val = sel != null ? sel.getValue() : null;
        boolean hasItem = val instanceof CsvLine || val instanceof CsvField;
        CsvField field = selectedCsvField();
        boolean isField = field != null;
        int[] pos = fieldPositionWithinLine(field);

        // Move up needs a field at index 1 or higher. The {-1, 0} result for a field outside any
        // line also disables it.
        moveUpItem.setDisable(!isField || pos[0] <= 0);
        // Move down is disabled on the last field. For example, with 3 fields, index 2 >= 3 - 1.
        moveDownItem.setDisable(!isField || pos[0] < 0 || pos[0] >= pos[1] - 1);
        deleteItem.setDisable(!isField);
        showMappingCsvItem.setDisable(!isField);
        editCsvButton.setDisable(!hasItem);
        editCsvNameItem.setDisable(!hasItem);
    }

    private void onCsvEditNameFromMenu(ActionEvent e) {
        onCsvEditName();
    }

    private void onCsvEditNameAction(ActionEvent e) {
        onCsvEditName();
    }

    private void onSaveMenuShowing(WindowEvent e) {
        boolean hasTree = segmentTree.getRoot() != null && !segmentTree.getRoot().getChildren().isEmpty();
        // Save-all needs a non-empty tree. It stays enabled for a mapping that was never named
        // (currentMappingName null), even if nothing has been modified.
        saveAllContextItem.setDisable(!hasTree || (!mappingModified && currentMappingName != null));
    }

    private void onSaveCsvFieldNamesAction(ActionEvent e) {
        onSaveCsvFieldNames();
    }

    private void onCsvShowMappingAction(ActionEvent e) {
        onCsvShowMapping();
    }

    private void onCsvRemoveMappingAction(ActionEvent e) {
        CsvField field = selectedCsvField();
        if (field != null) {
            MappedOutputItem out = findOutputItemForField(field);
            if (out != null) {
                // Removing the output item and unticking it in the tree keep both views
                // consistent. The mapping is marked modified even when the field had no output.
                outputItems.remove(out);
                findAndDeselectInTree(out);
            }
            mappingModified = true;
            showSaveButtons(true);
            rebuildCsvLineTree();
        }
    }

    private void onCsvMoveDownAction(ActionEvent e) {
        moveSelectedField(1);
    }

    private void onCsvMoveUpAction(ActionEvent e) {
        moveSelectedField(-1);
    }

    /** Commits CSV Function edits; a blank value is stored as "None". */
    private void onCsvFunctionEdited(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvField field) {
            String newFn = event.getNewValue() != null && !event.getNewValue().isBlank()
                    ? event.getNewValue().strip() : "None";
            field.setFunction(newFn);
            // Mirror onto the output item.
            MappedOutputItem out = findOutputItemForField(field);
            // The output item's function is kept equal to the field's, and is skipped when the
            // field is unmapped.
            if (out != null) {
                out.setFunction(newFn);
            }
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    /** Creates a cell for the Function column. */
    private TreeTableCell<Object, String> createCsvFunctionCell(TreeTableColumn<Object, String> col) {
        return new CsvFunctionCell();
    }

    private static ObservableValue<String> csvFunctionValue(
            TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        if (val instanceof CsvField field) {
            String fn = field.getFunction();
            // Null, blank and "None" (case-insensitive) all display as empty.
            return new SimpleStringProperty(fn != null && !fn.isBlank() && !"None".equalsIgnoreCase(fn) ? fn : "");
        }
        return new SimpleStringProperty("");
    }
}
