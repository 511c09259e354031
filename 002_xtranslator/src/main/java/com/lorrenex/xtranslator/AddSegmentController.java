/*
 * Serves as the controller of a dialog for choosing one segment. setSegments fills a master list
 * and a separate displayed copy, so it needs the FXML fields to be injected first. initialize
 * wires the row text, a filter that rebuilds the displayed list from the master list on each edit,
 * and double-click to add. onAdd or onCancel store the outcome in result and close the window, and
 * the caller then reads result.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.Segment;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Modal dialog that lets the User pick a source segment to add to a mapping.
 * Shows all segments from the source file in a filterable list; filtering matches
 * both segmId and name.
 */
@Slf4j
public class AddSegmentController {

    @FXML private TextField filterField;
    @FXML private ListView<Segment> segmentList;

    /**
     * Master list that filtering reads from; the list view always gets its own list, so filtering
     * never shrinks this one.
     */
    private final ObservableList<Segment> allSegments = FXCollections.observableArrayList();

    /** Set by onAdd before the stage closes; null means Cancel was pressed. */
    @Getter
    private Segment result = null;

    /**
     * Injects the full segment list to display.
     *
     * @param segments source segments to list
     */
    public void setSegments(List<Segment> segments) {
        allSegments.setAll(segments);
        segmentList.setItems(FXCollections.observableArrayList(segments));
    }

    @FXML
    public void initialize() {
        // A row shows the id and the name, with a null name printed as empty; for example id "E1"
        // with no name shows "E1  —  ".
        segmentList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Segment item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    String name = item.getName() != null ? item.getName() : "";
                    setText(item.getSegmId() + "  —  " + name);
                }
            }
        });

        // Every text change reruns the filter against the full master list, not against the
        // current visible subset.
        filterField.textProperty().addListener((obs, oldVal, newVal) -> applyFilter(newVal));

        // Double-click on a list row triggers Add
        segmentList.setOnMouseClicked(e -> {
            // Both a double click and a selection are needed, so a double click that selects
            // nothing is ignored.
            if (e.getClickCount() == 2 && segmentList.getSelectionModel().getSelectedItem() != null) {
                onAdd();
            }
        });
    }

    // -------------------------------------------------------------------------
    // Filter
    // -------------------------------------------------------------------------

    private void applyFilter(String text) {
        // Trimming and lower-casing make " ab " match an id "AB12"; a blank query shows the whole
        // master list again.
        String q = text == null ? "" : text.trim().toLowerCase();
        if (q.isEmpty()) {
            segmentList.setItems(FXCollections.observableArrayList(allSegments));
            return;
        }
        ObservableList<Segment> filtered = FXCollections.observableArrayList();
        for (Segment s : allSegments) {
            // A null id or name becomes empty and cannot match, because an empty query has already
            // returned above.
            String id = s.getSegmId() != null ? s.getSegmId().toLowerCase() : "";
            String name = s.getName() != null ? s.getName().toLowerCase() : "";
            if (id.contains(q) || name.contains(q)) {
                filtered.add(s);
            }
        }
        segmentList.setItems(filtered);
    }

    // -------------------------------------------------------------------------
    // Actions
    // -------------------------------------------------------------------------

    @FXML
    private void onAdd() {
        Segment selected = segmentList.getSelectionModel().getSelectedItem();
        if (selected == null) {
            // With nothing selected, the list gets a red border as a cue, and the dialog stays
            // open with result unchanged.
            segmentList.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
            return;
        }
        // Set before closing, so the value is in place when the caller resumes after the window
        // closes.
        result = selected;
        closeStage();
    }

    @FXML
    private void onCancel() {
        // Clears any earlier result, so Cancel always reports null.
        result = null;
        closeStage();
    }

    private void closeStage() {
        // The window is reached through the list's scene, so this works only once the view is in a
        // shown scene.
        Stage stage = (Stage) segmentList.getScene().getWindow();
        stage.close();
    }
}
