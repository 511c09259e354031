/*
 * Mutable data holder for one segment row; Lombok @Data generates its getters, setters, equals,
 * hashCode and toString, and the Integer fields may hold null.
 */
package com.lorrenex.xtranslator.model;

import lombok.Data;

@Data
public class Segment {
    private String tsRelease;
    private String tsNum;
    private String segmId;
    private Integer pos;
    private String name;
    private String req;
    private String maxLoop;
    private Integer loopId;
    private Integer level;
    private String loopRpt;
    private Integer loopStart;
    private String notes;
}
