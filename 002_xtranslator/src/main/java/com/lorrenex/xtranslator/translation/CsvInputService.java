/*
 * Turns a CSV file into one X12 EDI interchange by following a MappingEntry that ties CSV rows and
 * columns to segment, element and subelement positions. writeEdiFromCsv parses the text with
 * parseCsv and keys each cell by fieldKey, producing one map per data row. buildEdi then sorts
 * those rows into envelope values, header values and loop rows, renders the body segments, and
 * wraps them in ISA/GS/ST and SE/GE/IEA. Cell keys are written by fieldKey/idKey and read back by
 * rowValue and elementIndexOf, so all four must agree on the key format. Control numbers not
 * supplied in the CSV come from the OptionsConfig sequences, which buildEdi advances after use.
 */
package com.lorrenex.xtranslator.translation;

import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class CsvInputService {

    /**
     * Date and time formats for the generated ISA, GS and time elements; they are applied only
     * when the CSV leaves those elements empty.
     */
    private static final DateTimeFormatter ISA_DATE = DateTimeFormatter.ofPattern("yyMMdd");
    private static final DateTimeFormatter GS_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HHmm");

    /**
     * Stores the first CSV cell (the row name) in each row map. The leading NUL makes the header
     * copy in buildEdi skip it, and the key has no "||", so elementIndexOf returns -1 for it.
     */
    private static final String ROW_NAME_KEY = "\0ROWNAME";

    /**
     * Minimum digit widths for generated control numbers; padSequence pads with zeros but never
     * truncates a longer value.
     */
    private static final int ISA_CONTROL_LEN = 9;
    private static final int GROUP_CONTROL_LEN = 5;
    private static final int SET_CONTROL_LEN = 6;
    private static final int IEA_CONTROL_LEN = 9;

    private CsvInputService() {
    }

    public static int writeEdiFromCsv(File csvInputFile,
                                      File ediOutputFile,
                                      MappingEntry entry) throws IOException {
        // Uses a default OptionsConfig, so the sequences this call advances live only in that
        // throwaway object.
        return writeEdiFromCsv(csvInputFile, ediOutputFile, entry, new OptionsConfig());
    }

    /**
     * Returns the number of row maps passed to buildEdi. An input with no data rows still returns
     * 1, because one empty row is added so the envelope is still written.
     */
    public static int writeEdiFromCsv(File csvInputFile,
                                      File ediOutputFile,
                                      MappingEntry entry,
                                      OptionsConfig options) throws IOException {
        if (options == null) {
            options = new OptionsConfig();
        }
        String rowTerminator = options.getCsvRowTerminatorDecoded();
        String fieldTerminator = options.getCsvFieldTerminatorDecoded();
        String content = Files.readString(csvInputFile.toPath(), StandardCharsets.UTF_8);
        List<List<String>> rawRows = parseCsv(content, rowTerminator, fieldTerminator);
        // The flattened list of every line's fields, in line order. Legacy-header files use it for
        // every row, and other files use it for rows whose name matches no line.
        List<CsvField> columns = flattenColumns(entry.getCsvLines());

        // Maps each line's name (or its segment id when unnamed) to that line's fields. On
        // duplicate names the first line wins.
        Map<String, List<CsvField>> fieldsByRowName = new LinkedHashMap<>();
        for (CsvLine line : safe(entry.getCsvLines())) {
            if (line == null) continue;
            String name = line.getName() != null ? line.getName() : line.getSegmentId();
            if (name == null) continue;
            fieldsByRowName.putIfAbsent(name,
                    line.getFields() != null ? line.getFields() : new ArrayList<>());
        }

        // Only a legacy header row is skipped. Without one, row 0 is data, and column 0 of every
        // row is the row name, so values start at column 1.
        boolean legacyHeader = hasLegacyHeader(rawRows, columns);
        int dataStart = legacyHeader ? 1 : 0;
        int dataCol = 1;

        List<Map<String, String>> rows = new ArrayList<>();
        for (int r = dataStart; r < rawRows.size(); r++) {
            List<String> raw = rawRows.get(r);
            // Blank lines arrive from parseCsv as a single empty cell and would otherwise become
            // empty rows.
            if (raw.isEmpty() || (raw.size() == 1 && raw.get(0).isBlank())) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            String rowName = raw.isEmpty() ? null : raw.get(0);
            if (rowName != null) {
                row.put(ROW_NAME_KEY, rowName);
            }
            List<CsvField> rowColumns = legacyHeader ? columns : fieldsByRowName.get(rowName);
            if (rowColumns == null) {
                rowColumns = columns;
            }
            // Columns are paired with cells by position and stop at the shorter of the two.
            // Example: row "N1,A" against two N1 fields stores only the first field, so the second
            // key is simply absent. Extra cells beyond the columns are ignored.
            for (int i = 0; i < rowColumns.size() && dataCol + i < raw.size(); i++) {
                row.put(fieldKey(rowColumns.get(i), entry), raw.get(dataCol + i));
            }
            rows.add(row);
        }
        // Keeps buildEdi from receiving no rows at all. The empty row has no row name, so it runs
        // with the header values alone and renders only if they fill a loop segment.
        if (rows.isEmpty()) {
            rows.add(new LinkedHashMap<>());
        }
        // The whole document is built in memory before the output file is opened, so a failure in
        // buildEdi leaves the file untouched.
        String edi = buildEdi(entry, rows, options);
        try (BufferedWriter writer = Files.newBufferedWriter(
                ediOutputFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write(edi);
        }
        return rows.size();
    }

    /**
     * Renders one interchange holding one group and one transaction set, with a separator after
     * every segment. When a control number comes from a sequence, the matching OptionsConfig
     * sequence is incremented once, so the options object is changed as a side effect.
     */
    public static String buildEdi(MappingEntry entry, List<Map<String, String>> rows,
                                  OptionsConfig options) {
        char elemSep = entry.getElementSep();
        String segSep = entry.getSegmentSep();
        char subSep = entry.getSubelementSep();

        Map<String, String> headerValues = new LinkedHashMap<>();

        // loopSegIds holds the non-envelope segment ids that appear on CSV lines; each of them
        // starts a repeatable run of body segments. firstLoopSegId is the fallback run for rows
        // whose segment cannot be resolved.
        Set<String> loopSegIds = new HashSet<>();
        Map<String, String> rowNameToSegId = new LinkedHashMap<>();
        String firstLoopSegId = null;
        for (CsvLine line : safe(entry.getCsvLines())) {
            if (line == null) continue;
            String segId = line.getSegmentId();
            // Lines with a blank segment id are header lines: their rows map to "" and so feed
            // the header values.
            boolean header = segId == null || segId.isBlank();
            String name = line.getName() != null ? line.getName() : segId;
            if (name != null) rowNameToSegId.putIfAbsent(name, header ? "" : segId);
            if (!header) {
                if (!SegmentTreeItem.isEnvelopeSegment(segId)) {
                    loopSegIds.add(segId);
                    if (firstLoopSegId == null) firstLoopSegId = segId;
                }
            }
        }

        // Sorts the rows into three groups. Rows of envelope lines give envelope values by element
        // index (the first non-empty value per index wins). Rows without a known line, or
        // belonging to a loop segment, become loop rows. The remaining rows, such as those of
        // header lines, feed headerValues, where the first value per key wins.
        Map<String, Map<Integer, String>> envelopeData = new LinkedHashMap<>();
        List<Map<String, String>> loopRows = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String rowName = row.get(ROW_NAME_KEY);
            String segId = rowName != null ? rowNameToSegId.get(rowName) : null;
            if (segId != null && SegmentTreeItem.isEnvelopeSegment(segId)) {
                Map<Integer, String> byIndex = envelopeData.computeIfAbsent(
                        segId, k -> new LinkedHashMap<>());
                for (Map.Entry<String, String> e : row.entrySet()) {
                    // The index comes from the key's text after "||", so the occurrence part of
                    // the key is ignored for envelope segments. Example: "GS||5|#E" yields 5.
                    int idx = elementIndexOf(e.getKey());
                    if (idx < 0 || e.getValue() == null || e.getValue().isEmpty()) continue;
                    byIndex.putIfAbsent(idx, e.getValue());
                }
                continue;
            }
            if (segId == null || loopSegIds.contains(segId)) {
                loopRows.add(row);
            } else {
                for (Map.Entry<String, String> e : row.entrySet()) {
                    if (e.getKey() == null || e.getKey().startsWith("\0")) continue;
                    headerValues.putIfAbsent(e.getKey(), e.getValue());
                }
            }
        }
        rows = loopRows;

        // Envelope segments are kept apart by id. All other mapped segments stay in mapping order
        // to form the body.
        Map<String, MappedSegment> bySeg = new LinkedHashMap<>();
        List<MappedSegment> body = new ArrayList<>();
        for (MappedSegment seg : safe(entry.getSegments())) {
            if (seg == null || seg.getId() == null) continue;
            if (SegmentTreeItem.isEnvelopeSegment(seg.getId())) {
                bySeg.put(seg.getId(), seg);
            } else {
                body.add(seg);
            }
        }
        LocalDateTime now = LocalDateTime.now();
        Counters counters = new Counters();
        List<String> bodySegments = new ArrayList<>();

        // Splits the body into a prefix that is rendered once, plus one run per loop segment that
        // holds the segment and every following non-loop segment. Example: body BEG,N1,N3,PO1,PID
        // with loop ids {N1,PO1} gives prefix [BEG] and runs N1→[N1,N3], PO1→[PO1,PID]. A loop id
        // that appears twice in the body keeps only its later run.
        List<MappedSegment> prefix = new ArrayList<>();
        Map<String, List<MappedSegment>> runsBySegId = new LinkedHashMap<>();
        int i = 0;
        while (i < body.size() && !loopSegIds.contains(body.get(i).getId())) {
            prefix.add(body.get(i));
            i++;
        }
        while (i < body.size()) {
            String runSegId = body.get(i).getId();
            int k = i + 1;
            while (k < body.size() && !loopSegIds.contains(body.get(k).getId())) {
                k++;
            }
            runsBySegId.put(runSegId, new ArrayList<>(body.subList(i, k)));
            i = k;
        }

        // Prefix segments see only the header values, so loop-row data never reaches them.
        for (MappedSegment seg : prefix) {
            renderSegmentInstances(seg, headerValues, elemSep, subSep, counters, bodySegments);
        }

        for (Map<String, String> row : rows) {
            String rowName = row.get(ROW_NAME_KEY);
            String segId = rowName != null ? rowNameToSegId.get(rowName) : null;
            // A row whose segment has no run goes to the only run when exactly one exists,
            // otherwise to firstLoopSegId. When that id has no run either, the row is dropped.
            if (segId == null || !runsBySegId.containsKey(segId)) {
                segId = runsBySegId.size() == 1
                        ? runsBySegId.keySet().iterator().next()
                        : firstLoopSegId;
            }
            List<MappedSegment> run = segId != null ? runsBySegId.get(segId) : null;
            if (run == null) {
                continue;
            }
            // Row values override header values with the same key, so a header value fills a loop
            // segment only where the row leaves the key out.
            Map<String, String> merged = new LinkedHashMap<>(headerValues);
            merged.putAll(row);

            // A row is skipped entirely when no occurrence of any segment in its run has data.
            // This stops HL/LX counters from advancing for rows that would render nothing.
            boolean anyData = false;
            for (MappedSegment rs : run) {
                for (int o = 0; o < repeatOf(rs); o++) {
                    if (hasIncomingData(rs.getId(), safe(rs.getElements()), merged, o)) {
                        anyData = true;
                        break;
                    }
                }
                if (anyData) break;
            }
            if (!anyData) {
                continue;
            }
            for (MappedSegment rs : run) {
                renderSegmentInstances(rs, merged, elemSep, subSep, counters, bodySegments);
            }
        }

        // Counts the body plus ST and SE, the segments the SE count covers.
        int segmentCount = bodySegments.size() + 2;

        // A trailer without a control number of its own repeats its header's: SE02 = ST02,
        // GE02 = GS06, IEA02 = ISA13.
        envelopeData.computeIfAbsent("SE", k -> new LinkedHashMap<>()).putIfAbsent(1, envelopeValue(envelopeData.get("ST"), 1));
        envelopeData.computeIfAbsent("GE", k -> new LinkedHashMap<>()).putIfAbsent(1, envelopeValue(envelopeData.get("GS"), 5));
        envelopeData.computeIfAbsent("IEA", k -> new LinkedHashMap<>()).putIfAbsent(1, envelopeValue(envelopeData.get("ISA"), 12));
        StringBuilder sb = new StringBuilder();
        // Records which sequences were used. The header and trailer both read the sequence before
        // any increment, so they carry the same number.
        ConsumedSequences consumed = new ConsumedSequences();
        appendSegment(sb, isaSegment(
                bySeg.get("ISA"), envelopeData.get("ISA"), entry, now, elemSep, subSep, options, consumed), segSep);
        appendSegment(sb, gsSegment(
                bySeg.get("GS"), envelopeData.get("GS"), entry, now, elemSep, options, consumed), segSep);
        appendSegment(sb, stSegment(
                bySeg.get("ST"), envelopeData.get("ST"), entry, elemSep, options, consumed), segSep);
        for (String bodySeg : bodySegments) {
            appendSegment(sb, bodySeg, segSep);
        }
        appendSegment(sb, seSegment(
                bySeg.get("SE"), envelopeData.get("SE"), segmentCount, elemSep, options, consumed), segSep);
        appendSegment(sb, geSegment(
                bySeg.get("GE"), envelopeData.get("GE"), elemSep, options, consumed), segSep);
        appendSegment(sb, ieaSegment(
                bySeg.get("IEA"), envelopeData.get("IEA"), elemSep, options, consumed), segSep);

        // Each sequence advances at most once per call, even when both its header and its trailer
        // used it.
        if (consumed.interchange) {
            options.setInterchangeSequence(options.getInterchangeSequence() + 1);
        }
        if (consumed.group) {
            options.setTransactionGroupSequence(options.getTransactionGroupSequence() + 1);
        }
        if (consumed.set) {
            options.setTransactionSetSequence(options.getTransactionSetSequence() + 1);
        }
        return sb.toString();
    }

    /**
     * HL and LX numbering for one buildEdi call; both start at 1 and run across every row of the
     * document.
     */
    private static final class Counters {
        int hl = 0;
        int lx = 0;
    }

    /**
     * Set by the envelope builders whenever a control number is taken from an OptionsConfig
     * sequence rather than from the CSV.
     */
    private static final class ConsumedSequences {
        boolean interchange;
        boolean group;
        boolean set;
    }

    /**
     * Returns null when the occurrence has no data. Otherwise it keeps elements up to the later of
     * the last mandatory and the last non-empty element, and always at least the first. Example:
     * values A,"",B,"" with none mandatory and separator '*' give "SEG*A**B".
     */
    private static String renderSegment(MappedSegment seg, Map<String, String> row,
                                        char elemSep, char subSep, Counters counters, int occurrence) {
        String segId = seg.getId();
        List<MappedElement> elements = safe(seg.getElements());
        if (!hasIncomingData(segId, elements, row, occurrence)) {
            return null;
        }
        List<String> values = new ArrayList<>();
        int lastMandatory = -1;
        int lastNonEmpty = -1;
        for (int e = 0; e < elements.size(); e++) {
            MappedElement elem = elements.get(e);
            // This call advances the HL/LX counter, which is why it only runs after the data check
            // above.
            String value = resolveElementValue(segId, e, elem, row, subSep, counters, occurrence);
            values.add(value);
            if (isMandatory(elem)) {
                lastMandatory = e;
            }
            if (value != null && !value.isEmpty()) {
                lastNonEmpty = e;
            }
        }
        int keep = Math.max(lastMandatory, lastNonEmpty);
        if (keep < 0) {
            keep = 0;
        }
        StringBuilder sb = new StringBuilder(segId);
        for (int e = 0; e <= keep; e++) {
            sb.append(elemSep).append(values.get(e));
        }
        return sb.toString();
    }

    /**
     * Looks at every element, or at every subelement of a composite, with the same lookups
     * rowValue uses for rendering. Generated HL/LX numbers do not count as data here.
     */
    private static boolean hasIncomingData(String segId, List<MappedElement> elements,
                                           Map<String, String> row, int occurrence) {
        for (int e = 0; e < elements.size(); e++) {
            MappedElement elem = elements.get(e);
            List<MappedSubelement> subs = safe(elem.getSubelements());
            if (subs.isEmpty()) {
                if (!isBlank(rowValue(row, segId, e, elem.getId(), -1, null,
                        elem.getName(), occurrence))) {
                    return true;
                }
            } else {
                for (int j = 0; j < subs.size(); j++) {
                    if (!isBlank(rowValue(row, segId, j, subs.get(j).getId(),
                            e, elem.getId(), subs.get(j).getName(), occurrence))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries occurrences 0 to the repeat count. A missing occurrence 0 is skipped and the next one
     * is tried, while a missing later occurrence ends the loop. Example: repeat 3 with data only
     * in occurrence 1 renders one segment; with data in 0 and 2 only, occurrence 2 is never
     * reached.
     */
    private static void renderSegmentInstances(MappedSegment seg, Map<String, String> row,
                                               char elemSep, char subSep, Counters counters,
                                               List<String> out) {
        for (int o = 0; o < repeatOf(seg); o++) {
            String rendered = renderSegment(seg, row, elemSep, subSep, counters, o);
            if (rendered == null) {
                if (o == 0) {
                    continue;
                }
                break;
            }
            out.add(rendered);
        }
    }

    private static int repeatOf(MappedSegment seg) {
        return SegmentTreeItem.clampRepeat(seg.getRepeat());
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * The first element of HL and LX always advances its counter. A supplied non-blank value still
     * replaces the generated number, so later numbers keep counting past it.
     */
    private static String resolveElementValue(String segId, int index, MappedElement elem,
                                              Map<String, String> row, char subSep,
                                              Counters counters, int occurrence) {
        if (("HL".equals(segId) || "LX".equals(segId)) && index == 0) {
            String supplied = rowValue(row, segId, index, elem.getId(), -1, null,
                    elem.getName(), occurrence);
            int generated = "HL".equals(segId) ? ++counters.hl : ++counters.lx;
            return isBlank(supplied) ? String.valueOf(generated) : supplied;
        }
        List<MappedSubelement> subs = safe(elem.getSubelements());
        // Composite values are joined with the subelement separator and trimmed after the later of
        // the last non-empty and the last mandatory part. Example: parts X,"",Y give "X::Y" with
        // ':'. A composite with no data at all returns "" even when parts are mandatory.
        if (!subs.isEmpty()) {
            List<String> parts = new ArrayList<>();
            int lastNonEmpty = -1;
            int lastMandatory = -1;
            for (int j = 0; j < subs.size(); j++) {
                MappedSubelement sub = subs.get(j);
                String v = rowValue(row, segId, j, sub.getId(), index, elem.getId(),
                        sub.getName(), occurrence);
                parts.add(v == null ? "" : v);
                if (v != null && !v.isEmpty()) {
                    lastNonEmpty = j;
                }
                // Subelements count as mandatory only through a req starting with "M"; elements
                // also accept isMandatory().
                if (sub.getReq() != null && sub.getReq().startsWith("M")) {
                    lastMandatory = j;
                }
            }
            int keep = Math.max(lastNonEmpty, lastMandatory);
            if (lastNonEmpty < 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j <= keep; j++) {
                if (j > 0) {
                    sb.append(subSep);
                }
                sb.append(parts.get(j));
            }
            return sb.toString();
        }
        String csv = rowValue(row, segId, index, elem.getId(), -1, null,
                elem.getName(), occurrence);
        return csv == null ? "" : csv;
    }

    /**
     * CSV values win for every position. Defaults fill only the empty ones, so CSV-supplied sender
     * and receiver ids are not padded, while ids taken from the mapping are padded or cut to 15
     * characters.
     */
    private static String isaSegment(MappedSegment map, Map<Integer, String> csv, MappingEntry entry,
                                     LocalDateTime now, char elemSep, char subSep,
                                     OptionsConfig options, ConsumedSequences consumed) {
        String[] values = defaults(16);
        overlay(values, csv);
        orDefault(values, 0, "00");
        orDefault(values, 1, pad("", 10));
        orDefault(values, 2, "00");
        orDefault(values, 3, pad("", 10));
        orDefault(values, 4, "ZZ");
        orDefault(values, 5, pad(firstNonBlank(entry.getSenderId(), values[5]), 15));
        orDefault(values, 6, "ZZ");
        orDefault(values, 7, pad(firstNonBlank(entry.getReceiverId(), values[7]), 15));
        orDefault(values, 8, now.format(ISA_DATE));
        orDefault(values, 9, now.format(TIME));
        orDefault(values, 10, "U");
        orDefault(values, 11, "00401");
        // The control number comes from the CSV or else from the interchange sequence, zero-padded
        // to nine digits. Example: sequence 42 gives "000000042".
        String interchangeControl = envelopeValue(csv, 12);
        if (interchangeControl.isEmpty()) {
            values[12] = padSequence(options.getInterchangeSequence(), ISA_CONTROL_LEN);
            if (consumed != null) {
                consumed.interchange = true;
            }
        } else {
            values[12] = interchangeControl;
        }
        orDefault(values, 13, "0");
        orDefault(values, 14, "P");
        orDefault(values, 15, String.valueOf(subSep));
        return join("ISA", values, elemSep);
    }

    /**
     * Pads with zeros to the minimum width and leaves longer numbers whole; a width below 1 is
     * raised to 1.
     */
    private static String padSequence(int value, int minWidth) {
        return String.format("%0" + Math.max(minWidth, 1) + "d", value);
    }

    private static String gsSegment(MappedSegment map, Map<Integer, String> csv, MappingEntry entry,
                                    LocalDateTime now, char elemSep,
                                    OptionsConfig options, ConsumedSequences consumed) {
        String[] values = defaults(8);
        overlay(values, csv);
        // The group code falls back to the transaction set number itself when the number is not in
        // functionalGroupCode's table.
        orDefault(values, 0, functionalGroupCode(entry.getTsNum()));
        orDefault(values, 1, firstNonBlank(entry.getSenderId(), ""));
        orDefault(values, 2, firstNonBlank(entry.getReceiverId(), ""));
        orDefault(values, 3, now.format(GS_DATE));
        orDefault(values, 4, now.format(TIME));
        values[5] = envelopeValue(csv, 5);
        if (values[5].isEmpty()) {
            values[5] = padSequence(options.getTransactionGroupSequence(), GROUP_CONTROL_LEN);
            if (consumed != null) {
                consumed.group = true;
            }
        }
        orDefault(values, 6, "X");
        // The mapping holds the release as read from GS08 without its leading zeros ("4010");
        // GS08 carries six characters at least ("004010").
        String release = firstNonBlank(entry.getTsRelease(), "004010");
        // Example: "4010" becomes "004010". Releases of six or more characters are used unchanged.
        orDefault(values, 7, release.length() < 6 ? "0".repeat(6 - release.length()) + release : release);
        return join("GS", values, elemSep);
    }

    private static String stSegment(MappedSegment map, Map<Integer, String> csv,
                                    MappingEntry entry, char elemSep,
                                    OptionsConfig options, ConsumedSequences consumed) {
        String[] values = defaults(2);
        overlay(values, csv);
        // A CSV value wins; otherwise the mapping's transaction set number is used. values[0] is
        // always empty at this point, so the fallback is "".
        orDefault(values, 0, firstNonBlank(entry.getTsNum(), values[0]));
        values[1] = envelopeValue(csv, 1);
        if (values[1].isEmpty()) {
            values[1] = padSequence(options.getTransactionSetSequence(), SET_CONTROL_LEN);
            if (consumed != null) {
                consumed.set = true;
            }
        }
        // Only ST01 and ST02 are written, with trailing empty elements dropped.
        return join("ST", values, elemSep, 2);
    }

    private static String seSegment(MappedSegment map, Map<Integer, String> csv,
                                    int segmentCount, char elemSep,
                                    OptionsConfig options, ConsumedSequences consumed) {
        String[] values = defaults(2);
        overlay(values, csv);
        // The count always comes from the rendered body, and any CSV value for it is overwritten.
        values[0] = String.valueOf(segmentCount);
        values[1] = envelopeValue(csv, 1);
        if (values[1].isEmpty()) {
            values[1] = padSequence(options.getTransactionSetSequence(), SET_CONTROL_LEN);
            if (consumed != null) {
                consumed.set = true;
            }
        }
        return join("SE", values, elemSep, 2);
    }

    private static String geSegment(MappedSegment map, Map<Integer, String> csv,
                                    char elemSep, OptionsConfig options, ConsumedSequences consumed) {
        String[] values = new String[2];
        // buildEdi emits exactly one transaction set per group and one group per interchange, so
        // each count is fixed at 1 and only the control number can vary.
        values[0] = "1";
        values[1] = envelopeValue(csv, 1);
        if (values[1].isEmpty()) {
            values[1] = padSequence(options.getTransactionGroupSequence(), GROUP_CONTROL_LEN);
            if (consumed != null) {
                consumed.group = true;
            }
        }
        return join("GE", values, elemSep, 2);
    }

    private static String ieaSegment(MappedSegment map, Map<Integer, String> csv,
                                     char elemSep, OptionsConfig options, ConsumedSequences consumed) {
        String[] values = new String[2];
        values[0] = "1";
        values[1] = envelopeValue(csv, 1);
        if (values[1].isEmpty()) {
            values[1] = padSequence(options.getInterchangeSequence(), IEA_CONTROL_LEN);
            if (consumed != null) {
                consumed.interchange = true;
            }
        }
        return join("IEA", values, elemSep, 2);
    }

    /**
     * Copies CSV envelope values by zero-based index. Out-of-range indices and empty values are
     * ignored, so the defaults applied afterwards still fill those positions.
     */
    private static void overlay(String[] values, Map<Integer, String> csv) {
        if (csv == null) {
            return;
        }
        for (Map.Entry<Integer, String> e : csv.entrySet()) {
            int idx = e.getKey();
            if (idx >= 0 && idx < values.length
                    && e.getValue() != null && !e.getValue().isEmpty()) {
                values[idx] = e.getValue();
            }
        }
    }

    /**
     * Reads the digits right after the first "||" of a cell key, which fieldKey and idKey put
     * there as the element index. Returns -1 for keys without that marker or without digits.
     */
    private static int elementIndexOf(String key) {
        if (key == null) {
            return -1;
        }
        int sep = key.indexOf("||");
        if (sep < 0) {
            return -1;
        }
        int start = sep + 2;
        int end = start;
        while (end < key.length() && Character.isDigit(key.charAt(end))) {
            end++;
        }
        if (end == start) {
            return -1;
        }
        try {
            return Integer.parseInt(key.substring(start, end));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static String envelopeValue(Map<Integer, String> data, int index) {
        if (data == null) {
            return "";
        }
        String value = data.get(index);
        return value != null ? value : "";
    }

    /**
     * Maps known transaction set numbers to their group codes; any other number is passed through
     * unchanged, and null gives "".
     */
    private static String functionalGroupCode(String tsNum) {
        if (tsNum == null) {
            return "";
        }
        switch (tsNum) {
            case "810":
                return "IN";
            case "850":
                return "PO";
            case "855":
                return "PR";
            case "856":
                return "SH";
            case "820":
                return "RA";
            case "997":
                return "FA";
            default:
                return tsNum;
        }
    }

    private static String[] defaults(int size) {
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = "";
        }
        return values;
    }

    /**
     * Sets the fallback only when the position is empty, so values overlaid from the CSV are never
     * replaced.
     */
    private static void orDefault(String[] values, int index, String fallback) {
        if (index < values.length && (values[index] == null || values[index].isEmpty())) {
            values[index] = fallback == null ? "" : fallback;
        }
    }

    private static String join(String id, String[] values, char elemSep) {
        return join(id, values, elemSep, values.length);
    }

    /**
     * Writes at most elementCount values and drops trailing empty ones. A segment with no values
     * at all is just its id.
     */
    private static String join(String id, String[] values, char elemSep, int elementCount) {
        int keep = Math.min(elementCount, values.length) - 1;
        while (keep >= 0 && (values[keep] == null || values[keep].isEmpty())) {
            keep--;
        }
        StringBuilder sb = new StringBuilder(id);
        for (int i = 0; i <= keep; i++) {
            sb.append(elemSep).append(values[i] == null ? "" : values[i]);
        }
        return sb.toString();
    }

    private static void appendSegment(StringBuilder sb, String segment, String segSep) {
        sb.append(segment).append(segSep);
    }

    private static boolean isMandatory(MappedElement elem) {
        if (elem.isMandatory()) {
            return true;
        }
        String req = elem.getReq();
        return req != null && req.startsWith("M");
    }

    /**
     * Pads with spaces on the right and cuts longer values to exactly width characters.
     */
    private static String pad(String value, int width) {
        if (value == null) {
            value = "";
        }
        if (value.length() >= width) {
            return value.substring(0, width);
        }
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String firstNonBlank(String preferred, String fallback) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }
        return fallback;
    }

    private static List<CsvField> flattenColumns(List<CsvLine> lines) {
        List<CsvField> columns = new ArrayList<>();
        for (CsvLine line : safe(lines)) {
            if (line != null && line.getFields() != null) {
                columns.addAll(line.getFields());
            }
        }
        return columns;
    }

    /**
     * A first row counts as a legacy header only if its first cell reads "Row Name" (any case,
     * trimmed) and it has exactly as many further cells as there are flattened columns. Example:
     * "Row Name,a,b,c" against three fields is a header; against four, it is treated as data.
     */
    private static boolean hasLegacyHeader(List<List<String>> rows, List<CsvField> columns) {
        if (rows.isEmpty() || rows.get(0).isEmpty()) {
            return false;
        }
        List<String> first = rows.get(0);
        if (!"Row Name".equalsIgnoreCase(first.get(0).trim())) {
            return false;
        }
        int dataColumns = first.size() - 1;
        return columns.size() > 0 && dataColumns == columns.size();
    }

    /**
     * Fields with an element id get an id-based key, and others a name-based one. When the field
     * names no parent element, the parent is looked up in the mapping, and its index is filled in
     * whenever a parent id is known but the stored index is negative.
     */
    private static String fieldKey(CsvField field, MappingEntry entry) {
        if (field.getElementId() != null && !field.getElementId().isBlank()) {
            String parentElementId = field.getParentElementId();
            int parentElementIndex = field.getParentElementIndex();
            if (parentElementId == null || parentElementId.isBlank()) {
                parentElementId = findParentElementId(field, entry);
                parentElementIndex = -1;
            }
            if (parentElementId != null && !parentElementId.isBlank() && parentElementIndex < 0) {
                parentElementIndex = findParentElementIndex(field, parentElementId, entry);
            }
            return idKey(field.getSegmentId(), field.getElementIndex(),
                    parentElementIndex, parentElementId, field.getElementId(),
                    field.getOccurrence());
        }
        return fieldKey(field.getSegmentId(), field.getElementIndex(),
                field.getName(), field.getOccurrence());
    }

    private static int findParentElementIndex(CsvField field, String parentElementId,
                                              MappingEntry entry) {
        for (MappedSegment segment : safe(entry.getSegments())) {
            if (!Objects.equals(field.getSegmentId(), segment.getId())) {
                continue;
            }
            List<MappedElement> elements = safe(segment.getElements());
            for (int i = 0; i < elements.size(); i++) {
                if (Objects.equals(parentElementId, elements.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns null when the field matches the plain element at its own index by id and name.
     * Otherwise it returns the id of the first element in the same segment that has a subelement
     * with the field's id and name, or null when none matches.
     */
    private static String findParentElementId(CsvField field, MappingEntry entry) {
        for (MappedSegment segment : safe(entry.getSegments())) {
            if (!Objects.equals(field.getSegmentId(), segment.getId())) {
                continue;
            }
            List<MappedElement> elements = safe(segment.getElements());
            if (field.getElementIndex() < elements.size()) {
                MappedElement element = elements.get(field.getElementIndex());
                if (Objects.equals(field.getElementId(), element.getId())
                        && Objects.equals(field.getName(), element.getName())) {
                    return null;
                }
            }
            for (MappedElement element : elements) {
                for (MappedSubelement subelement : safe(element.getSubelements())) {
                    if (Objects.equals(field.getElementId(), subelement.getId())
                            && Objects.equals(field.getName(), subelement.getName())) {
                        return element.getId();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Name-based key, e.g. "N1||2|Name", or "N1@1||2|Name" for the second occurrence; occurrence 0
     * has no suffix.
     */
    private static String fieldKey(String segId, int index, String name, int occurrence) {
        return occSegment(segId, occurrence) + "||" + index + "|" + name;
    }

    private static String occSegment(String segId, int occurrence) {
        return occurrence > 0 ? segId + "@" + occurrence : segId;
    }

    /**
     * Lookup order: the id key with the parent index, then the id key without it, then the name
     * key. The fallback without the index lets keys built with an unresolved parent index still
     * match. The name key is tried only when the element id is blank or no parent id is given.
     */
    private static String rowValue(Map<String, String> row, String segId, int index,
                                   String elementId, int parentElementIndex,
                                   String parentElementId, String name, int occurrence) {
        if (elementId != null && !elementId.isBlank()) {
            String value = row.get(idKey(segId, index, parentElementIndex,
                    parentElementId, elementId, occurrence));
            if (value != null) {
                return value;
            }
            if (parentElementId != null && !parentElementId.isBlank()) {
                return row.get(idKey(segId, index, -1, parentElementId, elementId, occurrence));
            }
        }
        return row.get(fieldKey(segId, index, name, occurrence));
    }

    /**
     * Id-based key: "SEG||i|#E" for a plain element, or "SEG||i|#4:C|X" for subelement X at index
     * i of composite C at element index 4. The parent index is dropped when negative.
     */
    private static String idKey(String segId, int index, int parentElementIndex,
                                String parentElementId, String elementId, int occurrence) {
        String parent = parentElementId != null && !parentElementId.isBlank()
                ? (parentElementIndex >= 0 ? parentElementIndex + ":" : "") + parentElementId + "|"
                : "";
        return occSegment(segId, occurrence) + "||" + index + "|#" + parent + elementId;
    }

    private static <T> List<T> safe(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Splits text into rows of fields. Only the last character of the row terminator separates
     * rows (so "\r\n" splits on '\n'), and only the first character of the field terminator
     * separates fields. A quote anywhere opens a quoted span, where "" stands for one quote and
     * separators are kept. Example: a,"b,c" followed by a newline gives [["a","b,c"]].
     */
    public static List<List<String>> parseCsv(String content,
                                              String rowTerminator,
                                              String fieldTerminator) {
        List<List<String>> rows = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return rows;
        }
        char rowSep = (rowTerminator != null && !rowTerminator.isEmpty())
                ? lastChar(rowTerminator) : '\n';
        char fieldSep = (fieldTerminator != null && !fieldTerminator.isEmpty())
                ? fieldTerminator.charAt(0) : ',';

        List<String> current = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);

            if (inQuotes) {
                if (c == '"') {
                    if (i + 1 < content.length() && content.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == fieldSep) {
                current.add(field.toString());
                field.setLength(0);
            } else if (c == rowSep) {
                current.add(field.toString());
                field.setLength(0);
                rows.add(current);
                current = new ArrayList<>();
            } else if (c == '\r' || c == '\n') {
                // line breaks that are not the row separator are dropped outside quotes
            } else {
                field.append(c);
            }
        }

        // A last row without a terminator is still kept, unless it would be entirely empty.
        if (field.length() > 0 || !current.isEmpty()) {
            current.add(field.toString());
            rows.add(current);
        }
        return rows;
    }

    private static char lastChar(String s) {
        return s.charAt(s.length() - 1);
    }
}
