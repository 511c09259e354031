/*
 * Drives the main window end to end and checks the results on disk and in the UI. A one-time setup
 * does three things: it points the options at an input and an output folder, builds two mappings
 * from a browsed sample 850 (one in each view mode), and saves rules sending *.edi files to "PO
 * out" and *.csv files to "PO in". Each test then writes files into the input folder, fires File >
 * Translate and waits on the status line before reading output files, the history table or
 * dialogs. All tests share the static folders and saved mappings, so tests that swap the rules put
 * the earlier list back in a finally block.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.TranslationHistoryItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Translation from the main window: the input folder by the rules, both ways, the Basic licence's
 * row cap, the history with a run's warnings, and re-translating the last browsed file. The mappings
 * are built from a small 850 through the part behind Browse and saved as Save does; the folders are
 * saved as the Options dialog saves them, the rules as the Rules dialog does.
 */
class TranslationJobsTest extends EditorJobsSupport {

    /**
     * Input folder under home that the options point at. Each test writes its inputs here before
     * calling translate().
     */
    private static Path in;
    /**
     * Output folder the runs write into. Tests find each result by the input's base name, e.g.
     * po.edi gives po.csv.
     */
    private static Path out;

    /**
     * Runs once, because every test translates with these folders, mappings and rules and expects
     * them to exist before its first run.
     */
    @BeforeAll
    static void mappingsRulesAndFolders() throws Exception {
        in = Files.createDirectories(home.resolve("in"));
        out = Files.createDirectories(home.resolve("out"));
        OptionsConfig options = new OptionsConfig();
        options.setInputDirectory(in.toString());
        options.setOutputDirectory(out.toString());
        // With this set a translated input is removed, which the first test asserts, so the input
        // folder holds only files written since the last run.
        options.setDeleteInputFilesOnDone(true);

        // Browsing builds the segment tree that tick() selects from; the sample stays under home
        // so later tests can browse it again.
        browse(write("sample/po.edi", interchange("850", "PO", PO_BODY)));
        fxRun(() -> {
            // Indexes are element positions: BEG's 0, 1, 2 and 4 give "00,SA,PO123,20240101",
            // skipping the empty index 3. N1's 1 gives "ACME STORE", N3's 0 gives the address, and
            // PO1's 0 to 3 give "1,10,EA,2.5".
            tick(segment("BEG"), 0, 1, 2, 4);
            tick(segment("N1"), 1);
            tick(segment("N3"), 0);
            tick(segment("PO1"), 0, 1, 2, 3);
        });
        // The first save uses the view mode the editor starts in; the EDI-to-CSV run's history row
        // later reports this name.
        saveAs("PO out");
        // Toggling the view mode before the second save gives "PO in", the direction the CSV round
        // trip below relies on.
        click("viewModeButton");
        saveAs("PO in");
        // .edi inputs match "PO out" and .csv inputs match "PO in", so one input folder serves
        // both directions.
        MappingService.getInstance().saveRules(List.of(rule("PO out", "*.edi"), rule("PO in", "*.csv")));
    }

    /**
     * Marks the listed element children of a segment node selected. An index past the segment's
     * element count throws IndexOutOfBoundsException.
     */
    private static void tick(TreeItem<SegmentTreeItem> segment, int... elements) {
        for (int i : elements) {
            segment.getChildren().get(i).getValue().setSelected(true);
        }
    }

    /** Save As once its dialog gives the name. */
    private static void saveAs(String name) throws Exception {
        set("currentMappingName", name);
        click("saveButton");
    }

    /**
     * Sets only the mapping name and file-name pattern; every other rule field keeps its default.
     */
    private static MappingRule rule(String mapping, String pattern) {
        MappingRule rule = new MappingRule();
        rule.setMappingName(mapping);
        rule.setFileNamePattern(pattern);
        return rule;
    }

    /**
     * Index 0 is read after each run, so the tests expect the newest run in the first row.
     */
    private static List<TranslationHistoryItem> history() throws Exception {
        return fx(() -> ((TableView<TranslationHistoryItem>) node("translationHistoryTable")).getItems());
    }

    /** The warning count that the history's first row shows, "" when its cell shows none. */
    private static String firstRowWarnings() throws Exception {
        // Reads the rendered cell rather than the item, so the test sees what is displayed. It
        // keeps the visible Warnings cell of row 0 and reads the first Label of its HBox graphic,
        // or returns "" when that graphic is not one of the cell's children.
        return node("translationHistoryTable").lookupAll(".table-cell").stream().map(TableCell.class::cast)
                .filter(c -> c.isVisible() && c.getIndex() == 0 && "Warnings".equals(c.getTableColumn().getText()))
                .map(c -> c.getChildrenUnmodifiable().contains(c.getGraphic())
                        ? ((Label) ((HBox) c.getGraphic()).getChildren().get(0)).getText() : "").findFirst().orElse("");
    }

