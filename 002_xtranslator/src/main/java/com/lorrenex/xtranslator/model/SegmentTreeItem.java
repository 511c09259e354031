/*
 * Holds one row of a segment, element or subelement tree, exposing id, name, qualifier, req,
 * repeat and selection as JavaFX properties that a view can bind to or observe. Plain fields carry
 * the loop level, the loop-start and mandatory flags, and a function name with its parameters.
 * Static helpers recognize envelope segment ids and turn an id or a stored level into a tree
 * depth. The repeat count is kept as text, but getRepeat and setRepeat always clamp it to
 * MIN_REPEAT..MAX_REPEAT.
 */
package com.lorrenex.xtranslator.model;

import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SegmentTreeItem {

    public enum RowType { SEGMENT, ELEMENT, SUBELEMENT }

    /**
     * Set.of builds an immutable set, and contains matches the ids case-sensitively.
     */
    private static final Set<String> ENVELOPE_SEGMENT_IDS =
        Set.of("ISA", "GS", "ST", "SE", "GE", "IEA");

    /** Transaction segments start at this level; ISA/IEA, GS/GE and ST/SE are envelope levels 0–2. */
    public static final int TRANSACTION_BASE_LEVEL = 2;

    /** Minimum loop repeat count (cannot be 0 or negative). */
    public static final int MIN_REPEAT = 1;

    /** Maximum loop repeat count. */
    public static final int MAX_REPEAT = 100;

    /**
     * Clamps the count into [MIN_REPEAT, MAX_REPEAT]: for example, 0 or -5 gives 1, 250 gives 100,
     * and 7 stays 7.
     */
    public static int clampRepeat(final int repeat) {
        if (repeat < MIN_REPEAT) {
            return MIN_REPEAT;
        }
        return Math.min(repeat, MAX_REPEAT);
    }

    public static boolean isEnvelopeSegment(final String segmId) {
        // The null check comes first because contains on a Set.of set throws NullPointerException
        // when given null.
        return segmId != null && ENVELOPE_SEGMENT_IDS.contains(segmId);
    }

    /** X12 tree depth: ISA/IEA=0, GS/GE=1, ST/SE=2, otherwise database level + 2. */
    public static int computeLoopLevel(final String segmId, final Integer dbLevel) {
        // Envelope ids ignore dbLevel, so ("SE", 5) gives 2. Any other id adds the base level:
        // ("N1", 1) gives 3, and ("N1", null) gives 2 because a null level counts as 0.
        if (segmId != null) {
            switch (segmId) {
                case "ISA", "IEA" -> { return 0; }
                case "GS", "GE" -> { return 1; }
                case "ST", "SE" -> { return 2; }
                default -> { }
            }
        }
        int db = dbLevel != null ? dbLevel : 0;
        return db + TRANSACTION_BASE_LEVEL;
    }

    private final RowType rowType;
    private int loopLevel = 0;
    private boolean loopStart = false;
    private boolean mandatory = false;
    /**
     * "None" is both the default and what setFunction stores for null, so getFunction never
     * returns null.
     */
    private String function = "None";
    private String functionParameters = "";

    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty qualifier = new SimpleStringProperty();
    private final StringProperty req = new SimpleStringProperty();
    /**
     * Starts as "1", but a bound view can write any text here, and getRepeat has to tolerate that.
     */
    private final StringProperty repeat = new SimpleStringProperty(String.valueOf(MIN_REPEAT));
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    public SegmentTreeItem(final RowType rowType, final String id, final String name, final String qualifier, final String req) {
        this.rowType = rowType;
        this.id.set(id);
        this.name.set(name);
        this.qualifier.set(qualifier);
        this.req.set(req);
    }

    public RowType getRowType() {
        return rowType;
    }

    public int getLoopLevel() {
        return loopLevel;
    }

    public void setLoopLevel(final int loopLevel) {
        this.loopLevel = loopLevel;
    }

    public boolean isLoopStart() {
        return loopStart;
    }

    public void setLoopStart(final boolean loopStart) {
        this.loopStart = loopStart;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(final boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(final String function) {
        this.function = function != null ? function : "None";
    }

    public String getFunctionParameters() {
        return functionParameters;
    }

    public void setFunctionParameters(final String functionParameters) {
        this.functionParameters = functionParameters != null ? functionParameters : "";
    }

    public StringProperty idProperty() { return id; }
    public StringProperty nameProperty() { return name; }
    public StringProperty qualifierProperty() { return qualifier; }
    public StringProperty reqProperty() { return req; }
    public StringProperty repeatProperty() { return repeat; }
    public int getRepeat() {
        try {
            // Surrounding spaces are trimmed, so " 12 " reads as 12. Null text
            // (NullPointerException) and non-numeric text (NumberFormatException) both fall into
            // the catch and give MIN_REPEAT.
            return clampRepeat(Integer.parseInt(repeat.get().trim()));
        } catch (final RuntimeException ex) {
            return MIN_REPEAT;
        }
    }

    public void setRepeat(final int value) {
        // The stored value is already clamped, so setRepeat(0) writes "1".
        repeat.set(String.valueOf(clampRepeat(value)));
    }
    public BooleanProperty selectedProperty() { return selected; }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(final boolean value) {
        selected.set(value);
    }

    public String getId() { return id.get(); }
    public String getName() { return name.get(); }
    public String getQualifier() { return qualifier.get(); }
    public String getReq() { return req.get(); }
    /**
     * Null becomes an empty string here, while the constructor stores req exactly as given.
     */
    public void setReq(final String req) { this.req.set(req != null ? req : ""); }
}
