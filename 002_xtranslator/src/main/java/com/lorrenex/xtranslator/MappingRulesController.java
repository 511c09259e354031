/*
 * Edits an ordered list of mapping rules in a dialog. initialize loads the rules and the available
 * mapping names from MappingService into an observable list bound to the table. The add, delete
 * and move handlers change only that in-memory list, and onSave writes a copy back and closes the
 * window. Selecting a row copies its values into the form; adding validates the file pattern and
 * stores blank optional fields as "*". checkConflicts reruns on load and after most edits, listing
 * overlapping pairs of rules that point at different mappings.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MappingRulesController {

    @FXML private TableView<MappingRule>        rulesTable;
    @FXML private TableColumn<MappingRule, String> colMappingName;
    @FXML private TableColumn<MappingRule, String> colRelease;
    @FXML private TableColumn<MappingRule, String> colTransaction;
    @FXML private TableColumn<MappingRule, String> colSender;
    @FXML private TableColumn<MappingRule, String> colReceiver;
    @FXML private TableColumn<MappingRule, String> colFilePattern;

    // Add-rule form
    @FXML private ComboBox<String> comboMappingName;
    @FXML private TextField        fieldRelease;
    @FXML private TextField        fieldTransaction;
    @FXML private TextField        fieldSender;
    @FXML private TextField        fieldReceiver;
    @FXML private TextField        fieldFilePattern;

    @FXML private Button  deleteRuleButton;
    @FXML private Button  moveUpButton;
    @FXML private Button  moveDownButton;
    @FXML private Label   statusLabel;
    @FXML private Label   conflictLabel;

    /**
     * Backs the table. Adds, removals and reorders show at once, and this list's order is the
     * order handed to saveRules.
     */
    private final ObservableList<MappingRule> rules = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        // Blank or null rule fields are displayed as "*", so a wildcard looks the same whether it
        // was stored blank or as "*". The mapping name column is shown as stored.
        colMappingName.setCellValueFactory(p ->    new SimpleStringProperty(p.getValue().getMappingName()));
        colRelease.setCellValueFactory(p ->        new SimpleStringProperty(blankToStar(p.getValue().getReleaseNumber())));
        colTransaction.setCellValueFactory(p ->    new SimpleStringProperty(blankToStar(p.getValue().getTransactionNumber())));
        colSender.setCellValueFactory(p ->         new SimpleStringProperty(blankToStar(p.getValue().getSenderId())));
        colReceiver.setCellValueFactory(p ->       new SimpleStringProperty(blankToStar(p.getValue().getReceiverId())));
        colFilePattern.setCellValueFactory(p ->    new SimpleStringProperty(blankToStar(p.getValue().getFileNamePattern())));

        populateMappingCombo();

        rulesTable.setItems(rules);
        // Selecting a row only fills the form as a starting point; Add always appends a new rule
        // and never edits the selected one. On deselection the form keeps its previous values.
        rulesTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, nv) -> {
                    boolean hasSelection = nv != null;
                    deleteRuleButton.setDisable(!hasSelection);
                    moveUpButton.setDisable(!hasSelection);
                    moveDownButton.setDisable(!hasSelection);
                    if (nv != null) {
                        comboMappingName.setValue(blankToStar(nv.getMappingName()));
                        fieldRelease.setText(blankToStar(nv.getReleaseNumber()));
                        fieldTransaction.setText(blankToStar(nv.getTransactionNumber()));
                        fieldSender.setText(blankToStar(nv.getSenderId()));
                        fieldReceiver.setText(blankToStar(nv.getReceiverId()));
                        fieldFilePattern.setText(blankToStar(nv.getFileNamePattern()));
                    }
                });
        // No row is selected when the dialog opens, so the row actions start disabled until the
        // listener above enables them.
        deleteRuleButton.setDisable(true);
        moveUpButton.setDisable(true);
        moveDownButton.setDisable(true);

        // Loaded after the table is bound, so setAll fills it immediately. The conflict check that
        // follows shows any conflict already in the saved rules as soon as the dialog opens.
        List<MappingRule> loaded = MappingService.getInstance().loadRules();
        rules.setAll(loaded);
        checkConflicts(rules);
    }

    // ── Button handlers ───────────────────────────────────────────────────────

    @FXML
    private void onAddRule() {
        // Checks run in order: mapping name, non-empty pattern, not wildcard-only, then extension.
        // The first failure sets a red status and returns without changing the list.
        String name = comboMappingName.getValue();
        if (name == null || name.isBlank()) {
            statusLabel.setText("Select a mapping name before adding a rule.");
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
            return;
        }
        // File Pattern is mandatory for every rule.
        String pattern = fieldFilePattern.getText() == null ? "" : fieldFilePattern.getText().trim();
        if (pattern.isEmpty()) {
            statusLabel.setText("File Pattern is required for every rule (e.g. orders_*.csv).");
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
            return;
        }
        // "*" / "*.*" as the file pattern would match every filename — forbid
        // explicit wildcard-only patterns.
        if ("*".equals(pattern) || "*.*".equals(pattern)) {
            statusLabel.setText("File Pattern cannot be the general wildcard *.* or *; provide a specific pattern.");
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
            return;
        }
        // Extension is mandatory and must not contain wildcards.
        int dot = pattern.lastIndexOf('.');
        // The extension is the text after the last dot. "orders_*.csv" gives "csv" and passes.
        // "orders_*" has no dot and "data." ends in one, both giving "", and "orders.*" gives "*";
        // all three are rejected.
        String extension = dot >= 0 ? pattern.substring(dot + 1) : "";
        if (extension.isEmpty() || extension.indexOf('*') >= 0 || extension.indexOf('?') >= 0) {
            statusLabel.setText("File Pattern must include a file extension (e.g. orders_*.csv).");
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
            return;
        }

        MappingRule rule = new MappingRule();
        rule.setMappingName(name);
        // Optional fields left blank become "*", and other values are trimmed. The pattern was
        // already checked to be non-empty, so emptyToStar only trims it.
        rule.setReleaseNumber(emptyToStar(fieldRelease.getText()));
        rule.setTransactionNumber(emptyToStar(fieldTransaction.getText()));
        rule.setSenderId(emptyToStar(fieldSender.getText()));
        rule.setReceiverId(emptyToStar(fieldReceiver.getText()));
        rule.setFileNamePattern(emptyToStar(fieldFilePattern.getText()));
        rules.add(rule);

        // Clear form
        comboMappingName.setValue(null);
        fieldRelease.clear();
        fieldTransaction.clear();
        fieldSender.clear();
        fieldReceiver.clear();
        fieldFilePattern.clear();

        // Select the newly added rule
        rulesTable.getSelectionModel().select(rule);

        // The change exists only in memory at this point; MappingService sees nothing until Save.
        statusLabel.setText("Rule added. Click Save to persist.");
        statusLabel.setStyle("-fx-text-fill: #888;");

        checkConflicts(rules);
    }

    @FXML
    private void onDeleteRule() {
        MappingRule selected = rulesTable.getSelectionModel().getSelectedItem();
        // Returns quietly with no selection; the delete button is disabled in that state anyway.
        if (selected == null) return;
        rules.remove(selected);
        // Clear form
        comboMappingName.setValue(null);
        fieldRelease.clear();
        fieldTransaction.clear();
        fieldSender.clear();
        fieldReceiver.clear();
        fieldFilePattern.clear();

        statusLabel.setText("Rule removed. Click Save to persist.");
        statusLabel.setStyle("-fx-text-fill: #888;");
        checkConflicts(rules);
    }

    @FXML
    private void onMoveUp() {
        int idx = rulesTable.getSelectionModel().getSelectedIndex();
        // idx <= 0 covers both no selection (-1) and the top row. Removing then inserting at idx -
        // 1 swaps the rule with the one above: index 2 moves to 1, and reselecting it keeps the
        // buttons enabled.
        if (idx <= 0) return;
        MappingRule rule = rules.remove(idx);
        rules.add(idx - 1, rule);
        rulesTable.getSelectionModel().select(idx - 1);
    }

    @FXML
    private void onMoveDown() {
        int idx = rulesTable.getSelectionModel().getSelectedIndex();
        // With 3 rules, index 2 is the last row and is rejected because 2 >= 3 - 1; -1 means
        // nothing is selected.
        if (idx < 0 || idx >= rules.size() - 1) return;
        MappingRule rule = rules.remove(idx);
        rules.add(idx + 1, rule);
        rulesTable.getSelectionModel().select(idx + 1);
        checkConflicts(rules);
    }

    @FXML
    private void onSave() {
        try {
            // The service gets a separate ArrayList holding the rules in table order. Any
            // exception keeps the dialog open with the message in red; on success the window
            // closes right after the status is set.
            MappingService.getInstance().saveRules(new ArrayList<>(rules));
            statusLabel.setText("Rules saved.");
            statusLabel.setStyle("-fx-text-fill: #4a90d9;");
            checkConflicts(rules);
            // Close the dialog on successful save
            Stage stage = (Stage) rulesTable.getScene().getWindow();
            stage.close();
        } catch (Exception e) {
            log.error("Failed to save rules", e);
            statusLabel.setText("Error saving rules: " + e.getMessage());
            statusLabel.setStyle("-fx-text-fill: #ff6b6b;");
        }
    }

    @FXML
    private void onClose() {
        Stage stage = (Stage) rulesTable.getScene().getWindow();
        stage.close();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String blankToStar(String value) {
        // For display only: blank becomes "*", and any other value is returned untrimmed.
        return (value == null || value.isBlank()) ? "*" : value;
    }

    private String emptyToStar(String value) {
        // For storage: blank becomes "*", and any other value is trimmed, so " 850 " is stored as
        // "850".
        if (value == null || value.isBlank()) return "*";
        return value.trim();
    }

    private void populateMappingCombo() {
        // Entries with a null or blank name are skipped; other names are added in load order,
        // duplicates included.
        List<MappingEntry> entries = MappingService.getInstance().loadAll();
        ObservableList<String> names = FXCollections.observableArrayList();
        for (MappingEntry entry : entries) {
            String n = entry.getName();
            if (n != null && !n.isBlank()) {
                names.add(n);
            }
        }
        comboMappingName.setItems(names);
    }

    private void checkConflicts(List<MappingRule> allRules) {
        List<String> warnings = new ArrayList<>();
        // Each unordered pair is compared once because j starts after i, so n rules take n(n-1)/2
        // checks; for example, 4 rules give 6 pairs. Pairs with the same mapping name are never
        // flagged, whether or not they overlap.
        for (int i = 0; i < allRules.size(); i++) {
            for (int j = i + 1; j < allRules.size(); j++) {
                MappingRule a = allRules.get(i);
                MappingRule b = allRules.get(j);
                // Only flag conflicts where the two rules target different mappings
                if (!a.getMappingName().equals(b.getMappingName()) && a.overlaps(b)) {
                    warnings.add(String.format("%s vs %s — both target different mappings",
                            formatRule(a), formatRule(b)));
                }
            }
        }
        // With no warnings the label is only hidden; its old text stays but is not shown.
        if (warnings.isEmpty()) {
            conflictLabel.setVisible(false);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Conflicting rules detected:\n");
            for (String w : warnings) {
                sb.append("  • ").append(w).append("\n");
            }
            conflictLabel.setText(sb.toString());
            conflictLabel.setVisible(true);
        }
    }

    private String formatRule(MappingRule r) {
        // Builds text such as "[* 850 * * file=orders_*.csv → Orders]". The file part is left out
        // when the pattern is blank or "*", giving "[* 850 * * → Orders]".
        String base = String.format("[%s %s %s %s",
                blankToStar(r.getReleaseNumber()),
                blankToStar(r.getTransactionNumber()),
                blankToStar(r.getSenderId()),
                blankToStar(r.getReceiverId()));
        if (r.getFileNamePattern() != null && !r.getFileNamePattern().isBlank() && !"*".equals(r.getFileNamePattern())) {
            return base + " file=" + r.getFileNamePattern() + " → " + r.getMappingName() + "]";
        }
        return base + " → " + r.getMappingName() + "]";
    }
}
