/*
 * Holds a check on one segment element: allowed values, regex format or presence, scoped to a
 * transaction number or '*' for any. It renders display text and round-trips through a
 * pipe-separated string.
 */
package com.lorrenex.xtranslator.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomValidationRule {

    public enum RuleType { OR, FORMAT, MANDATORY }

    private String   transactionNum;
    private String   segmentName;
    private int      elementIndex;
    private RuleType ruleType;
    /** Allowed values for OR; regex pattern for FORMAT. */
    private String   ruleValue;

    public String toDisplayString() {
        String tx = "*".equals(transactionNum) ? "Any" : transactionNum;
        return switch (ruleType) {
            case OR        -> tx + " / " + segmentName + " elem[" + elementIndex + "] in [" + ruleValue + "]";
            case FORMAT    -> tx + " / " + segmentName + " elem[" + elementIndex + "] matches /" + ruleValue + "/";
            case MANDATORY -> tx + " / " + segmentName + " elem[" + elementIndex + "] must be present";
        };
    }

    /** Short rule-type label. */
    public String getRuleTypeDisplay() {
        return switch (ruleType) {
            case OR        -> "Allowed values";
            case FORMAT    -> "RegExp";
            case MANDATORY -> "Mandatory";
        };
    }

    /**
     * A null ruleValue leaves nothing after the last pipe; for example ('*', 'N1', 3, MANDATORY,
     * null) serializes to *|N1|3|MANDATORY|.
     */
    public String serialize() {
        String rv = ruleValue != null ? ruleValue : "";
        return transactionNum + "|" + segmentName + "|" + elementIndex + "|" + ruleType.name() + "|" + rv;
    }

    public static CustomValidationRule deserialize(String s) {
        if (s == null || s.isBlank()) return null;
        // The limit of 5 keeps pipes inside ruleValue, such as a regex alternation a|b, in the
        // last part instead of splitting it further.
        String[] parts = s.split("\\|", 5);
        if (parts.length < 5) return null;
        try {
            String txNum     = parts[0].trim();
            String segmName  = parts[1].trim();
            int    elemIdx   = Integer.parseInt(parts[2].trim());
            RuleType type    = RuleType.valueOf(parts[3].trim());
            String rv        = parts[4].trim();
            return new CustomValidationRule(txNum, segmName, elemIdx, type, rv);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
