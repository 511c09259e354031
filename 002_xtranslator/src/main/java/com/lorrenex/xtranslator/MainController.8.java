package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import java.util.List;
import java.util.Optional;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * mappingModified is set by every edit that changes the mapping. It drives the save buttons and
 * the close prompt.
 */
public class MainController {

    private String currentMappingName = null;
    private boolean mappingModified = false;

    private void onOutputFieldNameEdit(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvField field) {
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            // A blank entry clears the CSV name. csvFieldNameValue then shows the field's own
            // name, so the column never looks empty for a field.
            field.setCsvFieldName(newName.isEmpty() ? "" : newName);
            MappedOutputItem out = findOutputItemForField(field);
            if (out != null) {
                // Keeps the matching output item's CSV name in step with the field. A field with
                // no output item is renamed on its own.
                out.setCsvFieldName(field.getCsvFieldName());
            }
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    private TreeTableCell<Object, String> createCsvFieldNameCell(TreeTableColumn<Object, String> col) {
        return new CsvFieldNameCell();
    }

    private static ObservableValue<String> csvFieldNameValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        if (val instanceof CsvField field) {
            // A null or blank CSV name falls back to the field's own name.
            String csvField = field.getCsvFieldName() != null && !field.getCsvFieldName().isBlank()
                    ? field.getCsvFieldName() : field.getName();
            return new SimpleStringProperty(csvField);
        }
        return new SimpleStringProperty("");
    }

    private void onOutputLineNameEdit(TreeTableColumn.CellEditEvent<Object, String> event) {
        Object val = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (val instanceof CsvLine line) {
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            // Unlike segment names, a blank line name is stored as an empty string with no
            // fallback.
            line.setName(newName.isEmpty() ? "" : newName);
            mappingModified = true;
            showSaveButtons(true);
        }
    }

    private TreeTableCell<Object, String> createCsvLineNameCell(TreeTableColumn<Object, String> col) {
        return new CsvLineNameCell();
    }

