package com.lorrenex.xtranslator.model;

import lombok.Data;

/**
 * One code of a data element's code list, with its description.
 */
@Data
public class Definition {
    private String tsRelease;
    private Integer uid;
    private String elemId;
    private String code;
    private String descr;
}
