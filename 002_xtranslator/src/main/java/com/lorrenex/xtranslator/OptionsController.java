/*
 * Backs the options dialog, which edits one OptionsConfig: setUserSettings creates that config and
 * fills every control from it, the browse and reset handlers change fields in place, and onSave
 * copies the controls back and closes the window. setUserSettings must run before any handler,
 * because every handler reads optionsConfig. On save, the directory, checkbox and terminator
 * setters are called before any number is checked. If the repeat warning limit or a sequence
 * number is invalid, a warning alert is shown and the dialog stays open.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.config.UserSettings;

import java.io.File;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OptionsController {

  /**
   * The entries are escape text, so "\\n" is a backslash followed by n rather than a newline
   * character; the row and field combo boxes both offer this same list.
   */
  private static final List<String> CSV_TERMINATORS = List.of("\\n", "\\r", "\\t", "\\r\\n", ",");

  @FXML private TextField inputDirField;
  @FXML private TextField outputDirField;
  @FXML private CheckBox appendTimestampCheck;
  @FXML private CheckBox deleteInputFilesCheck;
  @FXML private TextField interchangeSeqField;
  @FXML private TextField transactionGroupSeqField;
  @FXML private TextField transactionSetSeqField;
  @FXML private ComboBox<String> csvRowTerminator;
  @FXML private ComboBox<String> csvFieldTerminator;
  @FXML private TextField repeatWarningLimitField;

  private UserSettings userSettings;
  private OptionsConfig optionsConfig;

  /**
   * Builds a new OptionsConfig here rather than receiving one, and loads every control from it,
   * including both terminator lists.
   */
  public void setUserSettings(final UserSettings userSettings) {
    this.userSettings = userSettings;
    this.optionsConfig = new OptionsConfig();
    inputDirField.setText(optionsConfig.getInputDirectory());
    outputDirField.setText(optionsConfig.getOutputDirectory());
    appendTimestampCheck.setSelected(optionsConfig.isAppendOutputTimestamp());
    deleteInputFilesCheck.setSelected(optionsConfig.isDeleteInputFilesOnDone());
    interchangeSeqField.setText(String.valueOf(optionsConfig.getInterchangeSequence()));
    transactionGroupSeqField.setText(String.valueOf(optionsConfig.getTransactionGroupSequence()));
    transactionSetSeqField.setText(String.valueOf(optionsConfig.getTransactionSetSequence()));
    csvRowTerminator.getItems().setAll(CSV_TERMINATORS);
    csvRowTerminator.setValue(optionsConfig.getCsvRowTerminator());
    csvFieldTerminator.getItems().setAll(CSV_TERMINATORS);
    csvFieldTerminator.setValue(optionsConfig.getCsvFieldTerminator());
    repeatWarningLimitField.setText(String.valueOf(optionsConfig.getCsvRepeatWarningLimit()));
  }

  @FXML
  private void onSave() {
    // Trimmed blank paths are stored as null, so "   " leaves the directory unset instead of
    // saving an empty path.
    String inputDir = inputDirField.getText().trim();
    String outputDir = outputDirField.getText().trim();
    optionsConfig.setInputDirectory(inputDir.isEmpty() ? null : inputDir);
    optionsConfig.setOutputDirectory(outputDir.isEmpty() ? null : outputDir);
    optionsConfig.setAppendOutputTimestamp(appendTimestampCheck.isSelected());
    optionsConfig.setDeleteInputFilesOnDone(deleteInputFilesCheck.isSelected());
    // A combo box with no value is saved as an empty string rather than null.
    optionsConfig.setCsvRowTerminator(csvRowTerminator.getValue() == null ? "" : csvRowTerminator.getValue().trim());
    optionsConfig.setCsvFieldTerminator(csvFieldTerminator.getValue() == null ? "" : csvFieldTerminator.getValue().trim());
    // The limit is checked before the sequences, so a bad limit shows only its own alert and the
    // sequence fields are not parsed.
    Integer warningLimit = parseRepeatWarningLimit();
    if (warningLimit == null) {
      return;
    }
    optionsConfig.setCsvRepeatWarningLimit(warningLimit);
    // The dialog closes only when all three sequences parse; otherwise it stays open for
    // correction.
    if (saveSequences()) {
      log.info("Options saved — Input: {}, Output: {}, DeleteInputFiles: {}, CSV row terminator: {}, CSV field terminator: {}, Sequences: ISA={}, GS={}, ST={}",
          inputDir, outputDir, deleteInputFilesCheck.isSelected(),
          csvRowTerminator.getValue(), csvFieldTerminator.getValue(),
          interchangeSeqField.getText(), transactionGroupSeqField.getText(), transactionSetSeqField.getText());
      closeDialog();
    }
  }

  @FXML
  private void onCancel() {
    closeDialog();
  }

  @FXML
  private void onBrowseInput() {
    File chosen = showDirectoryChooser(inputDirField.getScene().getWindow(), "Select Input Directory");
    if (chosen != null) {
      inputDirField.setText(chosen.getAbsolutePath());
    }
  }

  @FXML
  private void onBrowseOutput() {
    File chosen = showDirectoryChooser(outputDirField.getScene().getWindow(), "Select Output Directory");
    if (chosen != null) {
      outputDirField.setText(chosen.getAbsolutePath());
    }
  }

  /**
   * Only the three sequence fields are refilled from the reset config; edits in the other fields
   * are kept.
   */
  @FXML
  private void onResetSequences() {
    optionsConfig.resetSequences();
    fillSequenceFields();
  }

  /**
   * All three fields are parsed before any setter runs, so one bad value leaves every sequence
   * unchanged. Because each parse runs, up to three alerts can appear one after another.
   */
  private boolean saveSequences() {
    Integer interchange = parseSequence(interchangeSeqField, "Interchange");
    Integer transactionGroup = parseSequence(transactionGroupSeqField, "Transaction Group");
    Integer transactionSet = parseSequence(transactionSetSeqField, "Transaction Set");
    if (interchange == null || transactionGroup == null || transactionSet == null) {
      return false;
    }
    optionsConfig.setInterchangeSequence(interchange);
    optionsConfig.setTransactionGroupSequence(transactionGroup);
    optionsConfig.setTransactionSetSequence(transactionSet);
    return true;
  }

  /**
   * For example " 42 " trims to 42 and passes, "0" fails the range check, and "1.5" or an empty
   * field fails parsing; each failure shows an alert and returns null.
   */
  private Integer parseSequence(final TextField field, final String name) {
    String text = field.getText() == null ? "" : field.getText().trim();
    int value;
    try {
      value = Integer.parseInt(text);
    } catch (NumberFormatException e) {
      showSequenceAlert(name, "Sequence number must be a whole number.");
      return null;
    }
    if (value < 1 || value > OptionsConfig.SEQUENCE_MAX) {
      showSequenceAlert(name, "Sequence number must be between 1 and 1,000,000.");
      return null;
    }
    return value;
  }

  /**
   * Zero is accepted here, unlike the sequences. For example "0" returns 0, while "-1" or "abc"
   * shows an alert and returns null.
   */
  private Integer parseRepeatWarningLimit() {
    String text = repeatWarningLimitField.getText() == null ? "" : repeatWarningLimitField.getText().trim();
    int value;
    try {
      value = Integer.parseInt(text);
    } catch (NumberFormatException e) {
      showSequenceAlert("Repeat Warning Limit", "Limit must be a whole number (0 disables history entries).");
      return null;
    }
    if (value < 0 || value > 1_000_000) {
      showSequenceAlert("Repeat Warning Limit", "Limit must be between 0 and 1,000,000.");
      return null;
    }
    return value;
  }

  /**
   * Also used for the warning limit, so that alert is titled as a sequence number error, with the
   * header "Invalid Repeat Warning Limit sequence number".
   */
  private void showSequenceAlert(final String name, final String message) {
    Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
    alert.setTitle("Invalid Sequence Number");
    alert.setHeaderText("Invalid " + name + " sequence number");
    alert.showAndWait();
  }

  private void fillSequenceFields() {
    interchangeSeqField.setText(String.valueOf(optionsConfig.getInterchangeSequence()));
    transactionGroupSeqField.setText(String.valueOf(optionsConfig.getTransactionGroupSequence()));
    transactionSetSeqField.setText(String.valueOf(optionsConfig.getTransactionSetSequence()));
  }

  /**
   * Returns null when the user cancels the chooser; both browse handlers then leave their field
   * unchanged.
   */
  private static File showDirectoryChooser(final Window window, final String title) {
    DirectoryChooser chooser = new DirectoryChooser();
    chooser.setTitle(title);
    return chooser.showDialog(window);
  }

  private void closeDialog() {
    Stage stage = (Stage) inputDirField.getScene().getWindow();
    stage.close();
  }
}