    /** File > Translate, then waits for the batch to end. */
    private static void translate() throws Exception {
        // The item is looked up by fx:id across the menu bar, so the run starts as the menu would
        // start it.
        fxRun(() -> menuItem("menuTranslate").fire());
        // Polls the status so that callers' assertions run only once the batch reports completion.
        await(() -> status().startsWith("Batch complete"));
    }

    /**
     * Searches only the top-level items of each menu and throws NoSuchElementException when no
     * item has that id.
     */
    private static MenuItem menuItem(String fxId) throws Exception {
        return fx(() -> ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> fxId.equals(i.getId())).findFirst().orElseThrow());
    }

    /**
     * Covers the input's deletion, the history row, the warnings dialog with its Copy button, a
     * second run's warning cell, and a CSV-back-to-EDI run.
     */
    @Test
    void translateTheInputFolderEdiToCsvAndACsvBackToEdiAndShowAndCopyTheRunsWarnings() throws Exception {
        write("in/po.edi", interchange("850", "PO", PO_BODY));
        translate();
        assertEquals(List.of("Beginning Segment for Purchase Order,00,SA,PO123,20240101",
                "Name (ST - Ship To),ACME STORE,1 MAIN ST", "Name (ST - Ship To),,SUITE 5",
                "Baseline Item Data,1,10,EA,2.5", "Baseline Item Data,2,3,EA,4"),
                Files.readAllLines(out.resolve("po.csv")));
        assertFalse(Files.exists(in.resolve("po.edi")));
        TranslationHistoryItem run = history().get(0);
        assertEquals("PO out", run.getMappingName());
        // Five rows: BEG, N1 with the first N3, the second N3 on a row of its own, and two PO1.
        assertEquals(5, run.getTotalRows());

        Window warnings = openDialog(() -> {
            TableView<?> table = node("translationHistoryTable");
            table.getSelectionModel().select(0);
            menu(table, "Show Warnings");
        });
        String shown = fx(() -> ((TextArea) warnings.getScene().lookup(".text-area")).getText());
        assertTrue(shown.startsWith("Segment 'N3*1 MAIN ST' has more input instances"), shown);
        press(warnings, "Copy");
        assertEquals(shown, fx(() -> Clipboard.getSystemClipboard().getString()));
        press(warnings, "Close");
        // Another run's warnings, in the first row's cell that showed the first run's.
        write("in/po2.edi", interchange("850", "PO", PO_BODY).replace("N3*1 MAIN ST", "N3*2 MAIN ST"));
        translate();
        // Row 0 now holds the newer run, so waiting for "1 warning(s)" checks that the reused cell
        // redraws for it.
        await(() -> "1 warning(s)".equals(firstRowWarnings()));

        // The first run's CSV becomes a .csv input, so the "PO in" rule turns it back into
        // back.edi.
        Files.copy(out.resolve("po.csv"), in.resolve("back.csv"));
        translate();
        assertEquals("PO in", history().get(0).getMappingName());
        String edi = Files.readString(out.resolve("back.edi"));
        assertTrue(edi.startsWith("ISA*00*          *00*          *ZZ*SENDER1        *ZZ*RECEIVER1      *"), edi);
        // SE*8 counts ST, BEG, N1, two N3, two PO1 and SE itself. N1's unticked first element is
        // written empty: N1**ACME STORE.
        assertTrue(edi.contains("~\nST*850*000001~\nBEG*00*SA*PO123**20240101~\nN1**ACME STORE~\nN3*1 MAIN ST~\n"
                + "N3*SUITE 5~\nPO1*1*10*EA*2.5~\nPO1*2*3*EA*4~\nSE*8*000001~\n"), edi);
    }

    @Test
    void missingFoldersAreSetInOptionsAndTheTranslationGoesOnWithThem() throws Exception {
        // Clearing the saved input folder makes Translate prompt first. OK on that prompt leads to
        // Options, where the folder is typed and saved.
        new OptionsConfig().setInputDirectory("");
        write("in/later.edi", interchange("850", "PO", PO_BODY));
        press(openDialog(() -> menuItem("menuTranslate").fire()), ButtonType.OK);
        Window options = awaitDialog();
        fxRun(() -> ((TextField) options.getScene().lookup("#inputDirField")).setText(in.toString()));
        press(options, "Save");
        // Waits on the output file, because this run is started by the Options save rather than by
        // translate().
        await(() -> Files.exists(out.resolve("later.csv")));
    }

    @Test
    void aMappingThatHasCsvLinesButNoOutputItemsIsTranslatedToo() throws Exception {
        MappingService service = MappingService.getInstance();
        // Copies "PO out" from the store under a new name, so the copy keeps its CSV lines.
        MappingEntry lines = service.loadAll().stream().filter(e -> "PO out".equals(e.getName())).findFirst().orElseThrow();
        lines.setName("PO lines");
        // Without output items the five rows must still come from the CSV lines, as the assertion
        // below counts.
        lines.getOutputItems().clear();
        service.saveMapping(lines);
        // Kept so the finally block can restore the *.edi and *.csv rules the other tests depend
        // on.
        List<MappingRule> rules = service.loadRules();
        service.saveRules(List.of(rule("PO lines", "*.edi")));
        try {
            write("in/lines.edi", interchange("850", "PO", PO_BODY));
            translate();
            assertEquals("PO lines", history().get(0).getMappingName());
            assertEquals(5, Files.readAllLines(out.resolve("lines.csv")).size());
        } finally {
            service.saveRules(rules);
        }
    }

    @Test
    void inputsThatDifferOnlyInExtensionGetAnOutputEach() throws Exception {
        List<MappingRule> rules = MappingService.getInstance().loadRules();
        // "twin.*" matches both files. The .edi one maps to twin.csv and the .txt one keeps its
        // extension as twin.txt.csv, so neither output overwrites the other.
        MappingService.getInstance().saveRules(List.of(rule("PO out", "twin.*")));
        try {
            write("in/twin.edi", interchange("850", "PO", PO_BODY));
            write("in/twin.txt", interchange("850", "PO", PO_BODY).replace("PO123", "PO124"));
            translate();
            assertTrue(Files.readString(out.resolve("twin.csv")).contains(",PO123,"));
            assertTrue(Files.readString(out.resolve("twin.txt.csv")).contains(",PO124,"));
        } finally {
            MappingService.getInstance().saveRules(rules);
        }
    }

    @Test
    void eachTickBoxOfACompositeOwnsItsItemAndEachRefGivesOneRow() throws Exception {
        // Browsing again resets the editor to the sample before REF is ticked.
        browse(home.resolve("sample/po.edi"));
        TreeItem<SegmentTreeItem> ref = segment("REF");
        // Selecting REF ticks its elements and their subelements, giving 10 fields on the first
        // CSV line.
        fxRun(() -> ref.getValue().setSelected(true));
        Callable<List<CsvField>> fields = () -> ((CsvLine) csvTable().getRoot().getChildren().get(0).getValue()).getFields();
        assertEquals(10, fx(fields).size());
        // First subelement of REF's fourth element.
        SegmentTreeItem c040part1 = fx(() -> ref.getChildren().get(3).getChildren().get(0).getValue());
        fxRun(() -> c040part1.setSelected(false));
        // Unticking that one subelement removes only its own field, so the count goes from 10 to
        // 9.
        assertEquals(9, fx(fields).size());
        // A field with element id 128 and no parent id remains, so the element's own tick box owns
        // an item apart from its subelements.
        assertTrue(fx(fields).stream().anyMatch(f -> "128".equals(f.getElementId()) && f.getParentElementId() == null));
        fxRun(() -> c040part1.setSelected(true));
        saveAs("REF out");
        List<MappingRule> rules = MappingService.getInstance().loadRules();
        MappingService.getInstance().saveRules(List.of(rule("REF out", "*.edi")));
        try {
            write("in/ref.edi", interchange("850", "PO", "BEG*00*SA*PO7**20240101", "REF*DP*DEPT-17"));
            translate();
            // One REF gives one row: DP, DEPT-17, then eight empty columns for the unfilled
            // fields, 10 fields in all.
            assertEquals(List.of("Reference Identification (DP - Department Number),DP,DEPT-17,,,,,,,,"),
                    Files.readAllLines(out.resolve("ref.csv")));
        } finally {
            MappingService.getInstance().saveRules(rules);
        }
    }

    @Test
    void basicLicenceCapsAFileAt500RowsWithItsWarningAndClearHistoryEmptiesTheTable() throws Exception {
        // 601 segments: one BEG and 600 PO1. Each PO1 makes a row, so the file goes past the
        // 500-row cap.
        String[] body = new String[601];
        body[0] = "BEG*00*SA*PO9**20240101";
        for (int i = 1; i <= 600; i++) {
            body[i] = "PO1*" + i + "*1*EA*1";
        }
        write("in/big.edi", interchange("850", "PO", body));
        translate();
        // Both the file and the history row stop at 500.
        assertEquals(500, Files.readAllLines(out.resolve("big.csv")).size());
        assertEquals(500, history().get(0).getTotalRows());
        assertEquals("Basic license limit reached—CSV output truncated to 500 rows per file. Upgrade to Pro for "
                + "unlimited translations.", fx(() -> ((Label) node("limitWarningLabel")).getText()));

        click("clearHistoryButton");
        assertTrue(history().isEmpty());
    }

    @Test
    void retranslateTheLastBrowsedFileSelectsTheMappingByTheRules() throws Exception {
        browse(home.resolve("sample/po.edi"));
        // The rule picks the mapping; the CSV save chooser that follows cannot show headless.
        fxRun(() -> menuItem("menuRetranslate").fire());
        // The rule chooses "PO out" for the browsed .edi, and the combo box then shows that
        // mapping.
        await(() -> status().startsWith("Rule matched mapping \"PO out\""));
        assertEquals("PO out", fx(() -> ((ComboBox<?>) node("mappingsCombo")).getValue()));
    }
}
