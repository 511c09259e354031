package com.lorrenex.xtranslator.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CsvField implements Serializable {
    private String segmentId;
    private int    elementIndex;
    private String elementId;        // EDI element ID; may be null
    private String parentElementId;  // composite parent element ID; may be null
    /**
     * None of the constructors set this field, so it stays -1 unless setParentElementIndex is
     * called.
     */
    private int    parentElementIndex = -1; // -1 when not set
    private String name;
    private int    occurrence;
    private String csvFieldName;
    private boolean selected;
    /**
     * Defaults to "None". The full constructor also turns a null function into "None".
     */
    private String  function = "None";

    /**
     * Returns the human-readable EDI ID for this field.
     * Format: {@code SEG-ELEM}, where ELEM is the element ID or else the element index,
     * with an {@code " #N"} suffix when {@code occurrence > 0}.
     */
    public String getEdiId() {
        // Without a segment there is no ID at all, not even an element part.
        if (segmentId == null || segmentId.isBlank()) return "";
        // Falls back to the numeric index when the element ID is null or blank.
        String elemPart = (elementId != null && !elementId.isBlank()) ? elementId : String.valueOf(elementIndex);
        String base = segmentId + "-" + elemPart;
        // The suffix is one-based. Occurrence 1 on segment SEG, index 5 gives "SEG-5 #2", and
        // occurrence 0 adds nothing.
        return occurrence > 0 ? base + " #" + (occurrence + 1) : base;
    }

    public CsvField(String segmentId, int elementIndex, String name,
                    String csvFieldName, boolean selected, String function) {
        this(segmentId, elementIndex, null, name, csvFieldName, selected, function);
    }

    public CsvField(String segmentId, int elementIndex, String elementId, String name,
                    String csvFieldName, boolean selected, String function) {
        this(segmentId, elementIndex, elementId, null, name, csvFieldName, selected, function);
    }

    public CsvField(String segmentId, int elementIndex, String elementId, String parentElementId,
                    String name, String csvFieldName, boolean selected, String function) {
        this.segmentId        = segmentId;
        this.elementIndex     = elementIndex;
        this.elementId        = elementId;
        this.parentElementId  = parentElementId;
        this.name             = name;
        this.csvFieldName     = csvFieldName;
        this.selected         = selected;
        this.function         = function != null ? function : "None";
    }

    /** Convenience factory for building a selected CSV field from a mapped output item. */
    public static CsvField fromMappedOutputItem(MappedOutputItem item) {
        // A blank or null CSV name on the item falls back to the item's name.
        String csvField = item.getCsvFieldName() != null && !item.getCsvFieldName().isBlank()
                ? item.getCsvFieldName()
                : item.getName();
        CsvField field = new CsvField(
                item.getSegmentId(),
                item.getElementIndex(),
                item.getElementId(),
                item.getName(),
                csvField,
                true,
                item.getFunction());
        // The parent fields are not constructor arguments, so they are set afterwards. The
        // occurrence is not copied, so it stays 0.
        field.setParentElementId(item.getParentElementId());
        field.setParentElementIndex(item.getParentElementIndex());
        return field;
    }
}
