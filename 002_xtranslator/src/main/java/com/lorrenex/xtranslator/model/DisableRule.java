package com.lorrenex.xtranslator.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DisableRule {
    private String transactionNum; // specific tx number or "*"
    private String segmentName;
    /**
     * When the index is 0 the whole segment is disabled and elementValue is not used.
     */
    private int    elementIndex;   // 0 = entire segment, 1+ = specific element
    private String elementValue;   // specific value or "*" for any
    // When elementIndex == 0, elementValue is ignored (entire segment disable)

    /** Human-readable description. */
    public String toDisplayString() {
        String tx = "*".equals(transactionNum) ? "Any" : transactionNum;
        if (elementIndex == 0) {
            return tx + " / " + segmentName + " [entire segment]";
        }
        // "*" matches any value. Any other value is shown quoted.
        String val = "*".equals(elementValue) ? "(any value)" : "= \"" + elementValue + "\"";
        return tx + " / " + segmentName + " elem[" + elementIndex + "] " + val;
    }

    /** Serialized form: transactionNum|segmentName|elementIndex|elementValue. */
    public String serialize() {
        // There is no escaping, so a '|' in any field breaks deserialize.
        return transactionNum + "|" + segmentName + "|" + elementIndex + "|" + elementValue;
    }

    /**
     * Parse a rule from its serialized form.
     * Expected format: transactionNum|segmentName|elementIndex|elementValue
     * Returns null if the input is blank or malformed.
     */
    public static DisableRule deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        // A limit of -1 keeps trailing empty fields. "*|N1|0|" gives four parts with an empty
        // value, and any parts after the fourth are ignored.
        String[] parts = s.split("\\|", -1);
        if (parts.length < 4) return null;
        try {
            return new DisableRule(
                parts[0].trim(),
                parts[1].trim(),
                Integer.parseInt(parts[2].trim()),
                parts[3].trim()
            );
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
