/*
 * Tests the segment tree's jobs on a tree loaded from a small 850 before each test. Rows are
 * ticked by setting their model's selected flag, and jobs are run through the tree's context menu,
 * the toolbar buttons and their dialogs. Each result is checked in the tree's top-level segment
 * ids, in the rows' values, and in the CSV panel, which csvPanel flattens into one
 * "line:field,field" string per line.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The segment tree's jobs in the main window, on a tree built from a small 850 through the part
 * behind Browse.
 */
class SegmentTreeJobsTest extends EditorJobsSupport {

    /**
     * Runs before each test, so every test starts from the same freshly loaded tree rather than
     * the edits of the test before.
     */
    @BeforeEach
    void openSample850() throws Exception {
        browse(write("po.edi", interchange("850", "PO", PO_BODY)));
    }

    /** Ticks the row as its check box does. */
    private static void tick(TreeItem<SegmentTreeItem> row, boolean on) throws Exception {
        // The CSV panel follows this flag, as the tests' panel checks show.
        fxRun(() -> row.getValue().setSelected(on));
    }

    /** The CSV panel: each line's name followed by its fields' names. */
    private static List<String> csvPanel() throws Exception {
        // Example: a line "Currency" with one field gives "Currency:Entity Identifier Code"; a
        // line with no fields gives "Currency:" because joining keeps its prefix.
        return fx(() -> csvTable().getRoot().getChildren().stream().map(line -> ((CsvLine) line.getValue()).getName()
                + line.getChildren().stream().map(f -> ((CsvField) f.getValue()).getCsvFieldName())
                        .collect(Collectors.joining(",", ":", "")))
                .collect(Collectors.toList()));
    }

    private static List<String> segmentIds() throws Exception {
        return fx(() -> segmentTree().getRoot().getChildren().stream().map(s -> s.getValue().getId())
                .collect(Collectors.toList()));
    }

    @Test
    void tickingASegmentTicksItsElementsAndASubElementGoesToTheCsvPanelAlone() throws Exception {
        TreeItem<SegmentTreeItem> n1 = segment("N1");
        tick(n1, true);
        // Ticking a segment ticks each of its elements.
        assertTrue(fx(() -> n1.getChildren().stream().allMatch(e -> e.getValue().isSelected())));
        // Field names carry the N1 qualifier's text as a prefix, and the first and last fields
        // share a name.
        assertEquals("Name (ST - Ship To):ST - Ship To_Entity Identifier Code,ST - Ship To_Name,"
                + "ST - Ship To_Identification Code Qualifier,ST - Ship To_Identification Code,"
                + "ST - Ship To_Entity Relationship Code,ST - Ship To_Entity Identifier Code", csvPanel().get(0));
        tick(n1.getChildren().get(1), false);
        // Six fields less the unticked Name leave five; split gives five parts because the line's
        // name holds no comma.
        assertEquals(5, csvPanel().get(0).split(",").length);

        // A sub-element of the composite C040 on its own
        tick(fx(() -> segment("REF").getChildren().get(3).getChildren().get(2)), true);
        assertEquals("REF-128", fx(() -> ((CsvField) csvTable().getRoot().getChildren().get(0).getChildren().get(0)
                .getValue()).getEdiId()));
    }

    @Test
    void mapAllAndUnmapAllAfterConfirming() throws Exception {
        press(openDialog(() -> menu(segmentTree(), "Map All")), ButtonType.OK);
        assertTrue(fx(() -> segmentTree().getRoot().getChildren().stream().allMatch(s -> s.getValue().isSelected())));
        // N3 has no CSV line of its own: its fields go into the N1 line, as the repeat test's
        // panel shows.
        assertEquals(List.of("ISA", "GS", "ST", "BEG", "REF", "N1", "PO1", "PID", "CTT", "SE", "GE", "IEA"),
                fx(() -> csvTable().getRoot().getChildren().stream()
                        .map(l -> ((CsvLine) l.getValue()).getSegmentId()).collect(Collectors.toList())));

        press(openDialog(() -> menu(segmentTree(), "Unmap All")), ButtonType.OK);
        assertTrue(fx(() -> segmentTree().getRoot().getChildren().stream().noneMatch(s -> s.getValue().isSelected())));
        assertTrue(csvPanel().isEmpty());
    }

    @Test
    void renameARowThroughEditName() throws Exception {
        // BEG's child 2 is the purchase order number, the field named in the delete test's panel.
        TreeItem<SegmentTreeItem> number = fx(() -> segment("BEG").getChildren().get(2));
        select(segmentTree(), number);
        click("editSegmentButton");
        // The cell's editor appears after the edit starts, so its text field is awaited before
        // use.
        await(() -> segmentTree().lookup(".text-field") != null);
        fxRun(() -> {
            TextField editor = (TextField) segmentTree().lookup(".text-field");
            // Padding around the name checks that the committed name is trimmed; the ActionEvent
            // commits as Enter would.
            editor.setText("  PO Number ");
            editor.fireEvent(new ActionEvent());
        });
        assertEquals("PO Number", fx(() -> number.getValue().getName()));
        await(() -> !((Button) node("saveButton")).isDisable());
    }

