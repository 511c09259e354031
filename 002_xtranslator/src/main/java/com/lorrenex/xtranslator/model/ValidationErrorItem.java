/*
 * Holds one validation error as a set of JavaFX observable properties so it can be shown as a row
 * in a UI table. The constructor wraps each plain value in its own property object once. Each
 * field then has two accessors: a plain getter that reads the current value, and a property getter
 * that hands out the live property itself. These name/nameProperty pairs follow the JavaFX bean
 * convention, which lets a table column find a value by property name and bind to it. Nothing here
 * checks or converts the values; they are stored as passed.
 */
package com.lorrenex.xtranslator.model;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * The fields are final, but the properties they point to are mutable, so the item's values can
 * still change after construction.
 */
public class ValidationErrorItem {

    /**
     * The sequence and segment index are held as int properties, so they can never be null; all
     * the other fields are string properties and may hold null.
     */
    private final SimpleIntegerProperty  seq;
    private final SimpleStringProperty  segmId;
    private final SimpleStringProperty errCode;
    private final SimpleStringProperty errCodeDesc;
    private final SimpleStringProperty  message;
    private final SimpleStringProperty  path;
    private final SimpleIntegerProperty segmIndex;
    private final SimpleStringProperty  value;
    private final SimpleStringProperty  segmText;
    /**
     * The three control fields are kept as separate columns and are not parsed or checked here.
     */
    private final SimpleStringProperty  isaControl;
    private final SimpleStringProperty  gsControl;
    private final SimpleStringProperty  stControl;

    /**
     * Parameters map one-to-one onto the fields in declaration order. Most are Strings, so passing
     * two of them in swapped order still compiles and only shows up as values in the wrong
     * columns.
     */
    public ValidationErrorItem(int seq, String segmId, String errCode, String errCodeDesc, String message,
                               String path, int segmIndex, String value, String segmText,
                               String isaControl, String gsControl, String stControl) {
        this.seq         = new SimpleIntegerProperty(seq);
        this.segmId      = new SimpleStringProperty(segmId);
        this.errCode     = new SimpleStringProperty(errCode);
        this.errCodeDesc = new SimpleStringProperty(errCodeDesc);
        this.message     = new SimpleStringProperty(message);
        this.path        = new SimpleStringProperty(path);
        this.segmIndex   = new SimpleIntegerProperty(segmIndex);
        this.value       = new SimpleStringProperty(value);
        this.segmText    = new SimpleStringProperty(segmText);
        this.isaControl  = new SimpleStringProperty(isaControl);
        this.gsControl   = new SimpleStringProperty(gsControl);
        this.stControl   = new SimpleStringProperty(stControl);
    }

    /**
     * Plain getters unwrap the current value, so code that only reads the item does not touch the
     * property objects.
     */
    public int    getSeq()         { return seq.get(); }
    /**
     * Returns the same property object each time rather than a copy, so any listener or bound cell
     * sees later set calls on it.
     */
    public SimpleIntegerProperty    seqProperty()    { return seq; }
    public String getSegmId()      { return segmId.get(); }
    public SimpleStringProperty     segmIdProperty() { return segmId; }
    public String getErrCode()     { return errCode.get(); }
    public SimpleStringProperty     errCodeProperty() { return errCode; }
    public String getErrCodeDesc() { return errCodeDesc.get(); }
    public SimpleStringProperty     errCodeDescProperty() { return errCodeDesc; }
    public String getMessage()     { return message.get(); }
    public SimpleStringProperty     messageProperty() { return message; }
    public String getPath()        { return path.get(); }
    public SimpleStringProperty     pathProperty()   { return path; }
    public int    getSegmIndex()   { return segmIndex.get(); }
    public SimpleIntegerProperty    segmIndexProperty() { return segmIndex; }
    public String getValue()       { return value.get(); }
    public SimpleStringProperty     valueProperty()  { return value; }
    public String getSegmText()    { return segmText.get(); }
    public SimpleStringProperty     segmTextProperty() { return segmText; }
    public String getIsaControl()  { return isaControl.get(); }
    public SimpleStringProperty     isaControlProperty() { return isaControl; }
    public String getGsControl()   { return gsControl.get(); }
    public SimpleStringProperty     gsControlProperty() { return gsControl; }
    public String getStControl()   { return stControl.get(); }
    /**
     * The last pair follows the same pattern, so a new column needs both a getter and a matching
     * property accessor.
     */
    public SimpleStringProperty     stControlProperty() { return stControl; }
}
