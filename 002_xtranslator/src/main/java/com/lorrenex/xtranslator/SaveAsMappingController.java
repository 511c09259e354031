package com.lorrenex.xtranslator;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Save As Mapping dialog.
 * Prompts for a new mapping name.
 * After the controller is created, call {@link #setDefaultName(String)} to
 * seed the text field before showing the dialog.
 */
@Slf4j
public class SaveAsMappingController {

  /** Maximum accepted length of the mapping name. */
  private static final int MAX_NAME_LENGTH = 50;

  @FXML private TextField mappingNameField;

  /** Returns the name the user entered, or {@code null} if cancelled. */
  @Getter
  private String result = null;

  /** Call before showing the dialog to seed the field with a default name. */
  public void setDefaultName(final String defaultName) {
    String name = defaultName == null ? "" : defaultName;
    // For example, a 60-character default keeps characters 0 to 49.
    if (name.length() > MAX_NAME_LENGTH) {
      name = name.substring(0, MAX_NAME_LENGTH);
    }
    mappingNameField.setText(name);
    mappingNameField.selectAll();
  }

  @FXML
  public void initialize() {
    mappingNameField.textProperty().addListener((obs, oldVal, newVal) -> {
      // Reverting to oldVal keeps the field at or under MAX_NAME_LENGTH even for pasted text. The
      // second change event passes this check and stops.
      if (newVal != null && newVal.length() > MAX_NAME_LENGTH) {
        mappingNameField.setText(oldVal);
      }
    });
  }

  @FXML
  private void onSave() {
    String name = mappingNameField.getText();
    if (name != null) {
      // The name is stripped before the empty check, so "  " is rejected and " A " is saved as
      // "A".
      name = name.strip();
    }
    if (name == null || name.isEmpty()) {
      mappingNameField.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
      mappingNameField.requestFocus();
      return;
    }
    // result is set only here, after validation, so a non-null result is never blank.
    result = name;
    closeStage();
  }

  @FXML
  private void onCancel() {
    result = null;
    closeStage();
  }

  private void closeStage() {
    Stage stage = (Stage) mappingNameField.getScene().getWindow();
    stage.close();
  }
}
