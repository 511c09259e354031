package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;

import java.util.List;

/**
 * Serializes the mapping-page tree state (entries + rules) to YAML, with the serializer of
 * {@link MappingService}.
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
    // The layout MappingService saves and importMappings reads back, so an export loses nothing.
    return MappingService.getInstance().serializeToYaml(entries, rules);
  }
}
