package com.lorrenex.xtranslator.model;

import lombok.Data;

/**
 * Represents a sub-element (component) within a mapped composite element.
 */
@Data
public class MappedSubelement {
    private String id;
    private String name;
    private String qualifier;
    private String req;
    private boolean selected;
    private boolean mandatory;
    private String function;
    private String functionParameters;
}
