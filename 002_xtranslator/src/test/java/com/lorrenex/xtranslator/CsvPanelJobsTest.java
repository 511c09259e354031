/*
 * Drives the CSV panel of the main window on a parsed 850 whose first three BEG elements are
 * ticked, so the panel opens with one BEG line of three fields. Each test acts as a user would,
 * selecting rows, firing context-menu items or the edit button, then reads the panel back through
 * begRow, fieldNames and lineNames. Several tests tick one more element after an edit, because
 * that rebuilds the panel and shows whether the edit was stored in the mapping or lost with the
 * old rows.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTablePosition;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The CSV panel's jobs in the main window, on a small 850 built through the part behind Browse with
 * three BEG elements ticked.
 */
class CsvPanelJobsTest extends EditorJobsSupport {

    /**
     * Segment row of BEG; its children are BEG's element rows, ticked or unticked by index.
     */
    private TreeItem<SegmentTreeItem> beg;

    @BeforeEach
    void openSample850WithThreeBegFields() throws Exception {
        // browse waits until the status reports the file loaded, so the tree exists before BEG is
        // looked up.
        browse(write("po.edi", interchange("850", "PO", PO_BODY)));
        beg = segment("BEG");
        fxRun(() -> {
            for (int i = 0; i < 3; i++) {
                beg.getChildren().get(i).getValue().setSelected(true);
            }
        });
    }

    /** The CSV row of the BEG line, or of its field at this index. */
    private static TreeItem<Object> begRow(int field) throws Exception {
        return fx(() -> {
            TreeItem<Object> line = csvTable().getRoot().getChildren().get(0);
            // Index -1 picks the line itself; 0 to 2 pick the field rows under the first line,
            // which is BEG's while BEG is the first ticked segment.
            return field < 0 ? line : line.getChildren().get(field);
        });
    }

    private static List<String> fieldNames() throws Exception {
        // Reads names from the line's model, not the tree rows, so it shows the order the mapping
        // keeps.
        return fx(() -> ((CsvLine) begRow(-1).getValue()).getFields().stream().map(CsvField::getCsvFieldName)
                .collect(Collectors.toList()));
    }

    /** Edit Name on the selected CSV row: types the text and presses Enter. */
    private static void editName(String text) throws Exception {
        click("editCsvButton");
        // The in-cell text field appears only after the edit starts, so the helper polls for it
        // before typing.
        await(() -> csvTable().lookup(".text-field") != null);
        fxRun(() -> {
            TextField editor = (TextField) csvTable().lookup(".text-field");
            editor.setText(text);
            // An ActionEvent on the field is what Enter fires, committing the edit.
            editor.fireEvent(new ActionEvent());
        });
    }

    @Test
    void renameALineAndAFieldAndSaveAll() throws Exception {
        set("currentMappingName", "PO out");
        // Saving first gives the mapping a stored entry, so Save All later has one to update and
        // loadAll one to read back.
        click("saveButton");
        select(csvTable(), begRow(-1));
        editName("Order");
        // The line keeps its name when the panel is built again (a tick) and when Save loads the mapping again.
        fxRun(() -> beg.getChildren().get(4).getValue().setSelected(true));
        assertEquals("Order", fx(() -> ((CsvLine) begRow(-1).getValue()).getName()));

        select(csvTable(), begRow(2));
        editName("PO Number");
        menu(csvTable(), "Save All");
        // The status message is awaited before reading the store, so the save has finished.
        await(() -> status().equals("Mapping \"PO out\" saved."));
        assertEquals("Order", fx(() -> ((CsvLine) begRow(-1).getValue()).getName()));
        MappingEntry saved = MappingService.getInstance().loadAll().get(0);
        assertEquals("Order", saved.getCsvLines().get(0).getName());
        // The field's new name must be stored both on output item 2 and on field 2 of the saved
        // BEG line.
        assertEquals("PO Number", saved.getOutputItems().get(2).getCsvFieldName());
        assertEquals("PO Number", saved.getCsvLines().get(0).getFields().get(2).getCsvFieldName());
    }

