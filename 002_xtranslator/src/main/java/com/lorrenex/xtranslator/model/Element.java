/*
 * Plain data holder for one element of a segment definition; Lombok's @Data generates its
 * accessors, equals, hashCode and toString.
 */
package com.lorrenex.xtranslator.model;

import lombok.Data;

/**
 * Represents an element within a segment definition.
 */
@Data
public class Element {
    private String tsRelease;
    private String parentId;
    private String elemId;
    /**
     * Boxed types let this flag and the sizes stay null when unset, unlike false or zero.
     */
    private Boolean subelements;
    private Integer pos;
    private String name;
    private String req;
    private String typ;
    private Integer minSize;
    private Integer maxSize;
    private String notes;
}
