/*
 * Runs TranslationEngine directly, without the window. The services are built once and the PO
 * interchange is parsed into a segment tree. mapping() turns that tree into entries as the editor
 * would, and MappingService saves them. Each test starts from an empty mapping store, saves its
 * mappings and rules, then calls translate(), which runs the engine on a new in/out folder pair
 * holding one file and returns the single output. Round trips feed one run's output back in as the
 * next run's input; a listener records the mapping used and any failure reasons.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.translation.TranslationEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch translations (EDI to CSV, CSV to EDI) through {@link TranslationEngine#run}, with mappings saved
 * through MappingService as the editor saves them. The data folder lies under target/ (surefire points
 * user.home there).
 */
class TranslationTest {

    /**
     * Uses '*' between elements, ':' between subelements and '~' after segments, with no line
     * breaks. ST to SE holds ST, BEG, two PO1, CTT and SE, hence SE*6.
     */
    private static final String PO = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
            + "*240101*1200*U*00401*000000001*0*P*:~GS*PO*SENDER*RECEIVER*20240101*1200*1*X*004010~ST*850*0001~"
            + "BEG*00*SA*PO123**20240101~PO1*1*10*EA*2.5**BP*ABC~PO1*2*5*EA*4**BP*XYZ~CTT*2~SE*6*0001~GE*1*1~"
            + "IEA*1*000000001~";

    /**
     * Shared by every mapping() call. Its children are PO's segments in file order, envelope
     * included, so BEG sits at index 3 after ISA, GS and ST.
     */
    private static TreeItem<SegmentTreeItem> tree;
    private final MappingService service = MappingService.getInstance();
    /**
     * Reasons collected by onFileFailed; shown as the assertion message when a run fails.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Set by the listener to the mapping of the last translated file.
     */
    private String mappingUsed;
    /**
     * Numbers each translate() call's folders (in1/out1, in2/out2, ...), so a call never reads an
     * earlier call's output.
     */
    private int runs;
    @TempDir
    Path dir;

    @BeforeAll
    static void startServicesAndReadTheOrder() {
        AppServices.build();
        // split drops the empty string after the final '~', so every entry is a whole segment.
        tree = new EdiStructureLoader().buildTree(List.of(PO.split("~")), '*', ':');
    }

    @BeforeEach
    void noMappings() throws IOException {
        // Gives each test an empty mapping store; deleteIfExists also copes with the file not
        // existing yet.
        Files.deleteIfExists(service.getMappingsFilePath());
    }

    /**
     * A mapping as the editor builds it from the segment tree of {@link #PO}: each element is a CSV field.
     * BEG's fields lie on the header line (blank segment id), each other segment has a line of its own, the
     * envelope segments only when asked.
     */
    private static MappingEntry mapping(String name, boolean output, boolean envelope) {
        MappingEntry entry = new MappingEntry();
        entry.setName(name);
        entry.setTsRelease("4010");
        entry.setTsNum("850");
        entry.setSenderId("SENDER");
        entry.setReceiverId("RECEIVER");
        entry.setViewMode(output);
        CsvLine header = new CsvLine("", "Header");
        entry.getCsvLines().add(header);
        for (TreeItem<SegmentTreeItem> node : tree.getChildren()) {
            String id = node.getValue().getId();
            // BEG shares the header line. With envelope false, segments for which
            // isEnvelopeSegment holds get null: they stay in the mapping but give no fields.
            CsvLine line = "BEG".equals(id) ? header
                    : envelope || !SegmentTreeItem.isEnvelopeSegment(id) ? new CsvLine(id, id) : null;
            // The header line was already added above, so this keeps it from being added twice.
            if (line != null && line != header) entry.getCsvLines().add(line);
            entry.getSegments().add(segment(node, line));
        }
        return entry;
    }

    /**
     * Copies one tree node into a MappedSegment with repeat 1. When line is non-null, every
     * element also becomes a field named by segment id and 1-based position, e.g. BEG's third
     * element gives "BEG3".
     */
    private static MappedSegment segment(TreeItem<SegmentTreeItem> node, CsvLine line) {
        SegmentTreeItem item = node.getValue();
        MappedSegment seg = new MappedSegment();
        seg.setId(item.getId());
        seg.setName(item.getName());
        seg.setQualifier(item.getQualifier());
        seg.setReq(item.getReq());
        seg.setRepeat(1);
        seg.setLoopStart(item.isLoopStart());
        for (int i = 0; i < node.getChildren().size(); i++) {
            TreeItem<SegmentTreeItem> elemNode = node.getChildren().get(i);
            MappedElement elem = new MappedElement();
            elem.setId(elemNode.getValue().getId());
            elem.setName(elemNode.getValue().getName());
            elem.setReq(elemNode.getValue().getReq());
            for (TreeItem<SegmentTreeItem> subNode : elemNode.getChildren()) {
                MappedSubelement sub = new MappedSubelement();
                sub.setId(subNode.getValue().getId());
                sub.setName(subNode.getValue().getName());
                elem.getSubelements().add(sub);
            }
            seg.getElements().add(elem);
            if (line != null) {
                // The stored index i is zero-based while the field name is one-based.
                line.getFields().add(new CsvField(item.getId(), i, elem.getId(), elem.getName(),
                        item.getId() + (i + 1), true, "None"));
            }
        }
        return seg;
    }

