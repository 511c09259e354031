/*
 * Serializable description of one output row, either an element or a subelement as rowType says,
 * with Lombok-generated accessors and equality.
 */
package com.lorrenex.xtranslator.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class MappedOutputItem implements Serializable {

    private String id;

    private String displayName;

    private String segmentId;

    private String qualifier;

    private int elementIndex;

    private String elementId;

    private String parentElementId; 

    private int parentElementIndex = -1; // -1 == no parent element

    private String name;

    private String csvFieldName; 

    private RowType rowType;

    /**
     * Defaults to the string "None" rather than null, so an unset function still has a value.
     */
    private String function = "None";


    /**
     * Tells rows for elements apart from rows for their subelements.
     */
    public enum RowType{
        ELEMENT,
        SUBELEMENT
    }
}