    @Test
    void editNameEditsTheSelectedRowBelowAFoldedComposite() throws Exception {
        // Folding REF's composite hides rows above N1 and shifts the visible row indices, so the
        // edit must follow the selected item and not its old index.
        fxRun(() -> segment("REF").getChildren().get(3).setExpanded(false));
        TreeItem<SegmentTreeItem> n1 = segment("N1");
        select(segmentTree(), n1);
        click("editSegmentButton");
        assertSame(n1, fx(() -> segmentTree().getEditingCell().getTreeItem()));
    }

    @Test
    void repeatCountMultipliesTheSegmentsCsvFields() throws Exception {
        TreeItem<SegmentTreeItem> n3 = segment("N3");
        tick(n3.getChildren().get(0), true);
        // A double-click on the Repeat cell starts this edit; Enter in the spinner commits it.
        select(segmentTree(), n3);
        // Column 4 is the Repeat column; getRow gives N3's visible row index.
        fxRun(() -> segmentTree().edit(segmentTree().getRow(n3), segmentTree().getColumns().get(4)));
        await(() -> segmentTree().lookup(".spinner") != null);
        fxRun(() -> {
            Spinner<Integer> spinner = (Spinner<Integer>) segmentTree().lookup(".spinner");
            spinner.getValueFactory().setValue(3);
            spinner.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        assertEquals(3, fx(() -> n3.getValue().getRepeat()));
        // One ticked field repeated three times becomes three fields, the copies numbered 2 and 3.
        assertEquals(List.of("Name (ST - Ship To):Address Information,Address Information 2,Address Information 3"),
                csvPanel());
    }

    @Test
    void foldAndUnfoldAllSegments() throws Exception {
        menu(segmentTree(), "Fold Segments");
        assertTrue(fx(() -> segmentTree().getRoot().getChildren().stream().noneMatch(TreeItem::isExpanded)));
        menu(segmentTree(), "Unfold Segments");
        assertTrue(fx(() -> segmentTree().getRoot().getChildren().stream().allMatch(TreeItem::isExpanded)));
    }

    @Test
    void showMappingJumpsToTheCsvField() throws Exception {
        TreeItem<SegmentTreeItem> quantity = fx(() -> segment("PO1").getChildren().get(1));
        // PO1's first element is ticked too, so the quantity is not the first field and Show
        // Mapping must find the field that matches.
        tick(fx(() -> segment("PO1").getChildren().get(0)), true);
        tick(quantity, true);
        select(segmentTree(), quantity);
        menu(segmentTree(), "Show Mapping");
        assertEquals("PO1-330", fx(() -> ((CsvField) csvTable().getSelectionModel().getSelectedItem().getValue())
                .getEdiId()));
    }

    @Test
    void addSegmentAndAddNestedSegmentFromTheStandard() throws Exception {
        select(segmentTree(), segment("BEG"));
        Window dialog = openDialog(() -> click("addSegmentButton"));
        fxRun(() -> {
            ((TextField) dialog.getScene().lookup("#filterField")).setText("curr");
            ListView<?> list = (ListView<?>) dialog.getScene().lookup("#segmentList");
            // The filter "curr" leaves exactly one standard segment.
            assertEquals(1, list.getItems().size());
            list.getSelectionModel().select(0);
        });
        press(dialog, "Add");
        // The added segment is placed right after the selected BEG.
        assertEquals(List.of("ISA", "GS", "ST", "BEG", "CUR", "REF"), segmentIds().subList(0, 6));
        // The added segment takes part in mapping like a loaded one.
        TreeItem<SegmentTreeItem> cur = segment("CUR");
        tick(cur.getChildren().get(0), true);
        assertEquals(List.of("Currency:Entity Identifier Code"), csvPanel());

        TreeItem<SegmentTreeItem> n1 = segment("N1");
        select(segmentTree(), n1);
        Window nested = openDialog(() -> menu(segmentTree(), "Add Nested Segment"));
        fxRun(() -> ((ListView<?>) nested.getScene().lookup("#segmentList")).getSelectionModel().select(0));
        press(nested, "Add");
        // The nested segment is the row right after N1, one loop level deeper.
        TreeItem<SegmentTreeItem> added = fx(() -> segmentTree().getRoot().getChildren()
                .get(segmentTree().getRoot().getChildren().indexOf(n1) + 1));
        assertEquals(fx(() -> n1.getValue().getLoopLevel() + 1), fx(() -> added.getValue().getLoopLevel()));
        assertTrue(status().startsWith("Added segment "), status());
    }

    @Test
    void deleteSegmentWithItsMappedItemsButNeverAnEnvelopeSegment() throws Exception {
        TreeItem<SegmentTreeItem> ref = segment("REF");
        tick(ref.getChildren().get(1), true);
        tick(fx(() -> segment("BEG").getChildren().get(2)), true);
        // An element row of REF is selected; Delete Segment still takes the whole segment and its
        // ticked field, leaving only BEG's field in the panel.
        select(segmentTree(), fx(() -> ref.getChildren().get(1)));
        press(openDialog(() -> click("deleteSegmentButton")), ButtonType.OK);
        assertFalse(segmentIds().contains("REF"));
        assertEquals(List.of("Beginning Segment for Purchase Order:Purchase Order Number"), csvPanel());

        select(segmentTree(), segment("ISA"));
        // For ISA the context menu item is disabled, while the toolbar button refuses with a
        // status message.
        assertTrue(fx(() -> segmentTree().getContextMenu().getItems().stream()
                .filter(i -> "Delete Segment".equals(i.getText())).findFirst().orElseThrow().isDisable()));
        click("deleteSegmentButton");
        await(() -> status().equals("Envelope segment ISA cannot be deleted."));
        assertEquals("ISA", segmentIds().get(0));
    }

    @Test
    void deleteSegmentTakesTheLoopItStartsButNoMoreAndAPlainSegmentGoesAlone() throws Exception {
        select(segmentTree(), segment("BEG"));
        press(openDialog(() -> click("deleteSegmentButton")), ButtonType.OK);
        // Deleting BEG, a plain segment, removes only BEG.
        assertEquals(List.of("ISA", "GS", "ST", "REF", "N1", "N3", "PO1", "PID", "CTT", "SE", "GE", "IEA"),
                segmentIds());
        select(segmentTree(), segment("N1"));
        press(openDialog(() -> click("deleteSegmentButton")), ButtonType.OK);
        // Deleting N1 also removes N3 in the loop it starts, but PO1 stays.
        assertEquals(List.of("ISA", "GS", "ST", "REF", "PO1", "PID", "CTT", "SE", "GE", "IEA"), segmentIds());
    }

    @Test
    void moveASegmentUpAndDown() throws Exception {
        TreeItem<SegmentTreeItem> beg = segment("BEG");
        select(segmentTree(), beg);
        menu(segmentTree(), "Move Up");
        // Move Up swaps BEG with ST.
        assertEquals(List.of("ISA", "GS", "BEG", "ST"), segmentIds().subList(0, 4));
        menu(segmentTree(), "Move Down");
        menu(segmentTree(), "Move Down");
        // Two moves down from ISA GS BEG ST REF N1 give ISA GS ST REF BEG N1; each move acts on
        // the selection, which stays on the moved row.
        assertEquals(List.of("ISA", "GS", "ST", "REF", "BEG", "N1"), segmentIds().subList(0, 6));
        assertSame(beg, fx(() -> segmentTree().getSelectionModel().getSelectedItem()));
    }

    @Test
    void aClonesRowsAreItsOwn() throws Exception {
        TreeItem<SegmentTreeItem> n1 = segment("N1");
        select(segmentTree(), n1);
        menu(segmentTree(), "Clone Segment");
        TreeItem<SegmentTreeItem> copy = fx(() -> segmentTree().getSelectionModel().getSelectedItem());
        tick(fx(() -> copy.getChildren().get(1)), true);
        // The copy has its own element rows: ticking the copy's Name leaves the original's
        // unticked and its rows still under N1.
        assertFalse(fx(() -> n1.getChildren().get(1).getValue().isSelected()));
        assertEquals(List.of("Name (ST - Ship To):ST - Ship To_Name"), csvPanel());
        assertSame(n1, fx(() -> n1.getChildren().get(1).getParent()));
    }

    @Test
    void cloneASegmentRightAfterItselfEvenTheLastOne() throws Exception {
        select(segmentTree(), segment("N3"));
        menu(segmentTree(), "Clone Segment");
        List<String> ids = segmentIds();
        // The copy of N3 lands right after it, at index 7, with " - copy" added to its name.
        assertEquals(List.of("N1", "N3", "N3", "PO1"), ids.subList(5, 9));
        assertEquals("Address Information - copy", fx(() -> segmentTree().getRoot().getChildren().get(7)
                .getValue().getName()));

        select(segmentTree(), segment("IEA"));
        menu(segmentTree(), "Clone Segment");
        // ids holds the count after the first clone, so its last two entries must both be IEA.
        assertEquals(List.of("IEA", "IEA"), segmentIds().subList(ids.size() - 1, ids.size() + 1));
    }
}