    @Test
    void setAFieldsTextFunction() throws Exception {
        // The choice as the Function cell commits it (its list opens a popup, which the headless tests can't use reliably)
        fxRun(() -> {
            // Column 3 is the Function column; the cast matches the table's cell type.
            TreeTableColumn<Object, String> function = (TreeTableColumn<Object, String>) csvTable().getColumns().get(3);
            // Builds the commit event the cell would fire on the row of field 2, so the column's
            // commit handler stores "LowerCase".
            Event.fireEvent(function, new TreeTableColumn.CellEditEvent<>(csvTable(),
                    new TreeTablePosition<>(csvTable(), csvTable().getRow(begRow(2)), function), TreeTableColumn.editCommitEvent(), "LowerCase"));
        });
        // The panel is built again from the mapped items when another element is ticked.
        fxRun(() -> beg.getChildren().get(4).getValue().setSelected(true));
        assertEquals("LowerCase", fx(() -> ((CsvField) begRow(2).getValue()).getFunction()));
    }

    @Test
    void moveAFieldUpAndDown() throws Exception {
        // Fields start as Purpose Code, Type Code, Order Number; two moves up take Order Number to
        // the top, as the selection follows the moved row.
        select(csvTable(), begRow(2));
        menu(csvTable(), "Move Up");
        menu(csvTable(), "Move Up");
        assertEquals(List.of("Purchase Order Number", "Transaction Set Purpose Code", "Purchase Order Type Code"),
                fieldNames());
        // One move down puts it at index 1, between the other two.
        menu(csvTable(), "Move Down");
        assertEquals("Purchase Order Number", fieldNames().get(1));
    }

    @Test
    void removeAFieldUnticksItsElement() throws Exception {
        select(csvTable(), begRow(1));
        // Field 1 is Purchase Order Type Code; deleting it keeps the other two in order and
        // unticks the matching BEG element.
        menu(csvTable(), "Delete");
        assertEquals(List.of("Transaction Set Purpose Code", "Purchase Order Number"), fieldNames());
        assertFalse(fx(() -> beg.getChildren().get(1).getValue().isSelected()));
    }

    private static List<String> lineNames() throws Exception {
        // Compared with segment names because each line here is expected to carry its segment's
        // name.
        return fx(() -> csvTable().getRoot().getChildren().stream().map(line -> ((CsvLine) line.getValue()).getName())
                .collect(Collectors.toList()));
    }

    private static String name(String segmentId) throws Exception {
        return fx(() -> segment(segmentId).getValue().getName());
    }

    @Test
    void moveAndCloneASegmentRegroupTheLinesAsATickDoes() throws Exception {
        fxRun(() -> {
            // REF element 1 and N3 element 0 give three lines, BEG, REF and N1; N3's field joins
            // the N1 line.
            segment("REF").getChildren().get(1).getValue().setSelected(true);
            segment("N3").getChildren().get(0).getValue().setSelected(true);
        });
        select(segmentTree(), segment("REF"));
        menu(segmentTree(), "Move Down");
        // REF now follows N1, so its field goes to the N1 loop's line.
        assertEquals(List.of(name("BEG"), name("N1")), lineNames());
        // Moving REF back above N1 gives it its own line again, between BEG and N1.
        menu(segmentTree(), "Move Up");
        assertEquals(List.of(name("BEG"), name("REF"), name("N1")), lineNames());
        select(segmentTree(), segment("N1"));
        menu(segmentTree(), "Clone Segment");
        // Cloning N1 still leaves three lines; the last is named after the clone, with " - copy"
        // appended.
        assertEquals(List.of(name("BEG"), name("REF"), name("N1") + " - copy"), lineNames());
    }

    @Test
    void showMappingJumpsToTheTreeRow() throws Exception {
        // Collapsing BEG first makes the check below prove that the jump expands it.
        fxRun(() -> beg.setExpanded(false));
        select(csvTable(), begRow(2));
        menu(csvTable(), "Show Mapping");
        // assertSame: the selected row must be the very TreeItem of BEG's element 2.
        assertSame(fx(() -> beg.getChildren().get(2)), fx(() -> segmentTree().getSelectionModel().getSelectedItem()));
        assertTrue(fx(() -> beg.isExpanded()));
    }
}