    private static MappingRule rule(String mappingName, String fileNamePattern) {
        MappingRule rule = new MappingRule();
        rule.setMappingName(mappingName);
        rule.setReleaseNumber("4010");
        rule.setTransactionNumber("850");
        rule.setReceiverId("RECEIVER");
        rule.setFileNamePattern(fileNamePattern);
        // Release, transaction and receiver are set to the values PO's header carries.
        return rule;
    }

    /** Runs the engine on a folder holding one file and returns the translation. */
    private String translate(String fileName, String content) throws IOException {
        // The pre-increment makes the first call's folders in1 and out1.
        Path in = Files.createDirectories(dir.resolve("in" + ++runs));
        Path out = Files.createDirectories(dir.resolve("out" + runs));
        Files.writeString(in.resolve(fileName), content);
        TranslationEngine engine = new TranslationEngine();
        engine.addListener(new TranslationEngine.Listener() {
            @Override
            public void onFileTranslated(TranslationEngine.TranslationResult result) {
                mappingUsed = result.getMappingName();
            }

            @Override
            public void onFileFailed(File inputFile, String reason) {
                failures.add(reason);
            }
        });
        // Exactly one file must succeed; the supplier builds the failure message only when the
        // assertion fails.
        assertEquals(1, engine.run(in.toFile(), out.toFile()).getSucceeded(), failures::toString);
        try (var files = Files.list(out)) {
            // One input gives one output, so the first listed file is the translation.
            return Files.readString(files.findFirst().orElseThrow());
        }
    }

    @Test
    void ediToCsvToEdiGivesBackTheSameSegmentsAndValues() throws IOException {
        // the mappings translate through their CSV lines alone, without output items
        service.saveMapping(mapping("PO out", true, true));
        service.saveMapping(mapping("PO in", false, true));
        // Only the EDI direction gets a rule, with an empty pattern.
        service.saveRules(List.of(rule("PO out", "")));
        String csv = translate("po.edi", PO);
        // BEG's empty fourth element stays an empty column between PO123 and 20240101.
        assertTrue(csv.startsWith("Header,00,SA,PO123,,20240101,"), csv);
        assertTrue(csv.contains("\r\nPO1,2,5,EA,4,,BP,XYZ,"), csv);
        // Exact equality means separators, envelope values and control numbers all come back from
        // the CSV.
        assertEquals(PO, translate("po.csv", csv));
    }

    @Test
    void csvWithAHeaderRowPicksTheMappingOfThoseFieldsAndGs08CarriesTheFullRelease() throws IOException {
        MappingEntry body = mapping("PO body in", false, false);
        service.saveMapping(mapping("PO in", false, true));
        service.saveMapping(body);
        service.saveMapping(mapping("PO out", true, true));
        service.saveRules(List.of(rule("PO out", "*.edi")));
        // The header row lists every field name of "PO body in" after "Row Name", e.g. "Row
        // Name,BEG1,BEG2,...". The test then expects that mapping to be the one used.
        StringBuilder header = new StringBuilder("Row Name");
        body.getCsvLines().forEach(line -> line.getFields().forEach(
                field -> header.append(',').append(field.getCsvFieldName())));

        String edi = translate("order.csv", header + "\r\nHeader,00,SA,PO124\r\n");
        assertEquals("PO body in", mappingUsed);
        // The mapping's release is "4010", yet GS08 must read 004010.
        assertTrue(edi.contains("~GS*PO*SENDER*RECEIVER*") && edi.contains("*X*004010~ST*850*"), edi);
        // read back, the release is 4010 again, which the rule asks for
        String csv = translate("order.edi", edi);
        assertTrue(csv.startsWith("Header,00,SA,PO124,"), csv);
    }

    @Test
    void csvWithHeaderControlNumbersButNoTrailerRowsGivesMatchingTrailers() throws IOException {
        service.saveMapping(mapping("PO in", false, true));
        // The ISA row puts 000000555 in column 14 (after 13 commas), i.e. ISA13. GS's 777 lands in
        // GS06 and ST's 0888 in ST02. There are no SE, GE or IEA rows.
        String edi = translate("order.csv", "ISA" + ",".repeat(13) + "000000555\r\nGS" + ",".repeat(6) + "777\r\n"
                + "ST,,0888\r\nHeader,00,SA,PO124\r\n");
        assertTrue(edi.contains("*000000555*") && edi.contains("*777*X*") && edi.contains("~ST*850*0888~"), edi);
        // SE*3 counts ST, BEG and SE. GE*1 and IEA*1 count one transaction set and one group, and
        // each trailer reuses its header's control number.
        assertTrue(edi.endsWith("~SE*3*0888~GE*1*777~IEA*1*000000555~"), edi);
    }

