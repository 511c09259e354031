/*
 * Keeps named EDI mappings and the rules that choose among them in one YAML file resolved under
 * the application data directory, with a top-level "mappings" list and a "rules" list. Every
 * change reads the whole file through loadRootMap(true), edits the entry and rule lists in memory,
 * then rewrites the file from serializeToYaml, so nothing is cached between calls. Reads go
 * through loadRootMap(false), which turns an unreadable file into empty lists, while writes stop
 * on a file that cannot be parsed. The read* helpers turn loosely typed YAML maps into model
 * objects with defaults, and the toMap overloads turn them back; entries holding only outputItems
 * get csvLines built from them on every read.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.UserDirectory;
import com.lorrenex.xtranslator.model.CsvField;
import com.lorrenex.xtranslator.model.CsvLine;
import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

@Slf4j
public class MappingService {

    /**
     * File name resolved against the application data directory in getMappingsFilePath; every read
     * and write in this class goes to this single file.
     */
    private static final String MAPPINGS_FILE = "xtranslator_mappings.yaml";
    /**
     * Created eagerly when the class loads. The constructor is package-private, so only code in
     * this package can make further instances, and getInstance always returns this one.
     */
    private static final MappingService instance = new MappingService();

    MappingService() {
    }

    public static MappingService getInstance() {
        return instance;
    }

    /**
     * Recomputed on each call rather than cached, always with the fixed folder name passed to
     * UserDirectory.
     */
    public Path getMappingsFilePath() {
        return UserDirectory.getAppDataDirectory("xtranslator-lite").resolve(MAPPINGS_FILE);
    }

    // ── Public API ──────────────────────────────────────────────────────────────

    public List<MappingEntry> loadAll() {
        // Reads and parses the file afresh on each call; an unparsable file yields an empty list
        // instead of an exception.
        return loadRootMap(false).entries;
    }

    public List<MappingRule> loadRules() {
        // loadRootMap reads both lists, so this still parses every mapping entry, including any
        // outputItems migration, even though only the rules are returned.
        return loadRootMap(false).rules;
    }

    /**
     * Replaces the whole stored rule list with the given one while keeping the stored entries, and
     * mutates the passed rules by filling in their mapId. Named entries without a mapId get a
     * random UUID here, which is written back with the entries, so after a save every named entry
     * has an id rules can link to. If two entries share a name, the later one's id wins in
     * nameToMapId.
     */
    public void saveRules(List<MappingRule> rules) throws IOException {
        // Load current root to preserve entries
        RootData data = loadRootMap(true);
        // Assign stable mapId to entries that don't have one yet
        Map<String, String> nameToMapId = new LinkedHashMap<>();
        for (MappingEntry e : data.entries) {
            if (e.getName() != null && (e.getMapId() == null || e.getMapId().isBlank())) {
                e.setMapId(UUID.randomUUID().toString());
            }
            if (e.getName() != null) {
                nameToMapId.put(e.getName(), e.getMapId());
            }
        }
        // Recover a missing mapId from the rule's mappingName when possible.
        for (MappingRule rule : rules) {
            if (rule.getMapId() != null && !rule.getMapId().isBlank())
                continue;
            if (rule.getMappingName() == null)
                continue;
            // A rule whose mapping name matches no stored entry gets an empty mapId and stays
            // linked only by name; rules with no mapping name are left as they are. Example: a
            // rule for "Orders" with a blank mapId, and an entry "Orders" holding id X, ends up
            // with mapId X.
            rule.setMapId(nameToMapId.getOrDefault(rule.getMappingName(), ""));
        }
        Path path = getMappingsFilePath();
        // Files.writeString with default options creates or truncates the file, so the serialized
        // text fully replaces the previous contents.
        Files.writeString(path, serializeToYaml(data.entries, rules), StandardCharsets.UTF_8);
        log.info("Saved {} rule(s) to {}", rules.size(), path);
    }

    /**
     * Collects the mapping name of each rule that accepts the input, in file order; a name appears
     * once per matching rule, so duplicates are possible.
     */
    public List<String> findMatchingRuleNames(String fileName, boolean ediInput,
            String tsRelease, String tsNum,
            String senderIdValue, String receiverIdValue) {
        List<String> result = new ArrayList<>();
        for (MappingRule rule : loadRules()) {
            if (matchesFile(fileName, ediInput, tsRelease, tsNum, senderIdValue, receiverIdValue, rule)) {
                result.add(rule.getMappingName());
            }
        }
        return result;
    }

    public List<MappingRule> findMatchingRules(String tsRelease, String tsNum, String senderIdValue) {
        // EDI-only form: passes null as the file name and as the receiver id, and true for
        // ediInput, so the rule's EDI criteria are checked.
        return findMatchingRules(null, true, tsRelease, tsNum, senderIdValue, null);
    }

    public List<MappingRule> findMatchingRules(String tsRelease, String tsNum, String senderIdValue,
            String receiverIdValue) {
        // Same as the three-argument form but also passes the receiver id.
        return findMatchingRules(null, true, tsRelease, tsNum, senderIdValue, receiverIdValue);
    }

    /**
     * Filters the freshly loaded rules through matchesFile and keeps their file order, which
     * findMatchingMappingName relies on to pick the first match.
     */
    public List<MappingRule> findMatchingRules(String fileName, boolean ediInput,
            String tsRelease, String tsNum,
            String senderIdValue, String receiverIdValue) {
        List<MappingRule> result = new ArrayList<>();
        for (MappingRule rule : loadRules()) {
            if (matchesFile(fileName, ediInput, tsRelease, tsNum, senderIdValue, receiverIdValue, rule)) {
                result.add(rule);
            }
        }
        return result;
    }

    static boolean matchesFile(String fileName, boolean ediInput,
            String tsRelease, String tsNum,
            String senderIdValue, String receiverIdValue,
            MappingRule rule) {
        // The file name pattern is checked for every input; for non-EDI input it is the only test,
        // and the release, transaction, sender and receiver arguments are ignored.
        if (!rule.matchesFileName(fileName))
            return false;
        if (!ediInput)
            return true;
        // Only EDI input reaches the rule's own comparison of release, transaction number, sender
        // and receiver.
        return rule.matches(tsRelease, tsNum, senderIdValue, receiverIdValue);
    }

    public String findMatchingMappingName(String fileName, boolean ediInput,
            String tsRelease, String tsNum,
            String senderIdValue, String receiverIdValue) {
        // Returns on the first iteration, so the result is the mapping name of the first matching
        // rule in file order, or null when no rule matches.
        for (MappingRule rule : findMatchingRules(fileName, ediInput, tsRelease, tsNum, senderIdValue, receiverIdValue)) {
            return rule.getMappingName();
        }
        return null;
    }

    // ── Root file I/O ────────────────────────────────────────────────────────────

    private static class RootData {
        /**
         * The two lists are mutable ArrayLists; write operations edit them in place and then
         * serialize them, so a RootData is used for one load-edit-write cycle only.
         */
        final List<MappingEntry> entries;
        final List<MappingRule> rules;

        RootData(List<MappingEntry> entries, List<MappingRule> rules) {
            this.entries = entries;
            this.rules = rules;
        }
    }

    /**
     * A missing file, a root that is not a map, or any exception while reading or parsing all give
     * empty lists. For a write the exception is thrown instead, so a save never replaces a file
     * that could not be read.
     */
    private RootData loadRootMap(boolean forWrite) {
        // A missing file counts as empty even for a write, so the first save creates the file from
        // empty lists.
        Path path = getMappingsFilePath();
        if (!Files.exists(path))
            return new RootData(new ArrayList<>(), new ArrayList<>());
        try {
            String yaml = Files.readString(path, StandardCharsets.UTF_8);
            // A new Load with default settings is built per call, and the text is parsed as a
            // single document into plain maps, lists and scalars.
            Load load = new Load(LoadSettings.builder().build());
            Object root = load.loadFromString(yaml);
            // A root that is a list or a scalar is treated as holding no mappings and no rules,
            // even when called for a write.
            if (!(root instanceof Map<?, ?> rootMap))
                return new RootData(new ArrayList<>(), new ArrayList<>());

            List<MappingEntry> entries = new ArrayList<>();
            Object mappingsObj = rootMap.get("mappings");
            // A missing or non-list "mappings" key gives no entries, and list items that are not
            // maps are skipped without a warning.
            if (mappingsObj instanceof List<?> mappingsList) {
                for (Object item : mappingsList) {
                    if (item instanceof Map<?, ?> m) {
                        //noinspection unchecked
                        entries.add(readMappingEntry((Map<String, Object>) m));
                    }
                }
            }

            List<MappingRule> rules = new ArrayList<>();
            Object rulesObj = rootMap.get("rules");
            // Rules are read the same way from the "rules" key, independently of the mappings, so
            // a file may hold one list without the other.
            if (rulesObj instanceof List<?> rulesList) {
                for (Object item : rulesList) {
                    if (item instanceof Map<?, ?> m) {
                        //noinspection unchecked
                        rules.add(readMappingRule((Map<String, Object>) m));
                    }
                }
            }

            return new RootData(entries, rules);
        } catch (Exception e) {
            // Exceptions from the model readers land here too. The IllegalStateException is
            // unchecked, so callers that declare IOException receive it as a runtime exception,
            // not as an IOException.
            if (forWrite)
                throw new IllegalStateException("Could not read " + path + ", nothing saved: " + e.getMessage(), e);
            log.warn("Could not parse mappings file, starting fresh: {}", e.getMessage());
            return new RootData(new ArrayList<>(), new ArrayList<>());
        }
    }

    /**
     * Adds or replaces one entry by exact name; a replaced entry is removed and the new one
     * appended, so it moves to the end of the list. A blank mapId gets a fresh UUID while an
     * existing id is kept, so rules linked by id still point at it. Rules are written back
     * unchanged.
     */
    public void saveMapping(MappingEntry entry) throws IOException {
        RootData data = loadRootMap(true);
        if (entry.getMapId() == null || entry.getMapId().isBlank()) {
            entry.setMapId(UUID.randomUUID().toString());
        }
        // Removes every stored entry with this name, not just the first; the entry's own name is
        // dereferenced here, so it must be non-null.
        data.entries.removeIf(m -> entry.getName().equals(m.getName()));
        data.entries.add(entry);
        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(data.entries, data.rules), StandardCharsets.UTF_8);
        log.info("Saved mapping '{}' to {}", entry.getName(), path);
    }

    /**
     * Renames the first entry named oldName and relinks its rules. Checks run in order: a missing
     * old name raises IllegalStateException before the new name is looked at, then a blank new
     * name or a clash with another entry raises IllegalArgumentException; nothing is written when
     * any check fails.
     */
    public void renameMapping(String oldName, String newName) throws IOException {
        RootData data = loadRootMap(true);
        MappingEntry target = null;
        for (MappingEntry e : data.entries) {
            if (oldName.equals(e.getName())) {
                target = e;
                break;
            }
        }
        if (target == null) {
            throw new IllegalStateException("Mapping '" + oldName + "' not found");
        }
        // Surrounding whitespace is dropped, so " Invoices " becomes "Invoices"; a null or
        // whitespace-only name ends up empty and is rejected below.
        String trimmed = newName == null ? "" : newName.strip();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("New mapping name cannot be empty");
        }
        for (MappingEntry e : data.entries) {
            // The target itself is skipped, so renaming to its current name, or only changing
            // surrounding spaces, is allowed.
            if (e != target && trimmed.equals(e.getName())) {
                throw new IllegalArgumentException("A mapping named '" + trimmed + "' already exists");
            }
        }

        // Captured before the rename; the rule loop needs both this id and the old name, because a
        // rule may have a blank mapId and be linked only by name.
        String mapId = target.getMapId();
        target.setName(trimmed);

        // Keep all rules linked by mapId or old name pointing at the renamed mapping.
        for (MappingRule rule : data.rules) {
            // A blank mapId is never used for matching, so id-less rules are relinked only when
            // they carry the old name.
            boolean linked = (mapId != null && !mapId.isBlank() && mapId.equals(rule.getMapId()))
                    || oldName.equals(rule.getMappingName());
            if (linked) {
                // Only the rule's name changes; its mapId stays as it was, even when the rule
                // matched by name alone.
                rule.setMappingName(trimmed);
            }
        }

        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(data.entries, data.rules), StandardCharsets.UTF_8);
        log.info("Renamed mapping '{}' to '{}' in {}", oldName, trimmed, path);
    }

    /**
     * Deletes every entry with this name and every rule linked to it, either by the first such
     * entry's mapId or by the same mapping name. When no entry has the name, the method logs and
     * returns before writing, so the file is left untouched.
     */
    public void deleteMapping(String name) throws IOException {
        RootData data = loadRootMap(true);
        // Read before removal, since removeIf below drops the entry that carries the id.
        Optional<String> deletedMapIdOpt = data.entries.stream()
                .filter(e -> name.equals(e.getName()))
                .map(MappingEntry::getMapId)
                .findFirst();
        boolean removed = data.entries.removeIf(m -> name.equals(m.getName()));
        if (!removed) {
            log.warn("Mapping '{}' not found, nothing to delete", name);
            return;
        }
        int before = data.rules.size();
        String deletedMapId = deletedMapIdOpt.orElse(null);
        // A blank or missing id never matches, so rules with empty mapIds are removed only by
        // name. Example: if the deleted entry has mapId "", a rule with mapId "" and another
        // mapping name is kept.
        data.rules.removeIf(r -> (deletedMapId != null && !deletedMapId.isBlank() && deletedMapId.equals(r.getMapId()))
                || name.equals(r.getMappingName()));
        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(data.entries, data.rules), StandardCharsets.UTF_8);
        // The count is the drop in rule list size, so it covers rules removed by id and by name
        // alike.
        log.info("Deleted mapping '{}' and {} rule(s) from {}", name, before - data.rules.size(), path);
    }

    /**
     * Merges another YAML document with the same root layout: incoming entries replace stored ones
     * of the same name and are appended in incoming order, while stored entries with other names
     * stay. Unparsable input gives empty lists from parseRootMap, so the stored data is rewritten
     * unchanged and no exception reaches the caller. Incoming entries and rules are taken as
     * given, with no mapId assignment or relinking.
     */
    public void importMappings(String yaml) throws IOException {
        RootData existing = loadRootMap(true);
        RootData incoming = parseRootMap(yaml);
        for (MappingEntry inc : incoming.entries) {
            existing.entries.removeIf(e -> e.getName().equals(inc.getName()));
            existing.entries.add(inc);
        }
        // Stored rules of the incoming names go first, so every incoming rule is kept.
        for (MappingRule inc : incoming.rules) {
            // Matching is by mapping name only, so stored rules of a mapping whose entry was
            // replaced stay in place unless the incoming document also brings rules under that
            // name.
            existing.rules.removeIf(r -> r.getMappingName().equals(inc.getMappingName()));
        }
        existing.rules.addAll(incoming.rules);
        Path path = getMappingsFilePath();
        Files.writeString(path, serializeToYaml(existing.entries, existing.rules), StandardCharsets.UTF_8);
        log.info("Imported {} mapping(s) and {} rule(s) into {}",
                incoming.entries.size(), incoming.rules.size(), path);
    }

    /**
     * Same parsing as loadRootMap, but from a string and always lenient: any failure is logged and
     * gives two empty lists.
     */
    @SuppressWarnings("unchecked")
    private RootData parseRootMap(String yaml) {
        try {
            Load load = new Load(LoadSettings.builder().build());
            Object root = load.loadFromString(yaml);
            if (!(root instanceof Map<?, ?> rootMap))
                return new RootData(new ArrayList<>(), new ArrayList<>());

            List<MappingEntry> entries = new ArrayList<>();
            Object mappingsObj = rootMap.get("mappings");
            if (mappingsObj instanceof List<?> mappingsList) {
                for (Object item : mappingsList) {
                    if (item instanceof Map<?, ?> m) {
                        entries.add(readMappingEntry((Map<String, Object>) m));
                    }
                }
            }

            List<MappingRule> rules = new ArrayList<>();
            Object rulesObj = rootMap.get("rules");
            if (rulesObj instanceof List<?> rulesList) {
                for (Object item : rulesList) {
                    if (item instanceof Map<?, ?> m) {
                        rules.add(readMappingRule((Map<String, Object>) m));
                    }
                }
            }
            return new RootData(entries, rules);
        } catch (Exception e) {
            log.warn("Could not parse incoming YAML: {}", e.getMessage());
            return new RootData(new ArrayList<>(), new ArrayList<>());
        }
    }

    // ── YAML deserialization (SnakeYAML Load → maps) ──────────────────────────

    private MappingRule readMappingRule(Map<String, Object> m) {
        // Each field goes through str, so a missing key, a null or any non-string value becomes an
        // empty string; every rule field is set to a string, never to null.
        MappingRule rule = new MappingRule();
        rule.setMappingName(str(m, "mappingName"));
        rule.setReleaseNumber(str(m, "releaseNumber"));
        rule.setTransactionNumber(str(m, "transactionNumber"));
        rule.setSenderId(str(m, "senderId"));
        rule.setReceiverId(str(m, "receiverId"));
        rule.setFileNamePattern(str(m, "fileNamePattern"));
        rule.setMapId(str(m, "mapId"));
        return rule;
    }

    /**
     * Builds an entry with its nested segments, elements, subelements, output items and CSV lines;
     * text fields default to empty strings and flags to false unless the YAML holds a real boolean
     * true.
     */
    @SuppressWarnings("unchecked")
    private MappingEntry readMappingEntry(Map<String, Object> m) {
        MappingEntry entry = new MappingEntry();
        entry.setName(str(m, "name"));
        entry.setTsRelease(str(m, "tsRelease"));
        entry.setTsNum(str(m, "tsNum"));
        entry.setSenderId(str(m, "senderId"));
        entry.setReceiverId(str(m, "receiverId"));
        entry.setSourceFile(str(m, "sourceFile"));
        entry.setMapId(str(m, "mapId"));
        entry.setViewMode(bool(m, "viewMode"));

        Object elemSepObj = m.get("elementSep");
        if (elemSepObj != null) {
            // A number is taken as a character code and a string contributes only its first
            // character, so elementSep: 42 and elementSep: "*x" both give '*'; a missing value or
            // empty string leaves the separator the new entry starts with.
            if (elemSepObj instanceof Number)
                entry.setElementSep((char) ((Number) elemSepObj).intValue());
            else if (elemSepObj instanceof String s && !s.isEmpty())
                entry.setElementSep(s.charAt(0));
        }

        Object subElemSepObj = m.get("subelementSep");
        // Same conversion as the element separator.
        if (subElemSepObj != null) {
            if (subElemSepObj instanceof Number)
                entry.setSubelementSep((char) ((Number) subElemSepObj).intValue());
            else if (subElemSepObj instanceof String s && !s.isEmpty())
                entry.setSubelementSep(s.charAt(0));
        }

        Object segSepObj = m.get("segmentSep");
        if (segSepObj != null) {
            // Unlike the other two separators, the segment separator is a string, so a
            // two-character value is kept whole; a number becomes a one-character string.
            if (segSepObj instanceof Number)
                entry.setSegmentSep(String.valueOf((char) ((Number) segSepObj).intValue()));
            else if (segSepObj instanceof String s && !s.isEmpty())
                entry.setSegmentSep(s);
        }

        Object segsObj = m.get("segments");
        // Non-map items in nested lists are skipped without a warning, here and in each nested
        // reader below.
        if (segsObj instanceof List<?> segList) {
            for (Object s : segList) {
                if (s instanceof Map<?, ?> sm) {
                    entry.getSegments().add(readMappedSegment((Map<String, Object>) sm));
                }
            }
        }

        Object outObj = m.get("outputItems");
        if (outObj instanceof List<?> outList) {
            for (Object o : outList) {
                if (o instanceof Map<?, ?> om) {
                    entry.getOutputItems().add(readMappedOutputItem((Map<String, Object>) om));
                }
            }
        }

        // CSV Lines (new structure)
        Object csvLinesObj = m.get("csvLines");
        if (csvLinesObj instanceof List<?> csvLinesList) {
            for (Object cl : csvLinesList) {
                if (cl instanceof Map<?, ?> clm) {
                    entry.getCsvLines().add(readCsvLine((Map<String, Object>) clm));
                }
            }
        }

        // Migrate outputItems to csvLines if csvLines is empty but outputItems exist
        if (entry.getCsvLines().isEmpty() && !entry.getOutputItems().isEmpty()) {
            // Stored csvLines are never replaced. Because this runs on each read and every write
            // re-serializes csvLines, the next save of any kind persists the built lines, and the
            // outputItems are kept alongside them.
            migrateOutputItemsToCsvLines(entry);
        }

        // Logged at info level for every entry on every load, so loadAll and each rule lookup log
        // one line per stored mapping.
        log.info("readMappingEntry: {} outputItems, {} csvLines for '{}'",
                entry.getOutputItems().size(), entry.getCsvLines().size(), entry.getName());

        return entry;
    }

    @SuppressWarnings("unchecked")
    private MappedSegment readMappedSegment(Map<String, Object> m) {
        MappedSegment seg = new MappedSegment();
        seg.setId(str(m, "id"));
        seg.setName(str(m, "name"));
        seg.setQualifier(str(m, "qualifier"));
        seg.setReq(str(m, "req"));
        Object repeatObj = m.get("repeat");
        // A missing or non-numeric repeat becomes 1, and a number goes through
        // SegmentTreeItem.clampRepeat, which toMap also applies when writing; a missing loop level
        // reads as 0.
        seg.setRepeat(repeatObj instanceof Number
                ? SegmentTreeItem.clampRepeat(((Number) repeatObj).intValue())
                : 1);
        seg.setSelected(bool(m, "selected"));
        Object llObj = m.get("loopLevel");
        seg.setLoopLevel(llObj instanceof Number ? ((Number) llObj).intValue() : 0);
        // loopStart decides where migrateOutputItemsToCsvLines opens a new CSV line.
        seg.setLoopStart(bool(m, "loopStart"));

        Object elemsObj = m.get("elements");
        if (elemsObj instanceof List<?> elemsList) {
            for (Object e : elemsList) {
                if (e instanceof Map<?, ?> em) {
                    seg.getElements().add(readMappedElement((Map<String, Object>) em));
                }
            }
        }
        return seg;
    }

    @SuppressWarnings("unchecked")
    private MappedElement readMappedElement(Map<String, Object> m) {
        MappedElement elem = new MappedElement();
        elem.setId(str(m, "id"));
        elem.setName(str(m, "name"));
        elem.setQualifier(str(m, "qualifier"));
        elem.setReq(str(m, "req"));
        elem.setSelected(bool(m, "selected"));
        elem.setMandatory(bool(m, "mandatory"));
        String fn = str(m, "function");
        // str never returns null, so only a blank or missing function needs the fallback, which is
        // the literal "None"; missing parameters stay an empty string.
        elem.setFunction(fn.isBlank() ? "None" : fn);
        elem.setFunctionParameters(str(m, "functionParameters"));

        Object subsObj = m.get("subelements");
        if (subsObj instanceof List<?> subsList) {
            for (Object s : subsList) {
                if (s instanceof Map<?, ?> sm) {
                    elem.getSubelements().add(readMappedSubelement((Map<String, Object>) sm));
                }
            }
        }
        return elem;
    }

    private MappedSubelement readMappedSubelement(Map<String, Object> m) {
        MappedSubelement sub = new MappedSubelement();
        sub.setId(str(m, "id"));
        sub.setName(str(m, "name"));
        sub.setQualifier(str(m, "qualifier"));
        sub.setReq(str(m, "req"));
        sub.setSelected(bool(m, "selected"));
        sub.setMandatory(bool(m, "mandatory"));
        String fn = str(m, "function");
        // Same fallback as for elements.
        sub.setFunction(fn.isBlank() ? "None" : fn);
        sub.setFunctionParameters(str(m, "functionParameters"));
        return sub;
    }

    private MappedOutputItem readMappedOutputItem(Map<String, Object> m) {
        MappedOutputItem item = new MappedOutputItem();
        item.setId(str(m, "id"));
        item.setDisplayName(str(m, "displayName"));
        item.setSegmentId(str(m, "segmentId"));
        item.setQualifier(str(m, "qualifier"));
        Object idxObj = m.get("elementIndex");
        // A missing element index reads as 0 but a missing parent index as -1; toMap writes
        // parentElementIndex only together with parentElementId, so an item without a parent comes
        // back with -1.
        item.setElementIndex(idxObj instanceof Number ? ((Number) idxObj).intValue() : 0);
        item.setElementId(str(m, "elementId"));
        item.setParentElementId(str(m, "parentElementId"));
        // parentElementIndex
        Object itemParentIdxObj = m.get("parentElementIndex");
        item.setParentElementIndex(itemParentIdxObj instanceof Number ? ((Number) itemParentIdxObj).intValue() : -1);
        item.setName(str(m, "name"));
        String rowTypeStr = str(m, "rowType");
        // Only "SUBELEMENT" in any letter case gives a subelement row; any other text, including a
        // missing value, gives ELEMENT.
        item.setRowType("SUBELEMENT".equalsIgnoreCase(rowTypeStr)
                ? MappedOutputItem.RowType.SUBELEMENT
                : MappedOutputItem.RowType.ELEMENT);
        // csvFieldName
        Object csvObj = m.get("csvFieldName");
        // Unlike the other fields, a missing or blank CSV field name becomes null rather than an
        // empty string; toMap then omits the key, so a blank name is stored as absent.
        item.setCsvFieldName((csvObj != null && !(csvObj instanceof String s && s.isBlank())) ? (String) csvObj : null);
        // function
        String fn = str(m, "function");
        // A blank or missing function becomes "None", the same fallback the element readers use.
        item.setFunction(fn != null && !fn.isBlank() ? fn : "None");
        return item;
    }

    // ── YAML serialization (Dump) ─────────────────────────────────────────────

    String serializeToYaml(List<MappingEntry> entries, List<MappingRule> rules) {
        // Builds the full root map with "mappings" before "rules"; insertion-ordered maps keep
        // every key in a fixed order in the output, and block style with a two-space indent writes
        // one key per line. It only returns the text; callers write it to the file.
        List<Map<String, Object>> mappingsList = new ArrayList<>();
        for (MappingEntry entry : entries) {
            mappingsList.add(toMap(entry));
        }

        List<Map<String, Object>> rulesList = new ArrayList<>();
        for (MappingRule rule : rules) {
            rulesList.add(toMap(rule));
        }

        Map<String, Object> root = new LinkedHashMap<>();
        root.put("mappings", mappingsList);
        root.put("rules", rulesList);

        DumpSettings settings = DumpSettings.builder()
                .setDefaultFlowStyle(FlowStyle.BLOCK)
                .setIndent(2)
                .build();
        Dump dump = new Dump(settings);
        return dump.dumpToString(root);
    }

    private Map<String, Object> toMap(MappingRule rule) {
        // Null criteria are written as "*" and a null name or id as "", so a rule read back never
        // has these fields null and an unset criterion comes back as "*".
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mappingName", rule.getMappingName() != null ? rule.getMappingName() : "");
        m.put("mapId", rule.getMapId() != null ? rule.getMapId() : "");
        m.put("releaseNumber", rule.getReleaseNumber() != null ? rule.getReleaseNumber() : "*");
        m.put("transactionNumber", rule.getTransactionNumber() != null ? rule.getTransactionNumber() : "*");
        m.put("senderId", rule.getSenderId() != null ? rule.getSenderId() : "*");
        m.put("receiverId", rule.getReceiverId() != null ? rule.getReceiverId() : "*");
        m.put("fileNamePattern", rule.getFileNamePattern() != null ? rule.getFileNamePattern() : "*");
        return m;
    }

    private Map<String, Object> toMap(MappingEntry entry) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The name is written as is; a null name becomes a YAML null, which str reads back as "".
        // Both outputItems and csvLines are written, so the item list survives next to the lines
        // built from it.
        m.put("name", entry.getName());
        m.put("tsRelease", entry.getTsRelease() != null ? entry.getTsRelease() : "");
        m.put("tsNum", entry.getTsNum() != null ? entry.getTsNum() : "");
        m.put("senderId", entry.getSenderId() != null ? entry.getSenderId() : "");
        m.put("receiverId", entry.getReceiverId() != null ? entry.getReceiverId() : "");
        m.put("mapId", entry.getMapId() != null ? entry.getMapId() : "");
        m.put("sourceFile", entry.getSourceFile() != null ? entry.getSourceFile() : "");
        m.put("viewMode", entry.isViewMode());
        // The separators are put in unconverted; readMappingEntry accepts each back either as a
        // number or as a string.
        m.put("elementSep", entry.getElementSep());
        m.put("subelementSep", entry.getSubelementSep());
        m.put("segmentSep", entry.getSegmentSep());
        List<Map<String, Object>> outList = new ArrayList<>();
        for (MappedOutputItem oi : entry.getOutputItems()) {
            outList.add(toMap(oi));
        }
        m.put("outputItems", outList);

        // CSV Lines (new structure)
        List<Map<String, Object>> csvLinesList = new ArrayList<>();
        for (CsvLine csvLine : entry.getCsvLines()) {
            csvLinesList.add(toMap(csvLine));
        }
        m.put("csvLines", csvLinesList);

        List<Map<String, Object>> segList = new ArrayList<>();
        for (MappedSegment seg : entry.getSegments()) {
            segList.add(toMap(seg));
        }
        m.put("segments", segList);
        return m;
    }

    private Map<String, Object> toMap(MappedSegment seg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", seg.getId() != null ? seg.getId() : "");
        m.put("name", seg.getName() != null ? seg.getName() : "");
        m.put("qualifier", seg.getQualifier() != null ? seg.getQualifier() : "");
        m.put("req", seg.getReq() != null ? seg.getReq() : "");
        // Passed through clampRepeat on write as well as on read.
        m.put("repeat", SegmentTreeItem.clampRepeat(seg.getRepeat()));
        m.put("selected", seg.isSelected());
        m.put("loopLevel", seg.getLoopLevel());
        m.put("loopStart", seg.isLoopStart());

        List<Map<String, Object>> elemList = new ArrayList<>();
        for (MappedElement elem : seg.getElements()) {
            elemList.add(toMap(elem));
        }
        m.put("elements", elemList);
        return m;
    }

    private Map<String, Object> toMap(MappedElement elem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", elem.getId() != null ? elem.getId() : "");
        m.put("name", elem.getName() != null ? elem.getName() : "");
        m.put("qualifier", elem.getQualifier() != null ? elem.getQualifier() : "");
        m.put("req", elem.getReq() != null ? elem.getReq() : "");
        m.put("selected", elem.isSelected());
        m.put("mandatory", elem.isMandatory());
        // Function and parameters are left out when null; on read they come back as "None" and "".
        if (elem.getFunction() != null)
            m.put("function", elem.getFunction());
        if (elem.getFunctionParameters() != null)
            m.put("functionParameters", elem.getFunctionParameters());

        List<Map<String, Object>> subList = new ArrayList<>();
        for (MappedSubelement sub : elem.getSubelements()) {
            subList.add(toMap(sub));
        }
        m.put("subelements", subList);
        return m;
    }

    private Map<String, Object> toMap(MappedSubelement sub) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", sub.getId() != null ? sub.getId() : "");
        m.put("name", sub.getName() != null ? sub.getName() : "");
        m.put("qualifier", sub.getQualifier() != null ? sub.getQualifier() : "");
        m.put("req", sub.getReq() != null ? sub.getReq() : "");
        m.put("selected", sub.isSelected());
        m.put("mandatory", sub.isMandatory());
        // Same omission rules as for elements.
        if (sub.getFunction() != null)
            m.put("function", sub.getFunction());
        if (sub.getFunctionParameters() != null)
            m.put("functionParameters", sub.getFunctionParameters());
        return m;
    }

    private Map<String, Object> toMap(MappedOutputItem oi) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", oi.getId() != null ? oi.getId() : "");
        m.put("displayName", oi.getDisplayName() != null ? oi.getDisplayName() : "");
        m.put("segmentId", oi.getSegmentId() != null ? oi.getSegmentId() : "");
        m.put("qualifier", oi.getQualifier() != null ? oi.getQualifier() : "");
        m.put("elementIndex", oi.getElementIndex());
        // elementId / parentElementId / parentElementIndex / csvFieldName
        if (oi.getElementId() != null)
            m.put("elementId", oi.getElementId());
        // parentElementIndex is written only with a parent id, so an index set without one is lost
        // and reads back as -1.
        if (oi.getParentElementId() != null) {
            m.put("parentElementId", oi.getParentElementId());
            m.put("parentElementIndex", oi.getParentElementIndex());
        }
        m.put("name", oi.getName() != null ? oi.getName() : "");
        // A null row type is stored as ELEMENT, the same default the reader uses for a missing
        // value.
        m.put("rowType", oi.getRowType() != null ? oi.getRowType().name() : MappedOutputItem.RowType.ELEMENT.name());
        if (oi.getCsvFieldName() != null)
            m.put("csvFieldName", oi.getCsvFieldName());
        if (oi.getFunction() != null)
            m.put("function", oi.getFunction());
        return m;
    }

    // ── CSV LINES serialization ---------------------------------------------

    private Map<String, Object> toMap(CsvLine csvLine) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Null id, name and segment id become empty strings, and the fields are written in list
        // order through the CsvField overload.
        m.put("id", csvLine.getId() != null ? csvLine.getId() : "");
        m.put("name", csvLine.getName() != null ? csvLine.getName() : "");
        m.put("segmentId", csvLine.getSegmentId() != null ? csvLine.getSegmentId() : "");

        // CsvField list
        List<Map<String, Object>> fieldsList = new ArrayList<>();
        for (CsvField field : csvLine.getFields()) {
            fieldsList.add(toMap(field));
        }
        m.put("fields", fieldsList);

        return m;
    }

    private Map<String, Object> toMap(CsvField field) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("segmentId", field.getSegmentId() != null ? field.getSegmentId() : "");
        m.put("elementIndex", field.getElementIndex());
        if (field.getElementId() != null)
            m.put("elementId", field.getElementId());
        if (field.getParentElementId() != null) {
            m.put("parentElementId", field.getParentElementId());
            m.put("parentElementIndex", field.getParentElementIndex());
        }
        m.put("name", field.getName() != null ? field.getName() : "");
        // occurrence is only written when positive
        if (field.getOccurrence() > 0) {
            // The reader defaults a missing occurrence to 0, so 0 and any negative value both come
            // back as 0; for example -1 is stored as absent and read as 0.
            m.put("occurrence", field.getOccurrence());
        }
        // A null CSV field name is stored as "" and reads back as "", not null, unlike the field
        // name of an output item.
        m.put("csvFieldName", field.getCsvFieldName() != null ? field.getCsvFieldName() : "");
        m.put("selected", field.isSelected());  // Flag selected
        if (field.getFunction() != null)
            m.put("function", field.getFunction());

        return m;
    }

    // ── CSV LINES deserialization -------------------------------------------

    @SuppressWarnings("unchecked")
    private CsvLine readCsvLine(Map<String, Object> m) {
        // Mirrors toMap(CsvLine); fields keep the order of the YAML list.
        CsvLine csvLine = new CsvLine();
        csvLine.setId(str(m, "id"));
        csvLine.setName(str(m, "name"));
        csvLine.setSegmentId(str(m, "segmentId"));

        Object fieldsObj = m.get("fields");
        if (fieldsObj instanceof List<?> fieldsList) {
            for (Object f : fieldsList) {
                if (f instanceof Map<?, ?> fm) {
                    csvLine.getFields().add(readCsvField((Map<String, Object>) fm));
                }
            }
        }

        return csvLine;
    }

    private CsvField readCsvField(Map<String, Object> m) {
        CsvField field = new CsvField();
        field.setSegmentId(str(m, "segmentId"));
        Object elemIdxObj = m.get("elementIndex");
        // Defaults match the writer: a missing element index reads as 0, a missing parent index as
        // -1, a missing occurrence as 0 and a blank function as "None"; selected is true only for
        // a real YAML boolean true.
        field.setElementIndex(elemIdxObj instanceof Number ? ((Number) elemIdxObj).intValue() : 0);
        field.setElementId(str(m, "elementId"));
        field.setParentElementId(str(m, "parentElementId"));
        Object fieldParentIdxObj = m.get("parentElementIndex");
        field.setParentElementIndex(fieldParentIdxObj instanceof Number ? ((Number) fieldParentIdxObj).intValue() : -1);
        field.setName(str(m, "name"));
        Object occurrenceObj = m.get("occurrence");
        field.setOccurrence(occurrenceObj instanceof Number ? ((Number) occurrenceObj).intValue() : 0);
        field.setCsvFieldName(str(m, "csvFieldName"));
        field.setSelected(bool(m, "selected"));  // Read selected flag
        String fn = str(m, "function");
        field.setFunction(fn != null && !fn.isBlank() ? fn : "None");

        return field;
    }

    // ── Migration from outputItems to csvLines ------------------------------

    private void migrateOutputItemsToCsvLines(MappingEntry entry) {
        // Build a segment -> CsvLine map
        Map<String, CsvLine> segToLine = new LinkedHashMap<>();
        // Lines are created while walking the segments in stored order, and orderedLines keeps
        // that order for the final csvLines; the fallback "Header" line is appended only when
        // first needed, so it follows the segment lines. Example: segments A (envelope), B (loop
        // start), C, D (loop start), E give line A, line B holding B and C, and line D holding D
        // and E.
        List<CsvLine> orderedLines = new ArrayList<>();

        CsvLine currentLine = null;
        CsvLine defaultLine = null;
        for (MappedSegment seg : entry.getSegments()) {
            String segId = seg.getId() != null ? seg.getId() : "";
            // The line takes the segment name, or the segment id when the name is blank.
            String lineName = seg.getName() != null && !seg.getName().isBlank() ? seg.getName() : segId;

            CsvLine owner;
            // An envelope segment does not close the current line, so a plain segment after it
            // still joins the line opened by the last loop start.
            boolean envelope = SegmentTreeItem.isEnvelopeSegment(segId);
            if (envelope) {
                // Envelope segments keep their own standalone CSV line.
                owner = new CsvLine(segId, lineName);
                orderedLines.add(owner);
            } else if (seg.isLoopStart()) {
                // A loop start segment opens a new CSV line.
                currentLine = new CsvLine(segId, lineName);
                orderedLines.add(currentLine);
                owner = currentLine;
            } else if (currentLine != null) {
                // Segments without a loop start stay on the currently open CSV line.
                owner = currentLine;
            } else {
                // Segments before any loop start get their own standalone CSV line.
                owner = new CsvLine(segId, lineName);
                orderedLines.add(owner);
            }
            // putIfAbsent keeps the first segment with a given id, so output items for a repeated
            // segment id all go to the line of its first occurrence. A segment without an id
            // registers under "", so items with no segment id then join that segment's line
            // instead of the Header line.
            segToLine.putIfAbsent(segId, owner);
        }

        // Add all output items as fields
        for (MappedOutputItem item : entry.getOutputItems()) {
            String segId = item.getSegmentId() != null ? item.getSegmentId() : "";
            // Items are grouped by segment id alone; qualifiers and element positions play no
            // part.
            CsvLine line = segToLine.get(segId);
            if (line == null) {
                // No segment found, create or reuse a default line
                if (defaultLine == null) {
                    defaultLine = new CsvLine("", "Header");
                    orderedLines.add(defaultLine);
                }
                line = defaultLine;
            }
            // Each item becomes a field through CsvField.fromMappedOutputItem, and items keep
            // their stored order within each line.
            line.getFields().add(CsvField.fromMappedOutputItem(item));
        }

        // Add lines that have fields
        for (CsvLine line : orderedLines) {
            // Lines that received no output item are dropped, so segments without mapped fields
            // leave no empty CSV line.
            if (!line.getFields().isEmpty()) {
                entry.getCsvLines().add(line);
            }
        }

        log.info("Migrated {} outputItems to {} csvLines", entry.getOutputItems().size(), entry.getCsvLines().size());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String str(Map<String, Object> m, String key) {
        // Returns "" for a missing key, a null value or any non-string value, so a number such as
        // 850 gives "" here.
        Object v = m.get(key);
        return v instanceof String ? (String) v : "";
    }

    private boolean bool(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Only an actual Boolean true counts; a missing key, a null or the string "true" all give
        // false.
        return Boolean.TRUE.equals(v);
    }
}
