package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.MappedElement;
import com.lorrenex.xtranslator.model.MappedOutputItem;
import com.lorrenex.xtranslator.model.MappedSegment;
import com.lorrenex.xtranslator.model.MappedSubelement;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;
import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snakeyaml.engine.v2.api.Dump;
import org.snakeyaml.engine.v2.api.DumpSettings;
import org.snakeyaml.engine.v2.common.FlowStyle;

/**
 * Serializes the mapping-page tree state (entries + rules) to YAML using the SnakeYAML Engine.
 */
final class MappingYamlExporter {

  /**
   * Only static methods are used, so no instances are created.
   */
  private MappingYamlExporter() {}

  /**
   * The root map keeps "mappings" before "rules", and each list keeps the order of its input list.
   * Empty lists are written as empty sequences. A null list throws NullPointerException in the
   * for-each loop.
   */
  static String serializeToYaml(List<MappingEntry> entries, List<MappingRule> rules) {
    // Convert DTOs to plain maps before dumping.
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

    // BLOCK style writes nested maps and lists as indented lines rather than inline braces and
    // brackets.
    DumpSettings settings = DumpSettings.builder()
        .setDefaultFlowStyle(FlowStyle.BLOCK)
        .setIndent(2)
        .build();

    Dump dump = new Dump(settings);
    return dump.dumpToString(root);
  }

  // ── MappingEntry ────────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappingEntry entry) {
    Map<String, Object> m = new LinkedHashMap<>();
    // Unlike the other string fields, name gets no "" default, so a null name is dumped as a YAML
    // null.
    m.put("name", entry.getName());
    // Null optional strings are written as "", so these keys are always present in the output.
    m.put("tsRelease", entry.getTsRelease() != null ? entry.getTsRelease() : "");
    m.put("tsNum", entry.getTsNum() != null ? entry.getTsNum() : "");
    m.put("senderId", entry.getSenderId() != null ? entry.getSenderId() : "");
    m.put("receiverId", entry.getReceiverId() != null ? entry.getReceiverId() : "");
    m.put("sourceFile", entry.getSourceFile() != null ? entry.getSourceFile() : "");
    m.put("viewMode", entry.isViewMode());

    List<Map<String, Object>> outList = new ArrayList<>();
    for (MappedOutputItem oi : entry.getOutputItems()) {
      outList.add(toMap(oi));
    }
    m.put("outputItems", outList);

    List<Map<String, Object>> segList = new ArrayList<>();
    for (MappedSegment seg : entry.getSegments()) {
      segList.add(toMap(seg));
    }
    m.put("segments", segList);
    return m;
  }

  // ── MappedSegment ───────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappedSegment seg) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", seg.getId() != null ? seg.getId() : "");
    m.put("name", seg.getName() != null ? seg.getName() : "");
    m.put("qualifier", seg.getQualifier() != null ? seg.getQualifier() : "");
    m.put("req", seg.getReq() != null ? seg.getReq() : "");
    // The repeat value is written as returned by SegmentTreeItem.clampRepeat, not as stored on the
    // segment.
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

  // ── MappedElement ───────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappedElement elem) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", elem.getId() != null ? elem.getId() : "");
    m.put("name", elem.getName() != null ? elem.getName() : "");
    m.put("qualifier", elem.getQualifier() != null ? elem.getQualifier() : "");
    m.put("req", elem.getReq() != null ? elem.getReq() : "");
    m.put("selected", elem.isSelected());

    List<Map<String, Object>> subList = new ArrayList<>();
    for (MappedSubelement sub : elem.getSubelements()) {
      subList.add(toMap(sub));
    }
    m.put("subelements", subList);
    return m;
  }

  // ── MappedSubelement ────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappedSubelement sub) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", sub.getId() != null ? sub.getId() : "");
    m.put("name", sub.getName() != null ? sub.getName() : "");
    m.put("qualifier", sub.getQualifier() != null ? sub.getQualifier() : "");
    m.put("req", sub.getReq() != null ? sub.getReq() : "");
    m.put("selected", sub.isSelected());
    return m;
  }

  // ── MappedOutputItem ─────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappedOutputItem mitem) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("id", mitem.getId() != null ? mitem.getId() : "");
    m.put("displayName", mitem.getDisplayName() != null ? mitem.getDisplayName() : "");
    m.put("segmentId", mitem.getSegmentId() != null ? mitem.getSegmentId() : "");
    m.put("qualifier", mitem.getQualifier() != null ? mitem.getQualifier() : "");
    m.put("elementIndex", mitem.getElementIndex());
    // The keys elementId, parentElementId/parentElementIndex and csvFieldName are left out when
    // null. A reader must treat them as optional.
    if (mitem.getElementId() != null) {
      m.put("elementId", mitem.getElementId());
    }
    if (mitem.getParentElementId() != null) {
      m.put("parentElementId", mitem.getParentElementId());
      // parentElementIndex is written only together with parentElementId.
      m.put("parentElementIndex", mitem.getParentElementIndex());
    }
    m.put("name", mitem.getName() != null ? mitem.getName() : "");
    // rowType is written as the enum constant name. A null rowType is written as "ELEMENT".
    m.put("rowType", mitem.getRowType() != null ? mitem.getRowType().name() : "ELEMENT");
    if (mitem.getCsvFieldName() != null) {
      m.put("csvFieldName", mitem.getCsvFieldName());
    }
    return m;
  }

  // ── MappingRule ─────────────────────────────────────────────────────────────

  private static Map<String, Object> toMap(MappingRule rule) {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("mappingName", rule.getMappingName() != null ? rule.getMappingName() : "");
    m.put("mapId", rule.getMapId() != null ? rule.getMapId() : "");
    // Null match criteria default to "*" here, while mappingName and mapId default to "".
    m.put("releaseNumber", rule.getReleaseNumber() != null ? rule.getReleaseNumber() : "*");
    m.put("transactionNumber", rule.getTransactionNumber() != null ? rule.getTransactionNumber() : "*");
    m.put("senderId", rule.getSenderId() != null ? rule.getSenderId() : "*");
    m.put("fileNamePattern", rule.getFileNamePattern() != null ? rule.getFileNamePattern() : "*");
    return m;
  }
}