    @Test
    void rowsOfASegmentThatTwoLinesUseTakeTheNameOfTheLineWhoseColumnsTheyHold() throws IOException {
        MappingEntry out = mapping("PO out", true, false);
        CsvLine again = new CsvLine("PO1", "Items again");
        // A second line on PO1 with a single field named "Line".
        again.getFields().add(new CsvField("PO1", 0, "Assigned Identification", "Line", true, "None"));
        out.getCsvLines().add(again);
        service.saveMapping(out);
        service.saveRules(List.of(rule("PO out", "")));
        String csv = translate("po.edi", PO);
        // PO1 rows hold the first line's columns and carry that line's name "PO1"; "Items again"
        // never appears.
        assertTrue(csv.contains("\r\nPO1,1,10,EA,2.5,,BP,ABC,") && !csv.contains("Items again"), csv);
    }

    @Test
    void inputsThatDifferOnlyInExtensionGetAnOutputEach() throws IOException {
        service.saveMapping(mapping("PO out", true, false));
        service.saveRules(List.of(rule("PO out", "")));
        Path in = Files.createDirectories(dir.resolve("twins"));
        Path out = Files.createDirectories(dir.resolve("twins out"));
        Files.writeString(in.resolve("po.edi"), PO);
        Files.writeString(in.resolve("po.txt"), PO.replace("PO123", "PO124"));
        // Called without a listener; both files must succeed, each with its own output.
        assertEquals(2, new TranslationEngine().run(in.toFile(), out.toFile()).getSucceeded());
        assertTrue(Files.readString(out.resolve("po.csv")).startsWith("Header,00,SA,PO123,"));
        assertTrue(Files.readString(out.resolve("po.txt.csv")).startsWith("Header,00,SA,PO124,"));
    }

    @Test
    void exportedAndImportedMappingComesBackTheSameAndTranslatesTheSame() throws IOException {
        MappingEntry in = mapping("PO in", false, true);
        in.setElementSep('|');
        in.setSubelementSep('^');
        // Non-default separators, with a line break after each segment terminator, to check that
        // they survive the round trip and the export.
        in.setSegmentSep("!\n");
        // what the editor sets on an element, and on a subelement of a segment added from the standard
        MappedElement beg01 = in.getSegments().get(3).getElements().get(0);
        beg01.setMandatory(true);
        beg01.setFunction("Trim");
        beg01.setFunctionParameters("x");
        // REF is built from the standard rather than from PO. It is inserted at index 4, right
        // after BEG, with no CSV line.
        MappedSegment ref = segment(new EdiStructureLoader().buildSegmentNode("4010", "850", "REF"), null);
        MappedSubelement c04002 = ref.getElements().get(3).getSubelements().get(1);
        c04002.setMandatory(true);
        c04002.setFunction("UpperCase");
        c04002.setFunctionParameters("y");
        in.getSegments().add(4, ref);
        MappedOutputItem item = new MappedOutputItem();
        item.setSegmentId("BEG");
        item.setElementIndex(2);
        item.setName("Purchase Order Number");
        item.setFunction("UpperCase");
        in.getOutputItems().add(item);
        service.saveMapping(in);
        service.saveMapping(mapping("PO out", true, true));
        service.saveRules(List.of(rule("PO out", "*.edi"), rule("PO in", "*.csv")));
        String csv = translate("po.edi", PO);
        String edi = translate("po.csv", csv);
        // The "PO in" separators shape the output: '|' between elements and "!\n" after each
        // segment.
        assertTrue(edi.contains("!\nBEG|00|SA|PO123||20240101!\nPO1|1|10|EA|2.5||BP|ABC!\n"), edi);

        List<MappingEntry> saved = service.loadAll();
        List<MappingRule> rules = service.loadRules();
        // The test reads "PO in" at index 0 of loadAll(), where its first save put it, with the
        // added REF at segment index 4.
        MappedElement savedBeg01 = saved.get(0).getSegments().get(3).getElements().get(0);
        MappedSubelement savedC04002 = saved.get(0).getSegments().get(4).getElements().get(3).getSubelements().get(1);
        assertEquals(List.of(true, "Trim", "x", true, "UpperCase", "y"),
                List.of(savedBeg01.isMandatory(), savedBeg01.getFunction(), savedBeg01.getFunctionParameters(),
                        savedC04002.isMandatory(), savedC04002.getFunction(), savedC04002.getFunctionParameters()));

        // Export, delete the store, then import. The entries and rules must compare equal and
        // translate to the same CSV and EDI as before.
        String yaml = MappingYamlExporter.serializeToYaml(saved, rules);
        Files.delete(service.getMappingsFilePath());
        service.importMappings(yaml);
        assertEquals(saved, service.loadAll());
        assertEquals(rules, service.loadRules());
        assertEquals(csv, translate("po.edi", PO));
        assertEquals(edi, translate("po.csv", csv));
    }
}
