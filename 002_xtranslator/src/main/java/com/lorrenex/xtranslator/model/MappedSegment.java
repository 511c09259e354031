/*
 * Mutable holder for a mapped segment, with Lombok-generated accessors, holding its elements in a
 * list plus repeat and loop settings.
 */
package com.lorrenex.xtranslator.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Represents a segment in a mapped document.
 */
@Data
public class MappedSegment {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    /**
     * Defaults to 1 rather than 0 for a new segment.
     */
    private int repeat = 1;
    private boolean selected;
    private int loopLevel;
    private boolean loopStart;
    private List<MappedElement> elements = new ArrayList<>();
}
