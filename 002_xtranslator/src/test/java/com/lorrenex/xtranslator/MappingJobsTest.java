/*
 * Tests the mapping toolbar and File menu by driving the shown main window through the inherited
 * helpers. Presses and menu choices are fired later on the FX thread, so each step waits for a
 * dialog by its title, for the status text, or for the stored mapping before it checks anything.
 * Results are read in two places: in the window (status label, mapping picker, segment tree) and
 * through MappingService (stored entries and rules). The stage and data folder are static and set
 * once per class, so each test saves its mapping under a name of its own.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The jobs of the mapping toolbar and the File menu (New, Browse, Save, Save As, pick, Rename, Delete, ...). */
class MappingJobsTest extends JobTestSupport {

    /**
     * The main window's mapping picker: its items are the stored mapping names, and selecting one
     * loads that mapping.
     */
    private static ComboBox<String> combo() throws Exception {
        return node("mappingsCombo");
    }

    /**
     * Ids of the tree's top-level rows, such as ISA or BEG. The tree is read on the FX thread
     * because it belongs to the shown scene.
     */
    private static List<String> treeIds() throws Exception {
        TreeTableView<SegmentTreeItem> tree = node("segmentTree");
        return fx(() -> tree.getRoot().getChildren().stream().map(n -> n.getValue().getId()).toList());
    }

    @Test
    void newFromStandardSaveAsPickAnotherAndSwitchDirection() throws Exception {
        // newMapping returns only once the mapping is stored and shown as the picker's value, so
        // it can be read at once.
        newMapping("4010", "850", "PO 850");
        assertEquals("850", stored("PO 850").getTsNum());
        assertTrue(treeIds().contains("BEG"), treeIds().toString());

        // Save As offers "Map <release> <set>" for an unnamed mapping.
        menu("New Mapping...");
        Stage dialog = dialog("New Mapping");
        ComboBox<String> releases = in(dialog, "releaseCombo");
        fxRun(() -> releases.setValue("5010"));
        ComboBox<?> transactions = in(dialog, "transactionCombo");
        // Types "810" into the editable picker's text rather than choosing an item; the status
        // awaited next confirms the set was found from that text.
        TextField search = fx(transactions::getEditor);
        fxRun(() -> search.setText("810"));
        click(dialog, "OK");
        await(() -> status().startsWith("Loaded standard 5010 / 810"));
        // Save As is chosen without typing a name, so the field holds the offered default checked
        // below.
        menu("Save As...");
        Stage saveAs = dialog("Save As Mapping");
        TextField defaultName = in(saveAs, "mappingNameField");
        assertEquals("Map 5010 810", fx(defaultName::getText));
        click(saveAs, "Save");
        await(() -> stored("Map 5010 810") != null);

        // Pick the first one again: its tree comes back.
        ComboBox<String> combo = combo();
        fxRun(() -> combo.getSelectionModel().select("PO 850"));
        await(() -> status().startsWith("Loaded mapping \"PO 850\""));
        assertTrue(treeIds().contains("BEG"));
        // BIG opens an 810, so its absence shows the tree was replaced by the 850's and not merged
        // with it.
        assertFalse(treeIds().contains("BIG"));

        // The other direction, saved with the mapping and shown again when it is picked.
        Button direction = node("viewModeButton");
        // The button shows the current direction: a stored true means "EDI to CSV", so after one
        // press the button must read "CSV to EDI", and the reverse.
        boolean ediToCsv = stored("PO 850").isViewMode();
        String other = ediToCsv ? "CSV to EDI" : "EDI to CSV";
        fxRun(direction::fire);
        assertEquals(other, fx(direction::getText));
        // Save is pressed only once it is enabled, because Button.fire does nothing on a disabled
        // button and the save would be lost.
        await(() -> !node("saveButton").isDisabled());
        click(stage, "Save");
        // Polled, because the Save press runs after click returns.
        await(() -> saved("PO 850", e -> e.isViewMode() != ediToCsv));
        fxRun(() -> combo.getSelectionModel().select("Map 5010 810"));
        // Picking the other mapping must change the text and picking "PO 850" again must restore
        // it, so the direction is read from each mapping.
        await(() -> !other.equals(fx(direction::getText)));
        fxRun(() -> combo.getSelectionModel().select("PO 850"));
        await(() -> other.equals(fx(direction::getText)));
    }

