package com.lorrenex.xtranslator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One kind of CSV row: its name is written in column 0, followed by its fields. A blank
 * {@code segmentId} marks the default (header) line; otherwise each occurrence of that segment or
 * loop starts a row of this line.
 */
@Data
@NoArgsConstructor
public class CsvLine implements Serializable {
    private String id;
    private String segmentId;
    private String name;
    private List<CsvField> fields = new ArrayList<>();

    public CsvLine(String segmentId, String name) {
        this.segmentId = segmentId;
        this.name = name;
    }
}
