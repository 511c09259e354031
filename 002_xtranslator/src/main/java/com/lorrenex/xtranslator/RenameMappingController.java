/*
 * Runs the rename dialog: setDefaultName seeds the field, cut to 50 characters, and the listener
 * from initialize undoes any edit that would exceed that limit. onRename stores the stripped,
 * non-empty name in result; cancel leaves result null.
 */
package com.lorrenex.xtranslator;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Rename Mapping dialog.
 * Prompts for the new name of a mapping.
 */
@Slf4j
public class RenameMappingController {

  /** Maximum accepted length of the mapping name. */
  private static final int MAX_NAME_LENGTH = 50;

  @FXML private TextField mappingNameField;

  @Getter
  private String result = null;

  /**
   * A null default shows an empty field; the text is selected so typing replaces it.
   */
  public void setDefaultName(final String defaultName) {
    String name = defaultName == null ? "" : defaultName;
    if (name.length() > MAX_NAME_LENGTH) {
      name = name.substring(0, MAX_NAME_LENGTH);
    }
    mappingNameField.setText(name);
    mappingNameField.selectAll();
  }

  @FXML
  public void initialize() {
    // Restores the previous text, so a paste that would go past 50 characters is undone
    // completely.
    mappingNameField.textProperty().addListener((obs, oldVal, newVal) -> {
      if (newVal != null && newVal.length() > MAX_NAME_LENGTH) {
        mappingNameField.setText(oldVal);
      }
    });
  }

  @FXML
  private void onRename() {
    String name = mappingNameField.getText();
    if (name != null) {
      name = name.strip();
    }
    // An empty or whitespace-only name marks the field red and keeps the dialog open.
    if (name == null || name.isEmpty()) {
      mappingNameField.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
      mappingNameField.requestFocus();
      return;
    }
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