    @Test
    void browseBuildsTheTreeFromASampleFile() throws Exception {
        // Small interchange with one 850: the ISA names BUYER as sender and SELLER as receiver,
        // with * between elements and ~ after each segment.
        Path po = home.resolve("po.edi");
        Files.writeString(po, "ISA*00*          *00*          *ZZ*BUYER          *ZZ*SELLER         *240101*1200*U*00401*000000001*0*P*>~"
                + "GS*PO*BUYER*SELLER*20240101*1200*1*X*004010~ST*850*0001~BEG*00*SA*PO1001**20240101~"
                + "PO1*1*10*EA*9.5**VP*W-1~CTT*1~SE*5*0001~GE*1*1~IEA*1*000000001~");
        // What Browse does with the chosen file.
        Field lastFile = MainController.class.getDeclaredField("lastFile");
        // Browse's chooser can't be answered here, so the chosen file is set on the controller and
        // the method behind the chooser is called directly.
        lastFile.setAccessible(true);
        lastFile.set(controller, po.toFile());
        call("runTask", po.toFile(), false);
        await(() -> status().startsWith("Loaded po.edi"));
        await(() -> !node("saveButton").isDisabled());
        assertTrue(treeIds().containsAll(List.of("ISA", "BEG", "PO1", "IEA")), treeIds().toString());

        click(stage, "Save");
        Stage saveAs = dialog("Save As Mapping");
        TextField name = in(saveAs, "mappingNameField");
        fxRun(() -> name.setText("From file"));
        click(saveAs, "Save");
        await(() -> stored("From file") != null);
        // Sender and receiver are taken from the file's ISA.
        assertEquals("BUYER", stored("From file").getSenderId());
        assertEquals(po.toString(), stored("From file").getSourceFile());

        // Saved again after a standard was opened, the mapping keeps the file it was built from and its parties.
        newMapping("4010", "810", "Standard");
        ComboBox<String> combo = combo();
        fxRun(() -> combo.getSelectionModel().select("From file"));
        // Picking the mapping must bring back the file it came from, not the standard opened just
        // before.
        await(() -> status().endsWith("Mapping based on: " + po));
        boolean ediToCsv = stored("From file").isViewMode();
        // Flipping the direction is only a change that enables Save.
        fxRun(((Button) node("viewModeButton"))::fire);
        await(() -> !node("saveButton").isDisabled());
        click(stage, "Save");
        await(() -> saved("From file", e -> e.isViewMode() != ediToCsv));
        assertEquals(po.toString(), stored("From file").getSourceFile());
        assertEquals("BUYER", stored("From file").getSenderId());
        assertEquals("SELLER", stored("From file").getReceiverId());

        // Opening a file leaves no mapping selected, as New from the standard does.
        call("runTask", po.toFile(), false);
        await(() -> status().startsWith("Loaded po.edi"));
        // After a file load the picker is empty, so Rename, which needs a mapping, is disabled.
        assertNull(fx(combo()::getValue));
        assertTrue(fx(((Button) node("renameButton"))::isDisabled));

        // A file gone before it is read: the error is shown and Browse works again.
        call("runTask", home.resolve("gone.edi").toFile(), false);
        await(() -> status().startsWith("Error:"));
        assertFalse(fx(((Button) node("browseButton"))::isDisabled));
    }

