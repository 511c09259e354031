package com.lorrenex.xtranslator.translation;

import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.scene.control.TreeItem;

import lombok.extern.slf4j.Slf4j;

/**
 * Generates the final CSV output file.
 *
 * Structure:
 * - CSV Default line (if header fields were extracted): the first row, holding
 * the resolved input EDI values of the Default line's fields
 * - One row per EDI loop segment instance (from the flat event list):
 * - key = "segId||elemIndex|elemName" → value
 * - "\0SEG" event marks each occurrence of a segment; a loop segment starts a new row
 * - Default line values = headerValues merged into every loop row
 *
 * Column mapping:
 * - Every row starts with the row name, followed by the fields of its source
 * line in their configured order.
 *
 * Row splitting:
 * - Loop segments: each occurrence starts a new CSV row.
 * - Other segments: values accumulate into the current row; a repeated
 * configured column starts a new row.
 */
@Slf4j
public final class CsvOutputService {

    private CsvOutputService() {
    }

    // Internal tracking keys stored in row maps (not written as CSV columns).
    private static final String SEG_MARKER = "\0SEG"; // appended to segId for segment-start events
    // Row metadata: the row name and the source line's index, carried as hidden
    // map entries.
    private static final String ROW_NAME_KEY = "\0ROWNAME";
    /**
     * Hidden keys start with a NUL character, so they cannot equal a field key, which starts with
     * the segment id.
     */
    private static final String ROW_LINE_KEY = "\0ROWLINE";

    /**
     * Callback for generation-time warnings surfaced to the operator, e.g. when
     * an EDI segment appears more often within one loop than its configured
     * Repeat count allows.
     */
    public interface WarningListener {
        void onWarning(String message);
    }

    /**
     * Writes the CSV output file to {@code csvFile}.
     *
     * No header row is written; each row consists of the row name followed by
     * the fields of its source line, in the order they are configured.
     *
     * @param csvFile        destination file
     * @param ediRoot        root TreeItem of the translation EDI tree
     * @param csvLines       fully configured csvLines list from the dialog
     * @param rawSegments    generation-order raw EDI segment strings; pass
     *                       {@code null} or empty to fall back to the tree-based
     *                       iteration
     * @param elemSep        element separator character used when parsing rawSegments
     * @param subElemSep     sub-element (component) separator character used when parsing rawSegments
     * @param applyRowLimit  when {@code true} and the Basic license is active,
     *                       at most 500 CSV records are written.
     *                       Pass {@code false} for table-only runs that do not write a CSV file.
     * @return number of CSV records written
     * @throws IOException on write error
     */
    public static int writeCsv(File csvFile,
            TreeItem<SegmentTreeItem> ediRoot,
            List<CsvLine> csvLines,
            List<String> rawSegments,
            char elemSep,
            char subElemSep,
            boolean applyRowLimit) throws IOException {
        // A fresh OptionsConfig supplies the default field and row terminators.
        return writeCsv(csvFile, ediRoot, csvLines, rawSegments, elemSep, subElemSep, applyRowLimit,
                new OptionsConfig());
    }

    /**
     * As {@link #writeCsv(File, TreeItem, List, List, char, char, boolean)} with
     * explicit project options - fields are joined with the options' field
     * terminator and each row ends with the options' row terminator;
     * {@code null} uses the built-in defaults.
     */
    public static int writeCsv(File csvFile,
            TreeItem<SegmentTreeItem> ediRoot,
            List<CsvLine> csvLines,
            List<String> rawSegments,
            char elemSep,
            char subElemSep,
            boolean applyRowLimit,
            OptionsConfig options) throws IOException {
        return writeCsv(csvFile, ediRoot, csvLines, rawSegments, elemSep, subElemSep, applyRowLimit, options, null);
    }