    private static ObservableValue<String> csvLineNameValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        String text = val instanceof CsvLine line ? line.getName() : "";
        return new SimpleStringProperty(text);
    }

    private static ObservableValue<String> ediIdValue(TreeTableColumn.CellDataFeatures<Object, String> param) {
        Object val = param.getValue() != null ? param.getValue().getValue() : null;
        String text = val instanceof CsvField field ? field.getEdiId() : "";
        return new SimpleStringProperty(text);
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentRepeatCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentRepeatCell();
    }

    private static ObservableValue<String> segmentRepeatValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // Returns the item's own property, so changes to the repeat show up without rebuilding the
        // tree. Rows with no item get null.
        return item != null ? item.repeatProperty() : null;
    }

    private void onSegmentNameEdit(TreeTableColumn.CellEditEvent<SegmentTreeItem, String> event) {
        SegmentTreeItem item = event.getRowValue() != null ? event.getRowValue().getValue() : null;
        if (item != null) {
            String oldName = item.getName();
            String newName = event.getNewValue() == null ? "" : event.getNewValue().strip();
            // A blank entry keeps the old segment name, so a segment name is never cleared from
            // this editor.
            item.nameProperty().set(newName.isEmpty() ? oldName : newName);
            // newName is the stripped input, possibly empty, compared with the old name. A name
            // that only gains surrounding spaces strips back to the old one and does not flag the
            // mapping.
            if (!newName.equals(oldName)) {
                mappingModified = true;
                showSaveButtons(true);
            }
        }
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentNameCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentNameCell();
    }

    private static ObservableValue<String> segmentNameValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        return item != null ? item.nameProperty() : null;
    }

    private static ObservableValue<String> segmentIdValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // The id is copied into a new property, so a later id change on the item is not shown
        // until the cell is rebuilt.
        return item != null ? new SimpleStringProperty(item.getId()) : null;
    }

    private TreeTableCell<SegmentTreeItem, String> createSegmentLoopCell(TreeTableColumn<SegmentTreeItem, String> col) {
        return new SegmentLoopCell();
    }

    private static ObservableValue<String> segmentLoopValue(TreeTableColumn.CellDataFeatures<SegmentTreeItem, String> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        // SegmentLoopCell never shows this text; it draws its icon from the row's SegmentTreeItem
        // and ignores the item string.
        return item != null ? new SimpleStringProperty(item.getId()) : null;
    }

    private static TreeTableCell<SegmentTreeItem, Boolean> createSegmentSelectedCell(
            TreeTableColumn<SegmentTreeItem, Boolean> col) {
        CheckBoxTreeTableCell<SegmentTreeItem, Boolean> cell = new CheckBoxTreeTableCell<>();
        return cell;
    }

    private static ObservableValue<Boolean> segmentSelectedValue(
            TreeTableColumn.CellDataFeatures<SegmentTreeItem, Boolean> param) {
        SegmentTreeItem item = param.getValue() != null ? param.getValue().getValue() : null;
        return item != null ? item.selectedProperty() : null;
    }

    private TreeTableRow<SegmentTreeItem> createSegmentRow(TreeTableView<SegmentTreeItem> tv) {
        return new TreeTableRow<>() {
            @Override
            protected void updateItem(SegmentTreeItem item, boolean empty) {
                super.updateItem(item, empty);
                // Shading marks loop starts on SEGMENT rows only and skips envelope segments. The
                // same test in SegmentLoopCell must stay in agreement with this one.
                boolean loopStart = !empty && item != null
                        && item.getRowType() == SegmentTreeItem.RowType.SEGMENT
                        && item.isLoopStart()
                        && !SegmentTreeItem.isEnvelopeSegment(item.getId());
                // Rows are reused, so the style is reset to "" for every row that is not a loop
                // start.
                setStyle(loopStart ? "-fx-background-color: #eeeeee;" : "");
            }
        };
    }

    private void onMainStageCloseRequest(Stage mainStage, WindowEvent event) {
        // With no pending changes the window closes without asking.
        if (!mappingModified) return;
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType btnSave = new ButtonType("Save", ButtonBar.ButtonData.YES);
        ButtonType btnDontSave = new ButtonType("Don't Save", ButtonBar.ButtonData.NO);
        ButtonType btnCancel = ButtonType.CANCEL;
        alert.setTitle("Unsaved Mapping");
        alert.setHeaderText(null);
        // A null or blank mapping name is shown as "unsaved mapping".
        String displayName = currentMappingName != null && !currentMappingName.isBlank()
                ? currentMappingName : "unsaved mapping";
        alert.setContentText("The mapping \"" + displayName + "\" has unsaved changes. Save before closing?");
        alert.getButtonTypes().setAll(btnSave, btnDontSave, btnCancel);
        alert.initOwner(mainStage);
        Optional<ButtonType> r = alert.showAndWait();
        // Dismissing the dialog without choosing a button counts as Cancel. Consuming the event
        // keeps the window open, while "Don't Save" falls through and lets it close.
        if (r.isEmpty() || r.get() == btnCancel)
            event.consume();
        else if (r.get() == btnSave) {
            onFileSave();
            // onFileSave may leave mappingModified set, for example when the save does not
            // complete; the close is then cancelled so the changes stay open in the window.
            if (mappingModified) event.consume();
        }
    }

    /**
     * Edits a segment's repeat count with a spinner. The committed text is parsed and passed
     * through SegmentTreeItem.clampRepeat.
     */
    private class SegmentRepeatCell extends TreeTableCell<SegmentTreeItem, String> {
        private Spinner<Integer> spinner;

        @Override
        public void startEdit() {
            SegmentTreeItem data = getCurrentRowValue();
            // Only SEGMENT rows have a repeat count. Other rows never enter edit mode.
            if (data == null || data.getRowType() != SegmentTreeItem.RowType.SEGMENT) return;
            super.startEdit();
            // Spinner range is 1 to 100 in steps of 1, starting at the stored repeat.
            spinner = new Spinner<>(1, 100, data.getRepeat(), 1);
            spinner.setEditable(true);
            spinner.setPrefWidth(70);
            spinner.focusedProperty().addListener((obs, was, isNow) -> {
                // Losing focus commits the spinner value, so clicking elsewhere keeps the edit
                // instead of discarding it.
                if (!isNow) commitEdit(String.valueOf(spinner.getValue()));
            });
            spinner.setOnKeyPressed(e -> {
                if (e.getCode() == KeyCode.ENTER) {
                    spinner.getValueFactory().setValue(spinner.getValue());
                    commitEdit(String.valueOf(spinner.getValue()));
                } else if (e.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                }
            });
            setText(null);
            setGraphic(spinner);
            spinner.requestFocus();
        }

        @Override
        public void commitEdit(String newValue) {
            super.commitEdit(newValue);
            SegmentTreeItem data = getCurrentRowValue();
            if (data == null) return;
            int parsed;
            // A blank or non-numeric entry becomes 1 before clamping, so a bad entry never aborts
            // the commit.
            try { parsed = Integer.parseInt(newValue == null ? "" : newValue.trim()); }
            catch (NumberFormatException e) { parsed = 1; }
            int clamped = SegmentTreeItem.clampRepeat(parsed);
            // The mapping is marked modified and the CSV line tree rebuilt only when the clamped
            // value differs from the stored repeat. Re-entering the same count changes nothing.
            if (clamped != data.getRepeat()) { data.setRepeat(clamped); mappingModified = true; showSaveButtons(true); rebuildCsvLineTree(); }
            setGraphic(null);
            updateItem(String.valueOf(clamped), false);
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setGraphic(null);
            updateItem(getItem(), false);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            SegmentTreeItem data = getCurrentRowValue();
            // Cells are recycled across rows, so text, graphic and style are all cleared for empty
            // and non-segment rows.
            if (empty || data == null || data.getRowType() != SegmentTreeItem.RowType.SEGMENT) {
                setText(null);
                setGraphic(null);
                setStyle("");
                return;
            }
            if (isEditing()) {
                setText(null);
                setGraphic(spinner);
                return;
            }
            setGraphic(null);
            int repeat = data.getRepeat();
            // A repeat of 1 is shown as a blank cell; only counts above 1 are printed.
            setText(repeat > 1 ? String.valueOf(repeat) : null);
            setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
        }

        private SegmentTreeItem getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class SegmentLoopCell extends TreeTableCell<SegmentTreeItem, String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            setGraphic(null);
            SegmentTreeItem data = getCurrentRowValue();
            if (empty || data == null) {
                setStyle("");
                return;
            }
            boolean loopStart = data.getRowType() == SegmentTreeItem.RowType.SEGMENT
                    && data.isLoopStart()
                    && !SegmentTreeItem.isEnvelopeSegment(data.getId());
            if (loopStart) {
                FontIcon loopIcon = new FontIcon(FontAwesomeSolid.REDO);
                loopIcon.setIconSize(13);
                loopIcon.setIconColor(Color.web("#2e7d32"));
                setGraphic(loopIcon);
            } else {
                setStyle("");
            }
        }

        private SegmentTreeItem getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    /**
     * Picks a text function from a fixed list for CsvField rows. Other rows show nothing and
     * cannot be edited.
     */
    private class CsvFunctionCell extends TreeTableCell<Object, String> {
        private static final List<String> FUNCTIONS = List.of(
                "None", "Trim", "TrimStart", "TrimEnd", "UpperCase", "LowerCase");

        private ComboBox<String> combo;
        private CsvField editingField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            if (!(rowVal instanceof CsvField)) return;
            super.startEdit();
            editingField = (CsvField) rowVal;
            combo = new ComboBox<>(FXCollections.observableArrayList(FUNCTIONS));
            // A null item is shown and selected as "None".
            String current = getItem() != null && !getItem().equals("None")
                    ? getItem() : "None";
            combo.setValue(current);
            // Picking an entry commits at once, so no Enter key is needed.
            combo.setOnAction(e -> finishEdit());
            combo.focusedProperty().addListener((obs, was, isNow) -> {
                // The isEditing check stops a focus loss after an action commit from committing a
                // second time.
                if (!isNow && isEditing()) finishEdit();
            });
            setText(null);
            setGraphic(combo);
            combo.requestFocus();
            // Opening the popup right away lets a single edit gesture show the list.
            combo.show();
        }

        private void finishEdit() {
            if (combo != null) commitEdit(combo.getValue());
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            if (combo != null) combo.hide();
            // Dropping the combo stops a later updateItem from reusing a combo from a cancelled
            // edit.
            combo = null;
            editingField = null;
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            boolean isField = rowVal instanceof CsvField;
            // If the cell is reused for an empty row, a non-field row or a different CsvField
            // while its combo is open, the pending choice is committed before the cell is redrawn.
            if (isEditing() && (empty || !isField || rowVal != editingField))
                finishEdit();
            if (empty || !isField) {
                combo = null;
                editingField = null;
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (combo != null) {
                    String current = item != null && !item.equals("None") ? item : "None";
                    combo.setValue(current);
                }
                setText(null);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class CsvFieldNameCell extends TreeTableCell<Object, String> {
        private TextField textField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            if (!(rowVal instanceof CsvField)) return;
            super.startEdit();
            // The text field and its listeners are created once per cell and reused, so the
            // listeners are never added twice.
            if (textField == null) {
                textField = new TextField(getItem() == null ? "" : getItem());
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    // Losing focus commits the typed text rather than cancelling it.
                    if (!isNow) commitEdit(textField.getText());
                });
            } else {
                textField.setText(getItem() == null ? "" : getItem());
            }
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            if (empty || !(rowVal instanceof CsvField)) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item == null ? "" : item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class CsvLineNameCell extends TreeTableCell<Object, String> {
        private TextField textField;

        @Override
        public void startEdit() {
            Object rowVal = getCurrentRowValue();
            if (!(rowVal instanceof CsvLine)) return;
            super.startEdit();
            if (textField == null) {
                textField = new TextField(getItem() == null ? "" : getItem());
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    if (!isNow) commitEdit(textField.getText());
                });
            } else {
                textField.setText(getItem() == null ? "" : getItem());
            }
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            Object rowVal = getCurrentRowValue();
            if (empty || !(rowVal instanceof CsvLine)) {
                setText(null);
                setGraphic(null);
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item == null ? "" : item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
        }

        private Object getCurrentRowValue() {
            return getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
        }
    }

    private class SegmentNameCell extends TreeTableCell<SegmentTreeItem, String> {
        private TextField textField;

        @Override
        public void startEdit() {
            // Any non-empty row can be renamed, including ELEMENT and SUBELEMENT rows.
            if (isEmpty()) return;
            super.startEdit();
            if (textField == null) {
                textField = new TextField();
                textField.setOnAction(e -> commitEdit(textField.getText()));
                textField.focusedProperty().addListener((obs, was, isNow) -> {
                    if (!isNow) commitEdit(textField.getText());
                });
            }
            textField.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            setText(getItem());
            setGraphic(null);
            // Restores the row-type style, which the edit graphic does not set.
            applyCellStyle();
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // A null name is treated like an empty row.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setStyle("");
                return;
            }
            if (isEditing()) {
                if (textField != null) textField.setText(item);
                setText(null);
                setGraphic(textField);
                return;
            }
            setText(item);
            setGraphic(null);
            applyCellStyle();
        }

        /**
         * Style follows row type: elements 11px grey, subelements 10px lighter italic, everything
         * else 12px bold.
         */
        private void applyCellStyle() {
            SegmentTreeItem data = getTreeTableRow() != null && getTreeTableRow().getTreeItem() != null
                    ? getTreeTableRow().getTreeItem().getValue() : null;
            if (data == null) { setStyle(""); return; }
            boolean isElem = data.getRowType() == SegmentTreeItem.RowType.ELEMENT;
            boolean isSub = data.getRowType() == SegmentTreeItem.RowType.SUBELEMENT;
            if (isElem)
                setStyle("-fx-font-size: 11px; -fx-text-fill: #444;");
            else if (isSub)
                setStyle("-fx-font-size: 10px; -fx-text-fill: #666; -fx-font-style: italic;");
            else
                setStyle("-fx-font-size: 12px; -fx-font-weight: bold;");
        }
    }
}
