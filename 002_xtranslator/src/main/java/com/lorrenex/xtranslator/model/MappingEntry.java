package com.lorrenex.xtranslator.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * In-memory representation of a loaded X12 .map file.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MappingEntry {

    private String name;
    private String tsRelease;
    private String tsNum;
    private String senderId;
    private String receiverId;
    private String mapId;

    /**
     * Lists start empty rather than null, so a freshly constructed entry can be appended to
     * directly.
     */
    private List<MappedSegment> segments = new ArrayList<>();
    private List<MappedOutputItem> outputItems = new ArrayList<>();
    private List<CsvLine> csvLines = new ArrayList<>();

    /** Path of the source .map file, empty by default */
    private String sourceFile = "";
    /** false = edit mode, true = view mode */
    private boolean viewMode = true;

    // Separators used when this map was created/loaded
    private String segmentSep = "~";
    /**
     * Unlike segmentSep, these two are single chars, so only the segment separator can hold more
     * than one character.
     */
    private char elementSep = '*';
    private char subelementSep = ':';
}
