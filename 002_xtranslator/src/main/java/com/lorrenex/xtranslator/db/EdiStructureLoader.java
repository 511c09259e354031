package com.lorrenex.xtranslator.db;

import com.lorrenex.xtranslator.mapper.CompositeMapper;
import com.lorrenex.xtranslator.mapper.DefinitionMapper;
import com.lorrenex.xtranslator.mapper.ElementMapper;
import com.lorrenex.xtranslator.mapper.SegmentMapper;
import com.lorrenex.xtranslator.mapper.TransactionMapper;
import com.lorrenex.xtranslator.model.Definition;
import com.lorrenex.xtranslator.model.Element;
import com.lorrenex.xtranslator.model.Segment;
import com.lorrenex.xtranslator.model.SegmentTreeItem;
import com.lorrenex.xtranslator.model.Transaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.control.TreeItem;

import lombok.extern.slf4j.Slf4j;

import org.apache.ibatis.session.SqlSession;

/**
 * Loads EDI structure from the H2 database and builds the TreeView data model.
 * Supports two modes:
 * <ul>
 *   <li><b>Envelope only</b> — buildEnvelopeTree() shows only ENV segments</li>
 *   <li><b>Full parse</b> — buildTree() matches a raw EDI file against the DB and builds
 *       the complete hierarchy: segments with elements enriched from the database</li>
 * </ul>
 * <p>
 * Each segment is uniquely identified by segmId + qualifier (one of the first three elements).
 * For example, NM1 with qualifier 85 and NM1 with qualifier IL are shown
 * as separate nodes because they represent different entity types.
 */
@Slf4j
public class EdiStructureLoader {

    private static final String QUALIFIER_KEYWORD = "qualifier";
    private static final String IDENTIFIER_KEYWORD = "identifier";

    /** Default ts_release used when raw EDI cannot be parsed */
    private static final String DEFAULT_TS_RELEASE = "5010";

    /** Last detected ts_release from the most recently built tree */
    private String lastTsRelease;

    /** Last detected ts_num (e.g. 837, 270) from the most recently built tree */
    private String lastTsNum;

    /** Sender ID from ISA element 6 (trimmed) */
    private String lastSenderId;

    /** Receiver ID from ISA element 8 (trimmed) */
    private String lastReceiverId;

    /**
 * Return distinct elements by horizontal position. For a repeated pos the last
 * occurrence wins, kept at the place of the first one. Elements without a
 * position are appended at the end. Some segments have duplicate element
 * entries for the same position, which should be shown only once in the tree.
 *
 * @param elements the raw element list from the DB
 * @return deduplicated list (or the same list if no duplicates)
 */
static List<Element> dedupeByPosition(List<Element> elements) {
    // Lists that are null or hold fewer than two entries cannot contain a repeated position, so
    // they are returned unchanged, as the same instance.
    if (elements == null || elements.size() < 2) {
        return elements;
    }
    // A LinkedHashMap keeps a key at its first insertion point, and a later put on that key
    // replaces only the value. For example, positions [1:a, 2:b, 1:c] become [c, b].
    Map<Integer, Element> byPosition = new LinkedHashMap<>();
    List<Element> unpositioned = new ArrayList<>();
    for (Element el : elements) {
        // Null entries count toward elements.size() but never reach either collection, so any null
        // forces a rebuilt list without it.
        if (el == null) {
            continue;
        }
        if (el.getPos() == null) {
            unpositioned.add(el);
            continue;
        }
        byPosition.put(el.getPos(), el);
    }
    // The sizes match only when no position repeated and nothing was null. In that case the caller
    // gets back the original list instance.
    if (byPosition.size() + unpositioned.size() == elements.size()) {
        return elements;
    }
    List<Element> result = new ArrayList<>(byPosition.values());
    result.addAll(unpositioned);
    return result;
}

    public String getLastTsRelease() { return lastTsRelease; }
    public String getLastTsNum() { return lastTsNum; }

    /** Sender ID extracted from the ISA segment of the last built tree */
    public String getLastSenderId() { return lastSenderId; }