    @Test
    void renameKeepsTheRulesAndDeleteRemovesThem() throws Exception {
        newMapping("4010", "810", "Invoices");
        // A rule tied to the mapping by name, saved through the service rather than the window.
        MappingRule rule = new MappingRule();
        rule.setMappingName("Invoices");
        rule.setFileNamePattern("inv_*.edi");
        MappingService.getInstance().saveRules(List.of(rule));

        click(stage, "Rename");
        Stage rename = dialog("Rename Mapping");
        TextField name = in(rename, "mappingNameField");
        assertEquals("Invoices", fx(name::getText));
        fxRun(() -> name.setText("Invoices 810"));
        click(rename, "Rename");
        ComboBox<String> combo = combo();
        // The picker is reloaded after the dialog closes, so both the new name's presence and the
        // old one's absence are awaited.
        await(() -> fx(() -> combo.getItems().contains("Invoices 810") && !combo.getItems().contains("Invoices")));
        // Renaming also rewrites the rule's mapping name; get(0) is the single rule saved above.
        assertEquals("Invoices 810", MappingService.getInstance().loadRules().get(0).getMappingName());

        click(stage, "Delete");
        Stage confirm = dialog("Delete Mapping");
        DialogPane pane = in(confirm, ".dialog-pane");
        // The confirmation counts the mapping's rules, here the single one.
        assertTrue(fx(pane::getContentText).contains("1 rule(s) will also be deleted"));
        click(confirm, "OK");
        await(() -> !fx(combo()::getItems).contains("Invoices 810"));
        assertNull(stored("Invoices 810"));
        assertTrue(MappingService.getInstance().loadRules().isEmpty());
    }

    @Test
    void separatorsAreSavedWithTheMapping() throws Exception {
        newMapping("4010", "850", "Pipes");
        click(stage, "Separators");
        Stage separators = dialog("EDI Separators");
        ComboBox<String> element = in(separators, "elementSepComboBox");
        ComboBox<String> segment = in(separators, "segmentSepComboBox");
        assertEquals("*", fx(element::getValue));
        // The separator lists hold escaped text: "~\\n" in the picker is stored as "~" followed by
        // a real newline.
        assertFalse(fx(element::getItems).contains("\\r\\n"), "an element separator is one character");
        fxRun(() -> element.setValue("|"));
        fxRun(() -> segment.setValue("~\\n"));
        click(separators, "OK");
        // OK on this dialog stores the mapping itself, with no Save press; the element separator
        // is compared as a char.
        await(() -> saved("Pipes", e -> e.getElementSep() == '|'));
        assertEquals("~\n", stored("Pipes").getSegmentSep());
        assertEquals("Separators updated.", status());
    }

    @Test
    void exportWritesTheMappingAndImportBringsItBack() throws Exception {
        newMapping("4010", "850", "Exported");
        List<MappingRule> rules = List.of(new MappingRule(), new MappingRule());
        rules.forEach(r -> r.setMappingName("Exported"));
        rules.get(0).setFileNamePattern("a_*.edi");
        rules.get(1).setFileNamePattern("b_*.edi");
        MappingService.getInstance().saveRules(rules);
        File yaml = home.resolve("exported.yaml").toFile();
        // Export and import are called behind their file choosers; call waits for each on the FX
        // thread.
        call("exportMappingTo", yaml);
        assertTrue(Files.readString(yaml.toPath()).contains("Exported"));

        // Deleted through the service, so the picker is refreshed by hand before checking it.
        MappingService.getInstance().deleteMapping("Exported");
        call("loadMappingsCombo");
        assertFalse(fx(combo()::getItems).contains("Exported"));
        call("importMappingsFrom", yaml);
        await(() -> "Exported".equals(fx(combo()::getValue)));
        MappingEntry back = stored("Exported");
        assertEquals("850", back.getTsNum());
        assertTrue(status().startsWith("Imported mappings from exported.yaml"), status());
        // The two rules come back from the file in their saved order.
        assertEquals(List.of("a_*.edi", "b_*.edi"),
                MappingService.getInstance().loadRules().stream().map(MappingRule::getFileNamePattern).toList());
    }

    @Test
    void saveLeavesAMappingsFileThatCannotBeReadAsItIs() throws Exception {
        newMapping("4010", "850", "Kept");
        Path file = MappingService.getInstance().getMappingsFilePath();
        String stored = Files.readString(file);
        // Appends an unclosed YAML flow sequence, which makes the whole file unreadable.
        Files.writeString(file, stored + "  - [unclosed\n");
        try {
            // call waits for the handler on the FX thread, so the status is checked at once
            // without await.
            call("onFileSave");
            assertTrue(status().startsWith("Error saving mapping: Could not read"), status());
            // The failed save must leave the file exactly as it was, not overwrite it with the one
            // mapping it knows.
            assertEquals(stored + "  - [unclosed\n", Files.readString(file));
        } finally {
            // Restored even on failure, as later tests share the same mappings file.
            Files.writeString(file, stored);
        }
    }
}