    /**
     * As {@link #writeCsv(File, TreeItem, List, List, char, char, boolean, OptionsConfig)}
     * with a callback that is notified of generation-time warnings (e.g. a repeated
     * segment whose EDI instances exceed the configured Repeat count). Passing
     * {@code null} disables warning notification (warnings are still logged).
     */
    public static int writeCsv(File csvFile,
            TreeItem<SegmentTreeItem> ediRoot,
            List<CsvLine> csvLines,
            List<String> rawSegments,
            char elemSep,
            char subElemSep,
            boolean applyRowLimit,
            OptionsConfig options,
            WarningListener listener) throws IOException {

        // ── Build ordered column list per line from config ─────
        // Header row is NOT written here - the output starts with the data rows.
        // Each data row begins with a leading "RowName" column.
        List<List<CsvField>> columnsByLine = new ArrayList<>();
        // A null line or a line without fields still gets an entry, so the list index stays equal
        // to the csvLines index that rows store under ROW_LINE_KEY.
        for (CsvLine line : csvLines) {
            columnsByLine.add(line != null && line.getFields() != null ? line.getFields() : List.of());
        }

        // ── Collect rows from the flat EDI event list, deduplicated by canonical field identity ──
        List<Map<String, String>> rows = buildCsvRows(ediRoot, csvLines, rawSegments, elemSep, subElemSep, listener);

        // ── Apply Basic-license record cap ──
        // Basic licenses produce at most 500 CSV records.
        boolean limited = applyRowLimit && !LicenseService.getInstance().isProLicense()
                && rows.size() > 500;
        int rowCount = rows.size();
        if (limited) {
            log.info("CSV output truncated to {} rows — Basic license limit",
                    500);
            rows = new ArrayList<>(rows.subList(0, 500));
            // The returned count reflects the truncated rows, not the rows built.
            rowCount = 500;
        }

        // ── Write CSV (no header row) - every row starts with the RowName column ──
        OptionsConfig cfg = options != null ? options : new OptionsConfig();
        String rowTerminator = cfg.getCsvRowTerminatorDecoded();
        String fieldTerminator = cfg.getCsvFieldTerminatorDecoded();

        // Files.newBufferedWriter creates or truncates the file and writes UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(csvFile.toPath(), StandardCharsets.UTF_8)) {
            for (Map<String, String> row : rows) {
                List<String> values = new ArrayList<>();
                // Column 0 is always the row name; the source line index identifies
                // which line's fields make up the row.
                values.add(csvEscape(row.getOrDefault(ROW_NAME_KEY, ""), fieldTerminator));
                int lineIdx = parseLineIndex(row.get(ROW_LINE_KEY));
                // A missing or out-of-range line index yields a row with only the row-name column.
                List<CsvField> columns = (lineIdx >= 0 && lineIdx < columnsByLine.size())
                        ? columnsByLine.get(lineIdx) : List.of();
                for (CsvField field : columns) {
                    String val = row.get(fieldKey(field));
                    val = val == null ? "" : val;
                    // For the ISA/GS party-identifier fields, trim functions are skipped; any
                    // other function still runs.
                    if (!preservesPartyIdSpaces(field) || !isTrimFunction(field.getFunction())) {
                        val = applyFunction(field.getFunction(), val);
                    }
                    values.add(csvEscape(val, fieldTerminator));
                }
                // The row terminator follows every row, including the last.
                writer.write(String.join(fieldTerminator, values));
                writer.write(rowTerminator);
            }
        }
        return rowCount;
    }

    /**
     * Returns {@code true} for the ISA and GS envelope segments, whose component
     * values keep their spaces.
     */
    private static boolean preservesEnvelopeSpaces(String segmentId) {
        // Used for component values only; whole-element values are never trimmed.
        return "ISA".equals(segmentId) || "GS".equals(segmentId);
    }

    /**
     * Returns {@code true} when the configured field is one of the ISA/GS party
     * identifier elements whose spaces must never be removed.
     * Trim-style functions are skipped for these fields so the configured values
     * remain exact; non-whitespace functions (case conversion etc.) still apply.
     */
    private static boolean preservesPartyIdSpaces(CsvField field) {
        if (field == null) {
            return false;
        }
        String segmentId = field.getSegmentId();
        int elementIndex = field.getElementIndex();
        return ("ISA".equals(segmentId) && (elementIndex == 5 || elementIndex == 7))
                || ("GS".equals(segmentId) && (elementIndex == 1 || elementIndex == 2));
    }

    /** Returns {@code true} for whitespace-removing trim functions. */
    private static boolean isTrimFunction(String function) {
        return "Trim".equals(function)
                || "TrimStart".equals(function)
                || "TrimEnd".equals(function);
    }

    /**
     * Builds the CSV rows (column key -> value maps) from the csv line
     * configuration and the extraction events - loop segment markers and
     * repeated columns start new rows; a warning is logged and passed to the
     * listener when a segment occurs more often than its Repeat value allows.
     *
     * @return rows of insertion-ordered maps: key="segId||elemIdx|elemName", value=field value,
     *         plus the hidden row name and source line index entries
     */
    static List<Map<String, String>> buildCsvRows(
            TreeItem<SegmentTreeItem> ediRoot,
            List<CsvLine> csvLines,
            List<String> rawSegments,
            char elemSep,
            char subElemSep,
            WarningListener listener) {

        Set<String> loopSegIds = new HashSet<>();
        Set<String> headerFieldKeys = new HashSet<>();
        Map<String, String> loopSegNames = new LinkedHashMap<>(); // segId → line name
        Map<String, Integer> loopSegLineIndex = new LinkedHashMap<>(); // segId → source line index
        int headerLineIndex = -1;
        String headerLineName = "";
        for (int li = 0; li < csvLines.size(); li++) {
            CsvLine line = csvLines.get(li);
            if (line == null) {
                continue;
            }
            // A line with blank segment is the header/default; with segment it is a loop.
            boolean header = line.getSegmentId() == null || line.getSegmentId().isBlank();
            if (!header) {
                loopSegIds.add(line.getSegmentId());
                // putIfAbsent keeps the first line's name and index for a segment that several
                // lines use.
                loopSegNames.putIfAbsent(line.getSegmentId(), line.getName() != null ? line.getName() : "");
                loopSegLineIndex.putIfAbsent(line.getSegmentId(), li);
            } else if (headerLineIndex < 0) {
                headerLineIndex = li;
                headerLineName = line.getName() != null ? line.getName() : "";
            }
            if (line.getFields() == null) {
                continue;
            }
            for (CsvField field : line.getFields()) {
                if (header) {
                    headerFieldKeys.add(fieldKey(field));
                }
            }
        }

        // Field key → owning line name / line index, for non-header lines
        Map<String, String> fieldKeyToLineName = new LinkedHashMap<>();
        Map<String, Integer> fieldKeyToLineIndex = new LinkedHashMap<>();
        for (int li = 0; li < csvLines.size(); li++) {
            CsvLine line = csvLines.get(li);
            if (line == null || line.getSegmentId() == null || line.getSegmentId().isBlank() || line.getFields() == null) {
                continue;
            }
            String lineName = line.getName() != null ? line.getName() : "";
            for (CsvField field : line.getFields()) {
                // When several lines configure the same field key, the first line owns it for row
                // naming.
                fieldKeyToLineName.putIfAbsent(fieldKey(field), lineName);
                fieldKeyToLineIndex.putIfAbsent(fieldKey(field), li);
            }
        }

        // ── Build canonical IDs ────────────────────────────
        // Map each configured field's ID-based key (segment, element position,
        // parent element and element/component IDs) to the field's own key;
        // names are only a fallback for trees without ID metadata.
        Map<String, String> idKeyToCanonical = new LinkedHashMap<>();
        Map<String, List<String>> schemaElemIds = new LinkedHashMap<>();
        // Only the element-ID map is needed here; the other schema maps are discarded.
        buildSchema(ediRoot, new LinkedHashMap<>(), new LinkedHashMap<>(),
                schemaElemIds, new LinkedHashMap<>());
        for (CsvLine line : csvLines) {
            if (line == null || line.getFields() == null) {
                continue;
            }
            for (CsvField field : line.getFields()) {
                String idKey = fieldIdKey(field, schemaElemIds);
                if (idKey != null) {
                    // The first configured field with a given ID key becomes its canonical column.
                    idKeyToCanonical.putIfAbsent(idKey, fieldKey(field));
                }
            }
        }

        // ── Collect flat extraction events (from tree or raw segments) ────────────
        List<String[]> events = collectEdiEvents(ediRoot, rawSegments, elemSep, subElemSep);

        // ── Build rows from flat events ──────────────────────────
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> segRaw = new LinkedHashMap<>(); // segId → raw segment text, for warnings
        // Raw index of every input segment known to the schema, in input order;
        // the Nth segment marker event corresponds to the Nth entry.
        List<Integer> markerToRawIndex = new ArrayList<>();
        Set<String> schemaSegIds = schemaElemIds.keySet();
        if (rawSegments != null) {
            for (int i = 0; i < rawSegments.size(); i++) {
                String rawSeg = rawSegments.get(i);
                if (rawSeg == null || rawSeg.isBlank()) {
                    continue;
                }
                // The segment id is parsed the same way as in collectEdiEvents (first element,
                // trimmed), so both agree on which raw segments are known to the schema.
                String rawSegId = rawSeg.split(Pattern.quote(String.valueOf(elemSep)), 2)[0].trim();
                if (schemaSegIds.contains(rawSegId)) {
                    markerToRawIndex.add(i);
                }
            }
        }
        Map<String, String> headerValues = new LinkedHashMap<>();
        // Named ISA element-12 fields on the ISA line are treated as header fields.
        for (CsvLine line : csvLines) {
            if (line == null || line.getFields() == null || !"ISA".equals(line.getSegmentId())) {
                continue;
            }
            for (CsvField field : line.getFields()) {
                if ("ISA".equals(field.getSegmentId())
                        && field.getElementIndex() == 12
                        && field.getName() != null
                        && !field.getName().isBlank()) {
                    headerFieldKeys.add(fieldKey(field));
                }
            }
        }
        Map<String, String> current = null;
        // Per segment, the highest configured occurrence plus one. Fields at occurrences 0 and 2
        // give 3.
        Map<String, Integer> repeats = repeatCounts(csvLines);
        Map<String, Integer> segSeen = new LinkedHashMap<>();
        // Applies to all value events that follow, until the next segment marker.
        int occurrence = 0;
        // Counts every marker event, including markers of non-loop segments, to keep it aligned
        // with markerToRawIndex.
        int markerSeq = 0;
        for (String[] ev : events) {
            String key = ev[0];
            String value = ev[1];

            if (key.endsWith(SEG_MARKER)) {
                String segId = key.substring(0, key.length() - SEG_MARKER.length());
                if (loopSegIds.contains(segId)) {
                    if (current != null) {
                        rows.add(current);
                    }
                    // Each loop row starts as a copy of the header values captured so far. Header
                    // values that appear later only reach the row that is open at that time.
                    current = new LinkedHashMap<>(headerValues);
                    current.put(ROW_NAME_KEY, loopSegNames.getOrDefault(segId, ""));
                    current.put(ROW_LINE_KEY,
                            String.valueOf(loopSegLineIndex.getOrDefault(segId, -1)));
                    // Instance counting restarts with every loop row, so occurrences and Repeat
                    // warnings apply within one loop.
                    segSeen.clear();
                }
                // merge returns the new count, so seen is the number of earlier instances of this
                // segment in the current row: 0 for the first, 1 for the second.
                int seen = segSeen.merge(segId, 1, Integer::sum) - 1;
                // A configured Repeat below 1 is treated as 1, so the clamp below never yields a
                // negative occurrence.
                int repeat = Math.max(1, repeats.getOrDefault(segId, 1));
                // Remember the raw text of the segment's first instance in the
                // current row, for use in the repeat warning.
                if (seen == 0 && markerSeq < markerToRawIndex.size()) {
                    segRaw.put(segId, rawSegments.get(markerToRawIndex.get(markerSeq)));
                }
                markerSeq++;
                // Only segments that some configured field references are checked; unconfigured
                // segments never warn.
                if (repeats.containsKey(segId) && seen >= repeat) {
                    String segLine = segRaw.get(segId);
                    String segData = segLine != null
                            ? segLine.replaceAll("[\\r\\n]+", " ").trim() : segId;
                    String warning = "Segment '" + segData + "' has more input instances within a loop "
                            + "than its Repeat value of " + repeat + " allows; extra "
                            + "instances may overwrite values or appear in separate CSV "
                            + "rows. Increase the Repeat value for segment '" + segId + "' "
                            + "to keep all instances together.";
                    log.warn(warning);
                    if (listener != null) {
                        listener.onWarning(warning);
                    }
                }
                // Clamping sends every instance past the Repeat count into the last configured
                // occurrence's columns. With Repeat 2, the third instance (seen 2) writes to
                // occurrence 1 and overwrites the second instance's values.
                occurrence = Math.min(seen, repeat - 1);
                continue;
            }

            // Map a value to its canonical column when a configured field has the
            // same ID-based key; otherwise use the name key with the occurrence.
            String idKey = ev.length > 2 ? ev[2] : null;
            // The event's ID key gets the same @occurrence suffix that fieldIdKey puts on
            // configured fields, so equal keys mean the same element at the same occurrence.
            idKey = withOccurrence(idKey, occurrence);
            if (idKey != null && idKeyToCanonical.containsKey(idKey)) {
                key = idKeyToCanonical.get(idKey);
            } else {
                key = withOccurrence(key, occurrence);
            }

            // Header-line fields - always captured as headerValues; also added
            // to the current row if one exists.
            if (headerFieldKeys.contains(key)) {
                // putIfAbsent keeps the first value seen for a header field; later instances are
                // ignored.
                headerValues.putIfAbsent(key, value);
                if (current != null) {
                    current.putIfAbsent(key, value);
                }
                continue;
            }

            if (fieldKeyToLineName.containsKey(key)) {
                // A column that already has a value in the current row means a new record of that
                // line. The new row takes its name and line index from the line that owns the
                // field.
                boolean lineDup = current != null && current.containsKey(key);
                if (lineDup) {
                    // Repeated column - commit current row, start a new one.
                    rows.add(current);
                    current = new LinkedHashMap<>(headerValues);
                    current.put(ROW_NAME_KEY, fieldKeyToLineName.getOrDefault(key, ""));
                    current.put(ROW_LINE_KEY,
                            String.valueOf(fieldKeyToLineIndex.getOrDefault(key, -1)));
                    current.put(key, value);
                    segSeen.clear();
                } else if (current != null) {
                    // Accumulate into the current row.
                    current.put(key, value);
                } else {
                    // Stray value before any loop row
                    current = new LinkedHashMap<>(headerValues);
                    current.put(ROW_NAME_KEY, fieldKeyToLineName.getOrDefault(key, ""));
                    current.put(ROW_LINE_KEY,
                            String.valueOf(fieldKeyToLineIndex.getOrDefault(key, -1)));
                    current.put(key, value);
                }
            } else if (current != null) {
                // Value with no configured column - kept in the row map only
                current.putIfAbsent(key, value);
            }
        }

        if (current != null) {
            rows.add(current);
        }

        // The Default line's values form the first row.
        if (headerLineIndex >= 0 && !headerValues.isEmpty()) {
            Map<String, String> headerRow = new LinkedHashMap<>(headerValues);
            headerRow.put(ROW_NAME_KEY, headerLineName);
            headerRow.put(ROW_LINE_KEY, String.valueOf(headerLineIndex));
            rows.add(0, headerRow);
        }

        // The result is never empty. With no rows, one map without row metadata is added, and it
        // is written as a line holding only an empty row-name column.
        if (rows.isEmpty()) {
            rows.add(headerValues);
        }

        return rows;
    }

    /**
     * Collects extraction events for CSV generation.
     *
     * <p>When {@code rawSegments} is non-empty the values are parsed from the raw
     * EDI segment strings (proper {@code split(elemSep)} / {@code split(subElemSep)})
     * while the element/component names and IDs come from the tree.
     *
     * <p>Each returned event is {@code {colKey, value}} or
     * {@code {colKey, value, idKey}} where {@code idKey} is the stable element-ID
     * key ({@link #eventIdKey}, possibly {@code null} for IDless trees).
     *
     * <p>When {@code rawSegments} is empty the method falls back to the tree
     * traversal ({@link #collectEdiEventsFromTree}).
     */
    private static List<String[]> collectEdiEvents(
            TreeItem<SegmentTreeItem> root,
            List<String> rawSegments,
            char elemSep,
            char subElemSep) {

        if (rawSegments == null || rawSegments.isEmpty()) {
            return collectEdiEventsFromTree(root);
        }

        // Build segId → element names/IDs from the tree.
        Map<String, List<String>> elemNames = new LinkedHashMap<>();
        Map<String, List<String>> subNames = new LinkedHashMap<>();
        Map<String, List<String>> elemIds = new LinkedHashMap<>();
        Map<String, List<String>> subIds = new LinkedHashMap<>();
        buildSchema(root, elemNames, subNames, elemIds, subIds);

        List<String[]> events = new ArrayList<>();
        String elemRe = Pattern.quote(String.valueOf(elemSep));
        String subRe = Pattern.quote(String.valueOf(subElemSep));

        for (String raw : rawSegments) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // A limit of -1 keeps trailing empty elements. parts[0] is the segment id, so element
            // c is parts[c + 1], and missing elements become "".
            String[] parts = raw.split(elemRe, -1);
            String segId = parts[0].trim();

            List<String> names = elemNames.get(segId);
            if (names == null) {
                // Unknown segments emit no marker either, so they neither start rows nor advance
                // markerSeq.
                continue; // segment unknown to tree
            }
            List<String> ids = elemIds.get(segId);

            // Segment-start marker
            events.add(new String[]{segId + SEG_MARKER, ""});

            for (int c = 0; c < names.size(); c++) {
                String rawVal = (c + 1) < parts.length ? parts[c + 1] : "";
                String idKey = eventIdKey(segId, c, -1, null,
                        (ids != null && c < ids.size()) ? ids.get(c) : null);
                // Component name keys put the element's index before the component's ("3.0"), so
                // they never match an element key.
                events.add(new String[]{segId + "||" + c + "|" + names.get(c), rawVal, idKey});

                List<String> subs = subNames.get(segId + "|" + c);
                if (subs != null && !subs.isEmpty()) {
                    List<String> subIdList = subIds.get(segId + "|" + c);
                    // An empty element gives every component an empty value.
                    String[] compParts = rawVal.isEmpty() ? new String[0] : rawVal.split(subRe, -1);
                    for (int j = 0; j < subs.size(); j++) {
                        String subVal = j < compParts.length ? compParts[j] : "";
                        // ISA and GS component values keep their spaces; all others are trimmed.
                        if (!preservesEnvelopeSpaces(segId)) {
                            subVal = subVal.trim();
                        }
                        String subIdKey = eventIdKey(segId, j, c,
                                (ids != null && c < ids.size()) ? ids.get(c) : null,
                                (subIdList != null && j < subIdList.size()) ? subIdList.get(j) : null);
                        events.add(new String[]{segId + "||" + c + "." + j + "|" + subs.get(j), subVal, subIdKey});
                    }
                }
            }
        }
        return events;
    }

    /**
     * Builds lookup maps segId → element names/IDs and (segId|elemIdx) →
     * sub-element names/IDs from the tree. The element IDs feed {@link #eventIdKey}.
     */
    private static void buildSchema(
            TreeItem<SegmentTreeItem> root,
            Map<String, List<String>> elemNames,
            Map<String, List<String>> subNames,
            Map<String, List<String>> elemIds,
            Map<String, List<String>> subIds) {
        if (root == null) {
            return;
        }
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) {
                continue;
            }
            String segId = segItem.getId();
            // The first node for a segment id defines its schema; later nodes with the same id are
            // ignored.
            if (elemNames.containsKey(segId)) {
                continue; // already captured
            }
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            List<TreeItem<SegmentTreeItem>> elemNodes = segNode.getChildren();
            for (int i = 0; i < elemNodes.size(); i++) {
                SegmentTreeItem elemItem = elemNodes.get(i).getValue();
                // Null items still take a slot, so list positions stay aligned with raw element
                // positions.
                names.add(elemItem != null ? elemItem.getName() : "");
                ids.add(elemItem != null ? elemItem.getId() : "");
                List<TreeItem<SegmentTreeItem>> subNodes = elemNodes.get(i).getChildren();
                if (subNodes != null && !subNodes.isEmpty()) {
                    List<String> subs = new ArrayList<>();
                    List<String> subIdList = new ArrayList<>();
                    for (TreeItem<SegmentTreeItem> subNode : subNodes) {
                        SegmentTreeItem subItem = subNode.getValue();
                        subs.add(subItem != null ? subItem.getName() : "");
                        subIdList.add(subItem != null ? subItem.getId() : "");
                    }
                    subNames.put(segId + "|" + i, subs);
                    subIds.put(segId + "|" + i, subIdList);
                }
            }
            elemNames.put(segId, names);
            elemIds.put(segId, ids);
        }
    }

    /**
     * Fallback: traverses the tree to collect extraction events with empty values.
     * Used when {@code rawSegments} is empty.
     */
    private static List<String[]> collectEdiEventsFromTree(TreeItem<SegmentTreeItem> root) {
        // All values are empty here, so rows carry structure only. Null element items are skipped
        // without taking a slot.
        List<String[]> events = new ArrayList<>();
        if (root == null) {
            return events;
        }
        for (TreeItem<SegmentTreeItem> segNode : root.getChildren()) {
            SegmentTreeItem segItem = segNode.getValue();
            if (segItem == null) {
                continue;
            }
            String segId = segItem.getId();
            List<TreeItem<SegmentTreeItem>> elemNodes = segNode.getChildren();
            events.add(new String[]{segId + SEG_MARKER, ""});
            for (int i = 0; i < elemNodes.size(); i++) {
                TreeItem<SegmentTreeItem> elemNode = elemNodes.get(i);
                SegmentTreeItem elemItem = elemNode.getValue();
                if (elemItem == null) {
                    continue;
                }
                String elemKey = segId + "||" + i + "|" + elemItem.getName();
                String elemIdKey = eventIdKey(segId, i, -1, null, elemItem.getId());
                events.add(new String[]{elemKey, "", elemIdKey});
                List<TreeItem<SegmentTreeItem>> subNodes = elemNode.getChildren();
                for (int j = 0; j < subNodes.size(); j++) {
                    SegmentTreeItem subItem = subNodes.get(j).getValue();
                    if (subItem != null) {
                        String subKey = segId + "||" + i + "." + j + "|" + subItem.getName();
                        String subIdKey = eventIdKey(segId, j, i, elemItem.getId(), subItem.getId());
                        events.add(new String[]{subKey, "", subIdKey});
                    }
                }
            }
        }
        return events;
    }

    /** Stable column identity: segment occurrence + element index + configured name. */
    private static String fieldKey(CsvField f) {
        // For example, segment N1, occurrence 1, element 3, name Name gives "N1@1||3|Name"; the
        // first component of element 3 gives "N1@1||3.0|Name".
        return occSegment(f.getSegmentId(), f.getOccurrence()) + "||"
                + (f.getParentElementIndex() >= 0 ? f.getParentElementIndex() + "." : "")
                + f.getElementIndex() + "|" + f.getName();
    }

    /** Segment identity including its occurrence (occurrence 0 keeps the plain id). */
    private static String occSegment(String segmentId, int occurrence) {
        return occurrence > 0 ? segmentId + "@" + occurrence : segmentId;
    }

    /**
     * ID-based identity for a configured CSV field: the field's element ID,
     * with the parent element's position and ID for components, plus the
     * field's occurrence. Returns {@code null} when the field has no element ID.
     */
    private static String fieldIdKey(CsvField f, Map<String, List<String>> elemIds) {
        String elemId = f.getElementId();
        if (elemId == null || elemId.isBlank()) {
            return null;
        }
        String parentId = f.getParentElementId();
        int parentIndex = f.getParentElementIndex();
        // A component without a configured parent index takes the first schema element whose ID
        // matches the parent ID, or -1 when none does.
        if (parentId != null && !parentId.isBlank() && parentIndex < 0) {
            parentIndex = firstElementIndex(elemIds, f.getSegmentId(), parentId);
        }
        return withOccurrence(
                eventIdKey(f.getSegmentId(), f.getElementIndex(), parentIndex, parentId, elemId),
                f.getOccurrence());
    }

    /** First element index with the given ID in a segment, or -1. */
    private static int firstElementIndex(Map<String, List<String>> elemIds, String segId, String elementId) {
        List<String> ids = elemIds != null ? elemIds.get(segId) : null;
        if (ids == null) {
            return -1;
        }
        for (int i = 0; i < ids.size(); i++) {
            if (elementId.equals(ids.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Identity key for element/component events, based on position and IDs -
     * {@code segId||index|#elemId} for elements and
     * {@code segId||index|#parentIndex:parentId|elemId} for components.
     * Returns {@code null} when the element carries no ID.
     */
    private static String eventIdKey(String segId, int index,
            int parentIndex, String parentId, String elemId) {
        if (elemId == null || elemId.isBlank()) {
            return null;
        }
        String parent = (parentId != null && !parentId.isBlank())
                ? parentIndex + ":" + parentId + "|"
                : "";
        // For example, ("N1", 2, -1, null, "E1") gives "N1||2|#E1", and a component ("N1", 0, 2,
        // "P", "E1") gives "N1||0|#2:P|E1".
        return segId + "||" + index + "|#" + parent + elemId;
    }

    /** Inserts {@code @occurrence} after the segment id of the key when occurrence > 0. */
    private static String withOccurrence(String key, int occurrence) {
        if (key == null || occurrence <= 0) {
            return key;
        }
        int sep = key.indexOf("||");
        if (sep < 0) {
            return key;
        }
        // For example, "N1||2|#E1" with occurrence 1 becomes "N1@1||2|#E1".
        return key.substring(0, sep) + "@" + occurrence + key.substring(sep);
    }

    /**
     * Repeat count per segment across the config: the highest configured
     * occurrence plus one.
     */
    private static Map<String, Integer> repeatCounts(List<CsvLine> csvLines) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (CsvLine line : csvLines) {
            if (line == null || line.getFields() == null) {
                continue;
            }
            for (CsvField field : line.getFields()) {
                if (field != null && field.getSegmentId() != null) {
                    // A field at occurrence 0 still registers the segment, with a count of 1.
                    counts.merge(field.getSegmentId(), field.getOccurrence() + 1, Math::max);
                }
            }
        }
        return counts;
    }

    /** Parses the source-line index stored on a row ({@code ROW_LINE_KEY}), or -1. */
    private static int parseLineIndex(String value) {
        if (value == null || value.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException nfe) {
            return -1;
        }
    }

    /**
     * Quotes the value when it contains a comma, a double quote, a line break or
     * the field terminator; embedded double quotes are doubled.
     */
    private static String csvEscape(String value, String fieldTerminator) {
        if (value == null) {
            return "";
        }
        // A comma always forces quoting, even when the field terminator is something else. The
        // terminator check also covers terminators longer than one character.
        boolean needsQuoting = value.contains(",") || value.contains("\"")
                || value.contains("\n") || value.contains("\r");
        if (!needsQuoting && fieldTerminator != null && value.contains(fieldTerminator)) {
            needsQuoting = true;
        }
        if (needsQuoting) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    // Applies the configured string function to the value; a blank, "None" or
    // unrecognised function returns the value unchanged.
    static String applyFunction(String function, String value) {
        if (value == null) {
            value = "";
        }
        // "None" is matched case-insensitively; the function names in the switch are
        // case-sensitive.
        if (function == null || function.isBlank() || "None".equalsIgnoreCase(function)) {
            return value;
        }
        return switch (function) {
            case "Trim" -> value.trim();
            // \s matches only ASCII whitespace, while trim() also strips other control characters
            // up to U+0020, so Trim can remove more than TrimStart or TrimEnd.
            case "TrimStart" -> value.replaceAll("^\\s+", "");
            case "TrimEnd" -> value.replaceAll("\\s+$", "");
            // toUpperCase and toLowerCase without a Locale use the JVM default locale.
            case "UpperCase" -> value.toUpperCase();
            case "LowerCase" -> value.toLowerCase();
            default -> value;
        };
    }
}