    /** Receiver ID extracted from the ISA segment of the last built tree */
    public String getLastReceiverId() { return lastReceiverId; }

    // ──────────────────────────────────────────────────────────────────────
    //  ENVELOPE SEGMENTS
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Build a tree showing ONLY the envelope segments from the database,
     * always taken from the default release.
     *
     * @return the TreeItem root node (artificial), or an empty root if no ENV data exists
     */
    public TreeItem<SegmentTreeItem> buildEnvelopeTree() {
        // This artificial root is always returned, so a DB failure yields a root with no children
        // (or only those added before the failure) instead of null.
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));

        try (SqlSession session = DatabaseManager.getInstance().openSession()) {

            SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
            ElementMapper elementMapper = session.getMapper(ElementMapper.class);
            CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);

            // "ENV" is the pseudo transaction number for envelope segments. This tree always uses
            // DEFAULT_TS_RELEASE and ignores lastTsRelease.
            List<Segment> envSegments = segmentMapper.findByTsNum(DEFAULT_TS_RELEASE, "ENV");
            log.info("buildEnvelopeTree: tsRelease={} envSegments.size={}", DEFAULT_TS_RELEASE, envSegments.size());

            for (Segment seg : envSegments) {
                TreeItem<SegmentTreeItem> node = buildSegmentNode(seg, null, elementMapper,
                        compositeMapper, DEFAULT_TS_RELEASE);
                root.getChildren().add(node);
            }

        } catch (Exception e) {
            // The exception is logged and not rethrown, and segments already added before the
            // failure stay on the root.
            log.error("Error building envelope tree", e);
        }

        return root;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  FULL TREE FROM RAW EDI (with DB enrichment)
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Build a TreeItem tree that shows the actual EDI document structure,
     * enriched with element names and required status from the database:
     * <pre>
     * Root
     * ├── ISA
     * ├── GS
     * ├── ST
     * ├── NM1 (85 - ...)
     * │   ├── NM101
     * │   ├── NM102
     * │   └── ...
     * ├── NM1 (IL - ...)
     * │   └── ...
     * ├── SE, GE, IEA
     * </pre>
     * Envelope segments missing from the raw EDI are appended at the end.
     *
     * @param rawSegments the segments split from raw EDI text
     * @param elemSep     element separator character
     * @param subElemSep  sub-element separator character (currently unused)
     * @return the TreeItem root node (artificial); if the DB lookup fails, raw segments
     *         with positional elements are added instead
     */
    public TreeItem<SegmentTreeItem> buildTree(List<String> rawSegments, char elemSep, char subElemSep) {
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));

        // Detect ts_release, ts_num, and sender/receiver IDs from raw segments
        String tsRelease = detectTsRelease(rawSegments, elemSep);
        // detectTsRelease never returns null because it falls back to the default. detectTsNum
        // returns null when there is no ST segment, and that alone sends the method to the raw
        // fallback.
        String tsNum = detectTsNum(rawSegments, elemSep);
        // The last* fields are set before any DB work, so they describe this input even when
        // enrichment fails.
        this.lastTsRelease = tsRelease;
        this.lastTsNum = tsNum;

        // Extract sender/receiver IDs from the ISA segment (ISA06 and ISA08, split index 6 and 8)
        this.lastSenderId = null;
        this.lastReceiverId = null;
        // Both IDs stay null unless ts_num was detected, so a file without an ST segment never
        // reports a sender or receiver.
        if (tsRelease != null && tsNum != null) {
            for (String raw : rawSegments) {
                if (raw != null && raw.startsWith("ISA" + elemSep)) {
                    // Pattern.quote makes a separator such as '*' or '|' literal rather than a
                    // regex. Limit -1 keeps trailing empty fields, so index n is always field n.
                    String[] parts = raw.split(
                            java.util.regex.Pattern.quote(String.valueOf(elemSep)), -1);
                    if (parts.length > 6) {
                        this.lastSenderId = parts[6].trim();
                    }
                    if (parts.length > 8) {
                        this.lastReceiverId = parts[8].trim();
                    }
                    // Only the first ISA segment is read.
                    break;
                }
            }
        }

        if (tsRelease == null || tsNum == null) {
            log.warn("Could not detect ts_release ({}) or ts_num ({}) — showing raw segments only",
                    tsRelease, tsNum);
        } else {
            // On an exception, execution continues to the fallback below, and the fallback appends
            // to this same root.
            try (SqlSession session = DatabaseManager.getInstance().openSession()) {

                SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
                ElementMapper elementMapper = session.getMapper(ElementMapper.class);
                DefinitionMapper definitionMapper = session.getMapper(DefinitionMapper.class);
                CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);

                // Pre-load standard and envelope segment metadata into lookup maps
                List<Segment> stdSegments = segmentMapper.findByTsNum(tsRelease, tsNum);
                log.info("buildTree: tsRelease={} tsNum={} stdSegments.size={}", tsRelease, tsNum,
                        stdSegments.size());
                Map<String, Segment> stdBySegmId = new LinkedHashMap<>();
                for (Segment s : stdSegments) {
                    // A segment ID listed more than once keeps its last entry.
                    stdBySegmId.put(s.getSegmId(), s);
                }

                // Also load ENV segments so header/footer segments enrich correctly
                // when raw EDI starts directly with ST (no ISA/GS preamble)
                List<Segment> envSegments = segmentMapper.findByTsNum(tsRelease, "ENV");
                Map<String, Segment> envBySegmId = new LinkedHashMap<>();
                for (Segment s : envSegments) {
                    // putIfAbsent lets the transaction's own definition win when the same ID also
                    // exists under ENV.
                    stdBySegmId.putIfAbsent(s.getSegmId(), s); // std takes precedence
                    envBySegmId.put(s.getSegmId(), s);
                }

                // Track already-seen qualifier keys to avoid duplicates (e.g. SE repeated per ST)
                Map<String, TreeItem<SegmentTreeItem>> seenKeys = new LinkedHashMap<>();
                // Track which ENV segments this file actually used (header/footer that appear in raw EDI)
                Set<String> rawEnvIds = new HashSet<>();

                // Process each raw segment
                for (String raw : rawSegments) {
                    // split always yields at least one element, so parts[0] exists for any
                    // non-blank string.
                    if (raw == null || raw.isBlank()) continue;
                    String[] parts = raw.split(java.util.regex.Pattern.quote(String.valueOf(elemSep)), -1);
                    String segmId = parts[0].trim();

                    // Look up segment metadata from DB (std or env)
                    Segment stdSegment = stdBySegmId.get(segmId);
                    // Elements are queried only for segments known to the DB. Unknown segments
                    // fall through to positional children below.
                    List<Element> elements = stdSegment != null
                            ? dedupeByPosition(elementMapper.findByParentId(tsRelease, segmId))
                            : new ArrayList<>();

                    log.debug("segment={} inDB={} elements.size={}", segmId, stdSegment != null, elements.size());

                    // Check the first three elements for one whose name contains qualifier/identifier
                    String qualifier = stdSegment != null
                            ? findQualifier(parts, elements, definitionMapper, tsRelease)
                            : null;

                    // Unique key: segmId + qualifier value (for similar segments)
                    String key = qualifier != null ? segmId + "*" + qualifier : segmId;
                    // Only the first segment with a given key is shown. Later occurrences, such as
                    // an SE repeated per ST or a second NM1 with the same qualifier, are skipped,
                    // so the tree lists distinct segment kinds rather than every occurrence.
                    if (seenKeys.containsKey(key)) {
                        continue;
                    }

                    // Build segment display name
                    String segmName = (stdSegment != null && stdSegment.getName() != null)
                            ? stdSegment.getName() : segmId;
                    String displayName = qualifier != null
                            ? segmName + " (" + qualifier + ")" : segmName;

                    SegmentTreeItem segRow = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SEGMENT, segmId, displayName,
                            qualifier != null ? qualifier : "", "");
                    // Level is null for segments not in the DB, and computeLoopLevel receives it
                    // as is.
                    segRow.setLoopLevel(SegmentTreeItem.computeLoopLevel(segmId,
                            stdSegment != null ? stdSegment.getLevel() : null));
                    // A segment is marked as a loop start only if it is in the DB, has a non-null,
                    // non-zero loopStart, and is not an envelope segment.
                    segRow.setLoopStart(stdSegment != null
                            && stdSegment.getLoopStart() != null
                            && stdSegment.getLoopStart() != 0
                            && !SegmentTreeItem.isEnvelopeSegment(segmId));
                    TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
                    segNode.setExpanded(true);

                    // Build element children
                    if (!elements.isEmpty()) {
                        // Use DB element definitions (enriched with names and req)
                        for (int ei = 0; ei < elements.size(); ei++) {
                            Element el = elements.get(ei);

                            // Element row
                            SegmentTreeItem elRow = new SegmentTreeItem(
                                    SegmentTreeItem.RowType.ELEMENT, el.getElemId(),
                                    el.getName() != null ? el.getName() : el.getElemId(),
                                    "", el.getReq() != null ? el.getReq() : "");
                            TreeItem<SegmentTreeItem> elNode = new TreeItem<>(elRow);

                            // Composite expansion: add the sub-elements of this element
                            if (Boolean.TRUE.equals(el.getSubelements())) {
                                // Sub-elements are looked up by the parent element ID and are not
                                // passed through dedupeByPosition.
                                List<Element> subElements = compositeMapper.findByParentId(
                                        tsRelease, el.getElemId());

                                for (int si = 0; si < subElements.size(); si++) {
                                    Element sub = subElements.get(si);
                                    SegmentTreeItem subRow = new SegmentTreeItem(
                                            SegmentTreeItem.RowType.SUBELEMENT,
                                            sub.getElemId(),
                                            sub.getName() != null ? sub.getName() : sub.getElemId(),
                                            "", sub.getReq() != null ? sub.getReq() : "");
                                    elNode.getChildren().add(new TreeItem<>(subRow));
                                }
                                elNode.setExpanded(true);
                            }

                            segNode.getChildren().add(elNode);
                        }
                    } else {
                        // No DB metadata — create positional elements
                        for (int i = 1; i < parts.length; i++) {
                            SegmentTreeItem elRow = new SegmentTreeItem(
                                    SegmentTreeItem.RowType.ELEMENT,
                                    String.format("%02d", i),
                                    String.format("%02d", i), "", "");
                            segNode.getChildren().add(new TreeItem<>(elRow));
                        }
                    }

                    // Track which envelope segments this raw EDI actually contains
                    if (envBySegmId.containsKey(segmId)) {
                        rawEnvIds.add(segmId);
                    }
                    seenKeys.put(key, segNode);
                    root.getChildren().add(segNode);
                }

                // Add envelope segments that were NOT already in raw EDI
                // (files starting with ST don't have ISA/GS preamble)
                for (Segment envSeg : envSegments) {
                    String envId = envSeg.getSegmId();
                    // Envelope segments absent from the raw text are appended after the last raw
                    // segment in DB order. A file starting at ST therefore gets its missing
                    // envelope rows at the end, not around the transaction.
                    if (!rawEnvIds.contains(envId)) {
                        TreeItem<SegmentTreeItem> envNode =
                                buildSegmentNode(envSeg, null, elementMapper, compositeMapper, tsRelease);
                        seenKeys.put(envId, envNode);
                        root.getChildren().add(envNode);
                    }
                }

                // This return is reached only on success, so the fallback runs only when ts_num is
                // missing or an exception occurred.
                return root;

            } catch (Exception e) {
                log.error("Error building EDI structure tree with DB enrichment", e);
            }
        }

        // Fallback: raw segments with positional elements, no DB
        Map<String, TreeItem<SegmentTreeItem>> seenKeys = new LinkedHashMap<>();
        // The fallback dedupes by segment ID alone because no qualifiers are available, so all NM1
        // segments collapse into one node.
        for (String raw : rawSegments) {
            if (raw == null || raw.isBlank()) continue;
            String[] parts = raw.split(java.util.regex.Pattern.quote(String.valueOf(elemSep)), -1);
            String segmId = parts[0].trim();
            if (seenKeys.containsKey(segmId)) continue;
            SegmentTreeItem segRow = new SegmentTreeItem(
                    SegmentTreeItem.RowType.SEGMENT, segmId, segmId, "", "");
            TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
            segNode.setExpanded(true);
            for (int i = 1; i < parts.length; i++) {
                SegmentTreeItem elRow = new SegmentTreeItem(
                        SegmentTreeItem.RowType.ELEMENT,
                        String.format("%02d", i), String.format("%02d", i), "", "");
                segNode.getChildren().add(new TreeItem<>(elRow));
            }
            seenKeys.put(segmId, segNode);
            root.getChildren().add(segNode);
        }
        return root;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  CATALOG BROWSING — lookup releases, transactions, and segments from DB
    // ──────────────────────────────────────────────────────────────────────

    /**
     * List all EDI standard releases available in the database.
     *
     * @return list of release identifiers (e.g. "5010"), or empty list on error
     */
    public List<String> listReleases() {
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            TransactionMapper transactionMapper = session.getMapper(TransactionMapper.class);
            var releases = transactionMapper.findDistinctReleases();
            // A null result from the mapper is turned into an empty list, so callers never receive
            // null.
            return releases != null ? releases : new ArrayList<>();
        } catch (Exception e) {
            log.error("Error listing EDI standard releases", e);
            return new ArrayList<>();
        }
    }

    /**
     * List all standard transactions (ts_num) available for a given release,
     * excluding the ENV pseudo-transaction.
     *
     * @param tsRelease the release identifier (e.g. "5010")
     * @return list of transactions for that release, or empty list on error
     */
    public List<Transaction> listTransactions(String tsRelease) {
        List<Transaction> result = new ArrayList<>();
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            TransactionMapper transactionMapper = session.getMapper(TransactionMapper.class);
            List<Transaction> transactions = transactionMapper.findByRelease(tsRelease);
            if (transactions != null) {
                for (Transaction t : transactions) {
                    // The ENV pseudo-transaction is excluded regardless of case.
                    if (!"ENV".equalsIgnoreCase(t.getTsNum())) {
                        result.add(t);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error listing transactions for release {}", tsRelease, e);
        }
        return result;
    }

    /**
     * Build a tree showing all segments of a standard transaction,
     * framed by the ISA/GS header and GE/IEA trailer envelope segments at the top level.
     * Unlike {@link #buildTree}, no qualifier uniqueness rule is applied.
     *
     * @param tsRelease the release identifier (e.g. "5010")
     * @param tsNum     the transaction type number (e.g. "850", "837")
     * @return a TreeItem tree with envelope segments + standard transaction segments, or empty root
     */
    public TreeItem<SegmentTreeItem> buildStandardTree(String tsRelease, String tsNum) {
        TreeItem<SegmentTreeItem> root = new TreeItem<>(
                new SegmentTreeItem(SegmentTreeItem.RowType.SEGMENT, "", "", "", ""));
        // There is no raw ISA here, so the sender and receiver from any earlier tree are cleared.
        this.lastTsRelease = tsRelease;
        this.lastTsNum = tsNum;
        this.lastSenderId = null;
        this.lastReceiverId = null;

        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
            ElementMapper elementMapper = session.getMapper(ElementMapper.class);
            CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);

            // One set is shared across the header, standard and trailer passes, so each segment ID
            // appears at most once, and the earliest pass that lists it wins.
            Set<String> seen = new HashSet<>();

            // 1. Header envelope segments (ISA, GS) — before group/transaction
            List<Segment> envSegments = segmentMapper.findByTsNum(tsRelease, "ENV");
            Map<String, Segment> envById = new LinkedHashMap<>();
            for (Segment seg : envSegments) {
                envById.put(seg.getSegmId(), seg);
            }
            // Only ISA and GS are placed before the transaction and only GE and IEA after it, in
            // that fixed order. Other ENV segments are not added by this method.
            for (String headerId : new String[]{"ISA", "GS"}) {
                Segment seg = envById.get(headerId);
                if (seg != null && seen.add(headerId)) {
                    root.getChildren().add(buildSegmentNode(seg, null, elementMapper, compositeMapper, tsRelease));
                }
            }

            // 2. Standard transaction segments
            List<Segment> stdSegments = segmentMapper.findByTsNum(tsRelease, tsNum);
            log.info("buildStandardTree: tsRelease={} tsNum={} stdSegments.size={}",
                    tsRelease, tsNum, stdSegments.size());
            for (Segment seg : stdSegments) {
                // A segment ID repeated within the transaction is shown once, at its first DB
                // position.
                if (!seen.add(seg.getSegmId())) continue;
                root.getChildren().add(buildSegmentNode(seg, null, elementMapper, compositeMapper, tsRelease));
            }

            // 3. Footer envelope segments (GE, IEA) — after group/transaction
            for (String trailerId : new String[]{"GE", "IEA"}) {
                Segment seg = envById.get(trailerId);
                if (seg != null && seen.add(trailerId)) {
                    root.getChildren().add(buildSegmentNode(seg, null, elementMapper, compositeMapper, tsRelease));
                }
            }
        } catch (Exception e) {
            log.error("Error building standard tree for release {} tx {}", tsRelease, tsNum, e);
        }

        return root;
    }

    /**
     * List all segments belonging to a standard transaction and release,
     * followed by the ENV envelope segments not already listed.
     *
     * @param tsRelease the release identifier (e.g. "5010")
     * @param tsNum     the transaction type number (e.g. "850")
     * @return list of segments, or empty list if an argument is null or on error
     */
    public List<Segment> listSegments(String tsRelease, String tsNum) {
        List<Segment> result = new ArrayList<>();
        // A null argument returns an empty list without opening a session.
        if (tsRelease == null || tsNum == null) return result;

        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
            // Deduplicate — same segment_id can appear under both std and ENV transaction numbers
            Set<String> seen = new HashSet<>();
            // Standard segments for this transaction
            for (Segment seg : segmentMapper.findByTsNum(tsRelease, tsNum)) {
                // Standard segments are added before ENV ones, so a shared ID keeps its standard
                // entry.
                if (seen.add(seg.getSegmId())) result.add(seg);
            }
            // ENV header/footer segments
            for (Segment seg : segmentMapper.findByTsNum(tsRelease, "ENV")) {
                if (seen.add(seg.getSegmId())) result.add(seg);
            }
        } catch (Exception e) {
            log.error("Error listing segments for release {} tx {}", tsRelease, tsNum, e);
        }
        return result;
    }

    /**
     * Build a raw (unlinked) segment node + its elements for preview purposes.
     * <p>Looks up the segment in the catalog first (std transaction, then ENV transaction),
     * then builds the node without attaching it to any root.
     *
     * @param tsRelease the release identifier (e.g. "5010")
     * @param tsNum     the transaction type number (e.g. "850"); used to locate std segments
     * @param segmId    the segment ID to build (e.g. "NM1")
     * @return the segment node (not attached to any root), or null if not found or on error
     */
    public TreeItem<SegmentTreeItem> buildSegmentNode(String tsRelease, String tsNum, String segmId) {
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            SegmentMapper segmentMapper = session.getMapper(SegmentMapper.class);
            ElementMapper elementMapper = session.getMapper(ElementMapper.class);
            CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);

            Segment target = null;

            // 1. Try standard transaction segments
            for (Segment seg : segmentMapper.findByTsNum(tsRelease, tsNum)) {
                // The first match wins, and the transaction is searched before ENV, so a standard
                // definition is preferred over an envelope one.
                if (seg.getSegmId().equals(segmId)) {
                    target = seg;
                    break;
                }
            }

            // 2. Try ENV header/footer segments
            if (target == null) {
                for (Segment seg : segmentMapper.findByTsNum(tsRelease, "ENV")) {
                    if (seg.getSegmId().equals(segmId)) {
                        target = seg;
                        break;
                    }
                }
            }

            // Null is returned when the ID is in neither list. Callers must handle it the same way
            // as the error case.
            if (target == null) return null;
            return buildSegmentNode(target, null, elementMapper, compositeMapper, tsRelease);

        } catch (Exception e) {
            log.error("Error building segment node for {} in release {} tx {}",
                    segmId, tsRelease, tsNum, e);
            return null;
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    //  BUILD HELPERS
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Build a segment TreeItem with its element and composite children from the DB.
     */
    private TreeItem<SegmentTreeItem> buildSegmentNode(Segment seg, String qualifier,
                                                       ElementMapper elementMapper,
                                                       CompositeMapper compositeMapper,
                                                       String tsRelease) {
        // Every caller shown passes a null qualifier, so the display name here is the plain
        // segment name.
        String segmName = seg.getName() != null ? seg.getName() : seg.getSegmId();
        String displayName = qualifier != null
                ? segmName + " (" + qualifier + ")" : segmName;

        SegmentTreeItem segRow = new SegmentTreeItem(
                SegmentTreeItem.RowType.SEGMENT,
                seg.getSegmId(), displayName,
                qualifier != null ? qualifier : "",
                "");
        segRow.setLoopLevel(SegmentTreeItem.computeLoopLevel(seg.getSegmId(), seg.getLevel()));
        segRow.setLoopStart(seg.getLoopStart() != null
                && seg.getLoopStart() != 0
                && !SegmentTreeItem.isEnvelopeSegment(seg.getSegmId()));
        TreeItem<SegmentTreeItem> segNode = new TreeItem<>(segRow);
        segNode.setExpanded(true);

        // Load and add elements
        List<Element> elements = dedupeByPosition(elementMapper.findByParentId(tsRelease, seg.getSegmId()));
        for (Element el : elements) {
            SegmentTreeItem elRow = new SegmentTreeItem(
                    SegmentTreeItem.RowType.ELEMENT, el.getElemId(),
                    el.getName() != null ? el.getName() : el.getElemId(),
                    "", el.getReq() != null ? el.getReq() : "");
            TreeItem<SegmentTreeItem> elNode = new TreeItem<>(elRow);

            // Composite expansion: add the sub-elements of this element
            if (Boolean.TRUE.equals(el.getSubelements())) {
                List<Element> subElements = compositeMapper.findByParentId(
                        tsRelease, el.getElemId());
                for (Element sub : subElements) {
                    SegmentTreeItem subRow = new SegmentTreeItem(
                            SegmentTreeItem.RowType.SUBELEMENT,
                            sub.getElemId(),
                            sub.getName() != null ? sub.getName() : sub.getElemId(),
                            "", sub.getReq() != null ? sub.getReq() : "");
                    elNode.getChildren().add(new TreeItem<>(subRow));
                }
                elNode.setExpanded(true);
            }

            segNode.getChildren().add(elNode);
        }

        return segNode;
    }

    /**
     * Determine the qualifier or identifier value for a segment by looking at its
     * first three elements. Returns "code - description" if a match is found in the
     * definition table, e.g. "85 - Billing Provider" or "IL - Insured".
     * If no description is found, returns just the raw qualifier value.
     * Returns null if no qualifier/identifier element is found.
     */
    private String findQualifier(String[] parts, List<Element> elements,
                                 DefinitionMapper definitionMapper, String tsRelease) {
        // Raw field i is paired with DB element i-1 by list index, not by its pos value. At most
        // three fields are checked, and fewer if the segment is shorter.
        for (int i = 1; i <= 3 && i < parts.length; i++) {
            if (i - 1 < elements.size()) {
                Element el = elements.get(i - 1);
                if (el.getName() != null) {
                    // Matching is case-insensitive, and any name containing "qualifier" or
                    // "identifier" counts. The first such element with a non-empty field wins, and
                    // an empty field moves on to the next candidate.
                    String nameLower = el.getName().toLowerCase();
                    if (nameLower.contains(QUALIFIER_KEYWORD)
                            || nameLower.contains(IDENTIFIER_KEYWORD)) {
                        String code = parts[i].trim();
                        if (!code.isEmpty()) {
                            // Look up the definition description from the DB
                            String descr = resolveDefinition(definitionMapper, tsRelease,
                                    el.getElemId(), code);
                            return descr != null ? code + " - " + descr : code;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Look up the definition description for a given elem_id + code pair.
     * Returns null if no match is found or on error.
     */
    private String resolveDefinition(DefinitionMapper mapper, String tsRelease,
                                     String elemId, String code) {
        try {
            // This runs one query per lookup and scans all definitions for the element. The code
            // match is exact and case-sensitive.
            List<Definition> defs = mapper.findByElemId(tsRelease, elemId);
            for (Definition d : defs) {
                if (code.equals(d.getCode())) {
                    return d.getDescr();
                }
            }
        } catch (Exception e) {
            // The failure is swallowed at debug level, so findQualifier falls back to the bare
            // code instead of aborting the tree.
            log.debug("Could not resolve definition for elemId={} code={}", elemId, code);
        }
        return null;
    }

    /**
     * Detect ts_release from the first six characters of GS element 8 with leading
     * zeros removed, e.g. 005010X222A1 → 5010.
     * Falls back to DEFAULT_TS_RELEASE if not found.
     */
    private String detectTsRelease(List<String> rawSegments, char elemSep) {
        for (String seg : rawSegments) {
            // The first GS segment with a usable GS08 decides the release.
            if (seg.startsWith("GS" + elemSep)) {
                String[] parts = seg.split(java.util.regex.Pattern.quote(String.valueOf(elemSep)), -1);
                if (parts.length >= 9) {
                    // Index 8 is GS08 because index 0 holds the segment ID "GS".
                    String ver = parts[8].trim(); // GS08
                    if (ver.length() >= 6) {
                        // Example: "005010X222A1" gives "005010", and stripping leading zeros
                        // gives "5010". A value shorter than six characters is skipped.
                        String release = ver.substring(0, 6).replaceFirst("^0+", "");
                        // A value made only of zeros would otherwise become an empty string.
                        return release.isEmpty() ? "0" : release;
                    }
                }
            }
        }
        // Because of this fallback, the method never returns null.
        return DEFAULT_TS_RELEASE;
    }

    /**
     * Detect the transaction type number (ts_num) from the ST segment.
     * ST01 contains the transaction set name (e.g. "837", "270", "271").
     *
     * @param rawSegments list of raw segment strings
     * @param elemSep     element separator character
     * @return the transaction number string, or null if not found
     */
    private String detectTsNum(List<String> rawSegments, char elemSep) {
        for (String seg : rawSegments) {
            // Only the first ST segment is used. "ST*" yields an empty string rather than null,
            // and the caller's null check does not catch that.
            if (seg.startsWith("ST" + elemSep)) {
                String[] parts = seg.split(java.util.regex.Pattern.quote(String.valueOf(elemSep)), -1);
                if (parts.length >= 2) {
                    return parts[1].trim();
                }
            }
        }
        return null;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  UTILITY
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Split raw EDI text into individual segment strings.
     *
     * @param ediText  raw EDI content
     * @param segmSep  segment separator character
     * @return list of trimmed, non-empty segment strings
     */
    public static List<String> splitSegments(String ediText, char segmSep) {
        List<String> result = new ArrayList<>();
        if (ediText == null || ediText.isBlank()) return result;
        // Empty pieces are dropped below, so a trailing separator or two separators in a row add
        // no entries.
        String[] parts = ediText.split(java.util.regex.Pattern.quote(String.valueOf(segmSep)), -1);
        for (String p : parts) {
            // strip() removes line breaks placed between segments, so "ISA*...~\nGS*...~" yields a
            // GS entry with no leading newline.
            String trimmed = p.strip();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
