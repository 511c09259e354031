package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.db.EdiStructureLoader;
import com.lorrenex.xtranslator.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the New Mapping dialog.
 *
 * <p>The user selects a {@code ts_release} (EDI version) and a {@code ts_num}
 * (transaction-set number) from the database.  Selecting a release refreshes
 * the transaction combo-box list; typing into the combo-box filters the list
 * as a search box.
 */
@Slf4j
public class NewMappingController {

  @FXML private VBox databaseBox;
  @FXML private ComboBox<String> releaseCombo;
  @FXML private ComboBox<Transaction> transactionCombo;

  /**
   * Both stay null unless onOk passes validation, so null after the dialog closes means it was
   * cancelled.
   */
  private String selectedRelease = null;
  private String selectedTsNum = null;

  private final EdiStructureLoader loader = new EdiStructureLoader();

  /** All transactions loaded for the currently-selected release. */
  private final List<Transaction> allTransactions = new ArrayList<>();

  /** Guard flag so programmatic combo changes do not re-trigger the filter. */
  private boolean suppressFilter = false;

  @FXML
  public void initialize() {
    transactionCombo.setConverter(new StringConverter<Transaction>() {
      @Override
      public String toString(Transaction t) {
        if (t == null) {
          return "";
        }
        String descr = t.getDescr() != null ? t.getDescr() : "";
        // Shows "tsNum - descr", or only tsNum when descr is blank.
        return descr.isBlank() ? t.getTsNum() : t.getTsNum() + " - " + descr;
      }

      @Override
      public Transaction fromString(String s) {
        if (s == null || s.isBlank()) {
          return null;
        }
        // Input is stripped and compared without case, against either the full display text or the
        // bare tsNum. Matching runs over allTransactions, not the filtered items. The first match
        // wins, and null means no match.
        String text = s.strip();
        for (Transaction t : allTransactions) {
          if (toString(t).equalsIgnoreCase(text) || text.equalsIgnoreCase(t.getTsNum())) {
            return t;
          }
        }
        return null;
      }
    });

    transactionCombo.getEditor().textProperty().addListener((obs, oldVal, newVal) -> onTransactionSearch(newVal));

    // Populate the release combo from the database and trigger initial load.
    releaseCombo.setItems(FXCollections.observableArrayList(loader.listReleases()));
    // This listener is registered before the default selection below, so that selection also
    // performs the first transaction load.
    releaseCombo.valueProperty().addListener((obs, oldVal, newVal) -> reloadTransactions(newVal));
    // "5010" is preferred when listed, otherwise the first release. With no releases nothing is
    // selected and the transaction list stays empty.
    if (releaseCombo.getItems().contains("5010")) {
      releaseCombo.getSelectionModel().select("5010");
    } else if (!releaseCombo.getItems().isEmpty()) {
      releaseCombo.getSelectionModel().selectFirst();
    }
  }

  /**
   * Reloads the transaction combo-box from the database for the given release
   * and clears any previous search text.
   */
  private void reloadTransactions(final String release) {
    allTransactions.clear();
    // Clearing the editor fires the text listener. The flag stops onTransactionSearch from
    // filtering while the items are being reset.
    suppressFilter = true;
    transactionCombo.getEditor().clear();
    transactionCombo.setValue(null);
    transactionCombo.getItems().clear();
    suppressFilter = false;

    if (release == null || release.isBlank()) {
      return;
    }

    allTransactions.addAll(loader.listTransactions(release));
    // The items get their own list, so filtering can replace them while allTransactions keeps the
    // full set.
    transactionCombo.setItems(FXCollections.observableArrayList(allTransactions));
  }

  /**
   * Filters the transaction combo-box items as the user types in the editor,
   * matching against both ts_num and descr (case-insensitive 'contains').
   */
  private void onTransactionSearch(final String typed) {
    if (suppressFilter) {
      return;
    }
    // Ignore the echo that happens when a converter produces text for a selected item.
    if (transactionCombo.getValue() != null
        && transactionCombo.getConverter().toString(transactionCombo.getValue()).equals(typed)) {
      return;
    }

    // An empty or null search restores the full list.
    String needle = typed == null ? "" : typed.strip().toLowerCase();
    List<Transaction> filtered = new ArrayList<>();
    for (Transaction t : allTransactions) {
      String num = t.getTsNum() != null ? t.getTsNum().toLowerCase() : "";
      String descr = t.getDescr() != null ? t.getDescr().toLowerCase() : "";
      if (needle.isEmpty() || num.contains(needle) || descr.contains(needle)) {
        filtered.add(t);
      }
    }
    transactionCombo.setItems(FXCollections.observableArrayList(filtered));
    // The popup opens only when something was typed and something matched.
    if (!needle.isEmpty() && !filtered.isEmpty()) {
      transactionCombo.show();
    }
  }

  @FXML
  private void onOk() {
    String release = releaseCombo.getValue();
    if (release == null || release.isBlank()) {
      releaseCombo.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
      return;
    }

    Transaction tx = resolveSelectedTransaction();
    if (tx == null) {
      transactionCombo.setStyle("-fx-border-color: #e05252; -fx-border-width: 1.5;");
      return;
    }

    selectedRelease = release;
    selectedTsNum = tx.getTsNum();
    closeStage();
  }

  /**
   * Returns the transaction the user selected/typed: the combo value if one
   * was chosen from the dropdown, otherwise the transaction matching the
   * editor text, or {@code null} if none matches.
   */
  private Transaction resolveSelectedTransaction() {
    Transaction tx = transactionCombo.getValue();
    if (tx != null) {
      return tx;
    }
    // Handles text typed without choosing from the dropdown.
    return transactionCombo.getConverter()
        .fromString(transactionCombo.getEditor().getText());
  }

  @FXML
  private void onCancel() {
    closeStage();
  }

  private void closeStage() {
    Stage stage = (Stage) databaseBox.getScene().getWindow();
    stage.close();
  }

  /** Returns the selected {@code ts_release} value, or {@code null} if cancelled. */
  public String getSelectedRelease() {
    return selectedRelease;
  }

  /** Returns the selected {@code ts_num} value, or {@code null} if cancelled. */
  public String getSelectedTsNum() {
    return selectedTsNum;
  }
}
