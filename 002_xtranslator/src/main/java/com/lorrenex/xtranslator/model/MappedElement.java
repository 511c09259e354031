/*
 * Mutable holder for one element of a mapped segment, with Lombok-generated accessors, which nests
 * its subelements in a list.
 */
package com.lorrenex.xtranslator.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Represents an element within a mapped segment.
 */
@Data
public class MappedElement {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    private boolean selected;
    private boolean mandatory;
    private String function;
    private String functionParameters;
    /**
     * Starts as an empty list, so callers can add subelements without a null check.
     */
    private List<MappedSubelement> subelements = new ArrayList<>();
}
