package com.lorrenex.xtranslator.translation;

import com.lorrenex.xtranslator.MappingService;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.ediparser.EDIParser;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.TreeItem;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Headless batch translation engine for desktop + batch mode.
 *
 * Reads every .edi/.txt/.x12/.dat/.csv file in {@code inputDir};
 * EDI files are written as one .csv per input file and CSV files as one .edi
 * per input file into {@code outputDir}. Reports per-file progress
 * through {@link Listener} so the UI can render a progress panel.
 *
 * Conflict handling: if two or more rules match a file but point to
 * DIFFERENT output mappings, the file is NOT translated. A warning is logged
 * and reported to the listener; the file counts towards
 * {@link RunSummary#getFailed()} so the batch still reports the issue.
 *
 * Listener contract:
 *   onRunStarted(totalFiles)
 *   onFileStarted(index, total, file)
 *   onFileTranslated(result)            // success
 *   onFileFailed(file, reason)          // skip / conflict / error
 *   onWarning(file, message)            // any per-file warning
 *   onRunFinished(summary)
 *
 * Listener callbacks fire on the calling thread — use {@code Platform.runLater}
 * inside the callback if you need to update FX nodes.
 */
@Slf4j
public class TranslationEngine {

    /**
     * Case-insensitive and anchored at the end, so "A.EDI" matches and "a.edi.bak" does not. It
     * lists the same five extensions as inputExtensions().
     */
    private static final String INPUT_FILE_PATTERN = "(?i).*\\.(edi|txt|x12|dat|csv)$";

    public interface Listener {
        default void onRunStarted(int totalFiles) {}
        default void onFileStarted(int index, int total, File inputFile) {}
        default void onFileTranslated(TranslationResult result) {}
        default void onFileFailed(File inputFile, String reason) {}
        default void onWarning(File inputFile, String warning) {}
        default void onRunFinished(RunSummary summary) {}
    }

    /** Snapshot describing one successfully translated file. */
    @Getter
    public static class TranslationResult {
        private final File   inputFile;
        private final File   outputFile;
        private final String mappingName;
        private final int    rowCount;
        /**
         * Holds at most the configured repeat-warning limit. CSV-to-EDI results always carry an
         * empty list.
         */
        private final List<String> warnings;

        TranslationResult(File inputFile, File outputFile, String mappingName,
                          int rowCount, List<String> warnings) {
            this.inputFile   = inputFile;
            this.outputFile  = outputFile;
            this.mappingName = mappingName;
            this.rowCount    = rowCount;
            this.warnings    = warnings;
        }
    }

    @Getter
    public static class RunSummary {
        /**
         * Counts every file that passed the filter, even when a stop request ends the loop early,
         * so succeeded + failed can be less than total.
         */
        private final int       total;
        private final int       succeeded;
        private final int       failed;
        /**
         * Only exceptions add entries here. Skips and conflicts are reported through onFileFailed
         * and counted in failed.
         */
        private final List<String> errors;
        /** True if at least one file reached {@link TranslationLimits#BASIC_CSV_ROW_LIMIT} rows while the limit applied. */
        private final boolean   rowLimitHit;

        RunSummary(int total, int succeeded, int failed, List<String> errors, boolean rowLimitHit) {
            this.total        = total;
            this.succeeded    = succeeded;
            this.failed       = failed;
            this.errors       = errors;
            this.rowLimitHit  = rowLimitHit;
        }
    }

    /**
     * Copy-on-write lists let fire() iterate a snapshot while listeners or threads are added from
     * other threads.
     */
    private final List<Listener> listeners   = new CopyOnWriteArrayList<>();
    private final List<Thread>   startedThreads = new CopyOnWriteArrayList<>();
    private final AtomicBoolean  stopRequested  = new AtomicBoolean(false);

    public void addListener(Listener l) { if (l != null) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** Snapshot of the threads this engine started via {@link #runAsync}. */
    public List<Thread> startedThreads() { return new ArrayList<>(startedThreads); }

    /** Request the batch loop to stop between files. Idempotent. */
    public void stopAll() {
        // The batch loop reads this flag only before starting each file. The file in progress is
        // not cut short by the flag itself.
        stopRequested.set(true);
        // Also interrupt every started thread.
        for (Thread t : startedThreads) t.interrupt();
    }

    /** Reset the stop flag — call before reusing the engine. */
    public void reset() { stopRequested.set(false); }

    /**
     * Run asynchronously on a fresh thread so callers can wire listeners
     * (which fire on the calling thread) into JavaFX UI nodes via
     * {@link javafx.application.Platform#runLater}.
     */
    public Thread runAsync(File inputDir, File outputDir) {
        // The summary returned by run is dropped here. Async callers get it only through
        // onRunFinished.
        Thread t = new Thread(() -> run(inputDir, outputDir), "translation-engine");
        // Threads stay in this list after they finish. Interrupting a finished thread has no
        // effect.
        startedThreads.add(t);
        t.start();
        return t;
    }

    /**
     * Run a translation batch synchronously on the calling thread.
     */
    public RunSummary run(File inputDir, File outputDir) {
        return run(inputDir, outputDir, file -> true);
    }

    /**
     * Variant of {@link #run(File, File)} that lets the caller filter which
     * files are translated. Only files for which the predicate returns
     * {@code true} reach the translators; the rest stay untouched on disk.
     */
    public RunSummary run(File inputDir, File outputDir, java.util.function.Predicate<File> fileFilter) {
        // Options and the license edition are read once per run, so changes made mid-batch apply
        // to the next run.
        OptionsConfig optCfg         = new OptionsConfig();
        int  warningLimit            = optCfg.getCsvRepeatWarningLimit();
        boolean deleteInputsWhenDone = optCfg.isDeleteInputFilesOnDone();
        // An empty suffix gives plain names such as "orders.csv".
        String tsSuffix              = optCfg.isAppendOutputTimestamp() ? optCfg.outputTimestampSuffix() : "";
        final boolean applyCsvLimit  = !LicenseService.getInstance().isProLicense(); // Pro = unlimited, Basic = 500

        List<File> inputs = new ArrayList<>();
        for (File f : listInputFiles(inputDir)) {
            if (fileFilter.test(f)) inputs.add(f);
        }
        fire(l -> l.onRunStarted(inputs.size()));

        int succeeded = 0, failed = 0;
        boolean rowLimitHit = false;
        List<String> errors = new ArrayList<>();
        // The CSV files written in this run, so that no input overwrites another's.
        java.util.Set<File> outputs = new java.util.HashSet<>();
        int total = inputs.size();
        for (int i = 0; i < total; i++) {
            if (stopRequested.get()) {
                log.info("Translation stopped by request after {} of {} file(s)", i, total);
                break;
            }
            File in = inputs.get(i);
            // The lambda cannot capture the loop variable i, so the 1-based position is
            // recomputed. Names in one folder are unique, so this equals i + 1.
            fire(l -> l.onFileStarted(inputs.indexOf(in) + 1, total, in));
            try {
                // Locale.ROOT keeps ".CSV" matching under locales with special case rules. Every
                // other accepted extension takes the EDI route.
                boolean isCsv = in.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".csv");
                TranslationResult r = isCsv
                        ? translateCsvToEdi(in, outputDir, tsSuffix)
                        : translateEdiToCsv(in, outputDir, tsSuffix, warningLimit, applyCsvLimit, outputs);
                if (r != null) {
                    // A result of exactly 500 rows sets the flag, whether or not the file was cut
                    // off at the cap.
                    if (r.getRowCount() == TranslationLimits.BASIC_CSV_ROW_LIMIT && applyCsvLimit) {
                        rowLimitHit = true;
                    }
                    succeeded++;
                    fire(l -> l.onFileTranslated(r));
                    // Inputs are deleted only after success and after listeners were told. Skipped
                    // or failed files stay on disk.
                    if (deleteInputsWhenDone) deleteQuietly(in);
                } else {
                    // A null result means the translator already fired onFileFailed. Nothing is
                    // added to errors.
                    failed++;
                    // skip already reported by listener from inside the translator
                }
            } catch (Exception ex) {
                // This becomes "name: null" when the exception has no message.
                String msg = in.getName() + ": " + ex.getMessage();
                errors.add(msg);
                log.error("Translation failed for {}", in.getName(), ex);
                fire(l -> l.onFileFailed(in, msg));
                failed++;
            }
        }

        RunSummary summary = new RunSummary(total, succeeded, failed, errors, rowLimitHit);
        fire(l -> l.onRunFinished(summary));
        return summary;
    }

    /** List .edi/.txt/.x12/.dat/.csv files in the given folder, sorted by name. */
    public static List<File> listInputFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a non-directory or an I/O error. The run then reports zero
        // files.
        if (files == null) return new ArrayList<>();
        List<File> out = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().matches(INPUT_FILE_PATTERN)) out.add(f);
        }
        // String order is case-sensitive, so "Z.edi" sorts before "a.edi".
        out.sort(Comparator.comparing(File::getName));
        return out;
    }

    // ── Translators — CSV → EDI via Input-mode mappings, EDI → CSV via Output-mode mappings and routing rules ─

    private TranslationResult translateCsvToEdi(File csvFile, File outputDir, String tsSuffix) throws IOException {
        MappingEntry chosen = resolveInputMappingForCsv(csvFile);
        if (chosen == null) {
            String msg = csvFile.getName() + ": no Input-mode mapping matched this CSV file, skipping.";
            log.warn("Translation — {}", msg);
            fire(l -> l.onFileFailed(csvFile, msg));
            return null;
        }
        File outFile = new File(outputDir, baseName(csvFile) + tsSuffix + ".edi");
        int rows = CsvInputService.writeEdiFromCsv(csvFile, outFile, chosen);
        log.info("Translated CSV {} → {} using mapping \"{}\"",
                csvFile.getName(), outFile.getName(), chosen.getName());
        return new TranslationResult(csvFile, outFile, chosen.getName(), rows, List.of());
    }

    private TranslationResult translateEdiToCsv(File in, File outputDir,
                                                String tsSuffix, int warningLimit, boolean applyCsvLimit,
                                                java.util.Set<File> outputs) throws IOException {
        // Parse raw segments straight from the EDIParser and rebuild each
        // segment payload with the separator the parser detected. These
        // payloads are handed directly to CsvOutputService.writeCsv for
        // value extraction.
        List<String> rawSegments = new ArrayList<>();
        // A normal exit from the try block always overwrites these. The initial values only
        // satisfy definite assignment.
        char elemSep = '*';
        char subSep  = ':';
        try (EDIParser parser = EDIParser.openFile(in.getAbsolutePath())) {
            for (List<String> elements : parser.segments()) {
                if (elements.isEmpty()) continue;
                StringBuilder sb = new StringBuilder(elements.get(0));
                for (int i = 1; i < elements.size(); i++) {
                    // Segments are rejoined with the parser's own separator so downstream
                    // splitting matches the file. For example, elements [ST, 850, 0001] with '*'
                    // become "ST*850*0001".
                    sb.append((char) parser.elemSep).append(elements.get(i));
                }
                rawSegments.add(sb.toString());
            }
            // The parser reports failures through getErr rather than throwing. Rethrowing here
            // fails the whole file instead of translating a partial segment list.
            if (parser.getErr() != null) throw parser.getErr();
            elemSep = (char) parser.elemSep;
            subSep  = (char) parser.subElemSep;
        }

        // EdiStructureLoader.buildTree also populates the release/tx/sender/receiver
        // fields that the rule-matching code below reads.
        EdiStructureLoader loader = new EdiStructureLoader();
        TreeItem<SegmentTreeItem> tree = loader.buildTree(rawSegments, elemSep, subSep);

        // 1. Find rules that match this file.
        String envelope = "release=" + loader.getLastTsRelease()
                + " tx=" + loader.getLastTsNum()
                + " sender=" + loader.getLastSenderId()
                + " receiver=" + loader.getLastReceiverId();
        // The CSV path calls this with false and null envelope values.
        List<MappingRule> matches = MappingService.getInstance().findMatchingRules(
                in.getName(), true,
                loader.getLastTsRelease(),
                loader.getLastTsNum(),
                loader.getLastSenderId(),
                loader.getLastReceiverId());

        // Rules that all name the same mapping do not conflict. For example, [A, A] proceeds and
        // [A, B] is skipped.
        if (matches.isEmpty()) {
            return skip(in, in.getName() + ": no rule matched (" + envelope + ")");
        }
        // 2. Conflict guard — skip the file when the matched rules point to
        //    different target mappings.
        if (hasConflictingTargets(matches)) {
            return skip(in, in.getName() + ": skipped due to conflicting rules.");
        }

        // 3. Resolve the mapping name for this file and look up its entry.
        String name = MappingService.getInstance().findMatchingMappingName(
                in.getName(), true,
                loader.getLastTsRelease(),
                loader.getLastTsNum(),
                loader.getLastSenderId(),
                loader.getLastReceiverId());
        // A blank name is treated the same as no match.
        if (name == null || name.isBlank()) {
            return skip(in, in.getName() + ": no rule matched (" + envelope + ")");
        }

        MappingEntry entry = null;
        // Names are matched exactly and case-sensitively. The first entry with that name wins.
        for (MappingEntry e : MappingService.getInstance().loadAll()) {
            if (name.equals(e.getName())) { entry = e; break; }
        }
        if (entry == null) {
            return skip(in, in.getName() + ": matched mapping \"" + name + "\" not found");
        }
        List<CsvLine> csvLines = resolveCsvLines(entry);
        // This check runs before the mode check, so a mapping with no CSV lines is reported as
        // having no output fields.
        if (csvLines.isEmpty()) {
            return skip(in, in.getName() + ": mapping \"" + name + "\" has no output fields, skipping CSV export");
        }
        // Only Output-mode mappings are valid EDI → CSV targets.
        if (!entry.isViewMode()) {
            return skip(in, in.getName() + ": mapping \"" + name
                    + "\" is not set to Output mode, skipping CSV export");
        }

        // Pass the pre-parsed rawSegments AND the pre-built tree to CsvOutputService.
        File outFile = new File(outputDir, baseName(in) + tsSuffix + ".csv");
        // An input of this run with the same base name wrote that file: this one keeps its
        // extension, so po.edi and po.txt give po.csv and po.txt.csv.
        if (!outputs.add(outFile)) outputs.add(outFile = new File(outputDir, in.getName() + tsSuffix + ".csv"));
        // Warnings beyond warningLimit are dropped from both the result and the listeners. A limit
        // of zero or less suppresses them all.
        List<String> warnings = new ArrayList<>();
        CsvOutputService.WarningListener warnSink = msg -> {
            if (warnings.size() < warningLimit) {
                warnings.add(msg);
                fire(l -> l.onWarning(in, msg));
            }
        };
        int rows = CsvOutputService.writeCsv(
                outFile, tree, csvLines, rawSegments,
                elemSep, subSep, applyCsvLimit, null, warnSink);

        log.info("Translated {} → {} using mapping \"{}\"", in.getName(), outFile.getName(), name);
        return new TranslationResult(in, outFile, name, rows, warnings);
    }

    /**
     * Emit a "skipped" warning — fire it through the listener and the
     * logger, and return null so the caller can keep iterating.
     */
    private TranslationResult skip(File in, String message) {
        log.warn("Translation — {}", message);
        fire(l -> l.onFileFailed(in, message));
        return null;
    }

    /**
     * Returns true if the matched rules would route to DIFFERENT output
     * mappings — i.e. they cannot resolve to a single destination.
     */
    private static boolean hasConflictingTargets(List<MappingRule> matches) {
        // A null first target is skipped, and the next rule's name becomes the reference. A null
        // name in a later rule counts as a conflict.
        String firstTarget = null;
        for (MappingRule r : matches) {
            if (firstTarget == null) firstTarget = r.getMappingName();
            else if (!firstTarget.equals(r.getMappingName())) return true;
        }
        return false;
    }

    // ── Input mapping resolver — CSV → EDI via explicit rules and header fallback ─

    /**
     * Resolves which Input-mode mapping handles a given CSV file. Resolution order:
     *
     *   1. Explicit routing rule matching the CSV file name.
     *   2. Header fallback — find the Input-mode mapping whose CSV-field count
     *      AND names match the CSV file's first row.
     *   3. First Input-mode mapping (last resort).
     */
    static com.lorrenex.xtranslator.model.MappingEntry resolveInputMappingForCsv(File csvFile) {
        // Input-mode mappings are the ones with isViewMode() false.
        java.util.List<com.lorrenex.xtranslator.model.MappingEntry> inputMappings = new ArrayList<>();
        for (com.lorrenex.xtranslator.model.MappingEntry e : MappingService.getInstance().loadAll()) {
            if (!e.isViewMode()) inputMappings.add(e);
        }
        // This is the only case that returns null, because step 3 otherwise always yields a
        // mapping.
        if (inputMappings.isEmpty()) return null;

        // 1. Explicit rule by file name
        java.util.List<MappingRule> ruleMatches = MappingService.getInstance().findMatchingRules(
                csvFile.getName(), false, null, null, null, null);
        if (!ruleMatches.isEmpty()) {
            // Only the first matching rule is used, with no conflict check. If its mapping is not
            // Input-mode, resolution falls through to the header check.
            String wanted = ruleMatches.get(0).getMappingName();
            for (com.lorrenex.xtranslator.model.MappingEntry e : inputMappings) {
                if (wanted.equals(e.getName())) return e;
            }
        }

        // 2. Header fallback
        java.util.List<String> header = readCsvHeader(csvFile);
        if (header != null && !header.isEmpty()) {
            for (com.lorrenex.xtranslator.model.MappingEntry e : inputMappings) {
                if (csvHeaderMatches(e, header)) return e;
            }
        }
        return inputMappings.get(0);
    }

    /**
     * Reads the whole file to get row 0, using the configured terminators. Returns null for an
     * empty file or a read failure.
     */
    private static java.util.List<String> readCsvHeader(File csvFile) {
        OptionsConfig optCfg = new OptionsConfig();
        try {
            String text = java.nio.file.Files.readString(
                    csvFile.toPath(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.List<java.util.List<String>> rows = CsvInputService.parseCsv(
                    text,
                    optCfg.getCsvRowTerminatorDecoded(),
                    optCfg.getCsvFieldTerminatorDecoded());
            return rows.isEmpty() ? null : rows.get(0);
        } catch (IOException e) {
            log.warn("Failed to read CSV header from {}: {}", csvFile.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * True when the mapping's CSV fields exactly match the supplied header columns after the first,
     * which holds the row name ("Row Name").
     */
    public static boolean csvHeaderMatches(com.lorrenex.xtranslator.model.MappingEntry entry, java.util.List<String> header) {
        header = header.subList(1, header.size());
        // Fields from all CSV lines are flattened in order and compared position by position with
        // the header columns.
        java.util.List<com.lorrenex.xtranslator.model.CsvField> fields = new ArrayList<>();
        for (com.lorrenex.xtranslator.model.CsvLine cl : resolveCsvLines(entry)) {
            if (cl.getFields() != null) fields.addAll(cl.getFields());
        }
        if (fields.size() != header.size()) return false;
        for (int i = 0; i < fields.size(); i++) {
            // The CSV field name is preferred, with a blank value falling back to the field name.
            // Comparison trims and ignores case, so " qty " matches "QTY".
            String expected = fields.get(i).getCsvFieldName() != null && !fields.get(i).getCsvFieldName().isBlank()
                    ? fields.get(i).getCsvFieldName()
                    : fields.get(i).getName();
            if (expected == null || !expected.trim().equalsIgnoreCase(header.get(i).trim())) return false;
        }
        return true;
    }

    /**
     * Returns the mapping's CSV lines; when it has none, builds one line per
     * segment id from the mapping's output items.
     */
    static java.util.List<com.lorrenex.xtranslator.model.CsvLine> resolveCsvLines(
            com.lorrenex.xtranslator.model.MappingEntry entry) {
        if (entry.getCsvLines() != null && !entry.getCsvLines().isEmpty()) {
            // The mapping's own list is returned, not a copy.
            return entry.getCsvLines();
        }
        java.util.List<com.lorrenex.xtranslator.model.CsvLine> lines = new java.util.ArrayList<>();
        // LinkedHashMap keeps segment ids in first-seen order. Items for N1, REF, N1 give line N1
        // with two fields, then line REF with one.
        java.util.Map<String, com.lorrenex.xtranslator.model.CsvLine> bySegment = new java.util.LinkedHashMap<>();
        for (com.lorrenex.xtranslator.model.MappedOutputItem item : entry.getOutputItems()) {
            // Items with no segment id share one line keyed "".
            String segId = item.getSegmentId() != null ? item.getSegmentId() : "";
            com.lorrenex.xtranslator.model.CsvLine line = bySegment.get(segId);
            if (line == null) {
                line = new com.lorrenex.xtranslator.model.CsvLine(segId, segId);
                bySegment.put(segId, line);
                lines.add(line);
            }
            line.getFields().add(com.lorrenex.xtranslator.model.CsvField.fromMappedOutputItem(item));
        }
        return lines;
    }

    private static String baseName(File f) {
        String n = f.getName();
        // Only the last extension is removed: "po.x12.edi" becomes "po.x12".
        return n.replaceAll("\\.[^.]+$", "");
    }

    private static void deleteQuietly(File f) {
        // A failed delete is only logged. The file still counts as succeeded.
        try { java.nio.file.Files.delete(f.toPath()); }
        catch (IOException ex) { log.warn("Failed to delete input file {}: {}", f.getAbsolutePath(), ex.getMessage()); }
    }

    /**
     * A listener that throws does not stop the other listeners or the batch. Only RuntimeException
     * is caught.
     */
    private void fire(java.util.function.Consumer<Listener> action) {
        for (Listener l : listeners) {
            try { action.accept(l); }
            catch (RuntimeException ex) { log.warn("Translation listener threw: {}", ex.getMessage()); }
        }
    }

    /** Supported input file extensions. */
    public static List<String> inputExtensions() {
        return Arrays.asList("edi", "txt", "x12", "dat", "csv");
    }
}
