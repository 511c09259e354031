/*
 * Immutable Lombok value holding one translation run's files, mapping name, row count and
 * warnings.
 */
package com.lorrenex.xtranslator.model;

import lombok.Value;

@Value
public class TranslationHistoryItem {
    String inputFile;
    String outputFile;
    String mappingName;
    int totalRows;
    String warnings;
}
