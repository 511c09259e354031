/*
 * Opens the Options, Rules, About and License dialogs from the main window's menus, works them
 * through their controls, and checks both what the dialog shows and what was stored. Options are
 * read back through new OptionsConfig objects and rules through MappingService, so a check fails
 * if the dialog did not save. The License test talks to a licence server started once for the
 * class, whose address is written into AppProperties before any test. Dialogs are found by title
 * and their controls by fx:id; reads and changes of controls run on the FX thread through fx and
 * fxRun.
 */
package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.config.AppProperties;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.OptionsConfig;
import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.MappingRule;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.LicenseServerStub;

/** The jobs of the Translate and Help menus' dialogs: Options, Rules, About and License. */
class DialogJobsTest extends JobTestSupport {

    /**
     * Shared by all tests; started before the first and closed after the last.
     */
    private static LicenseServerStub licenseServer;

    /** The stand-in licence server, and the program's setting pointed at it (AppProperties holds the settings). */
    @BeforeAll
    static void startLicenseServer() throws Exception {
        licenseServer = LicenseServerStub.start(0);
        // Reflection opens the private props field of the AppProperties singleton, so setting
        // license.api.base.url there points later licence calls at this server.
        Field props = AppProperties.class.getDeclaredField("props");
        props.setAccessible(true);
        ((Properties) props.get(AppProperties.getInstance())).setProperty("license.api.base.url", licenseServer.baseUrl());
    }

    @AfterAll
    static void stopLicenseServer() {
        licenseServer.close();
    }

    private static String text(Stage window, String fxId) throws Exception {
        // in finds the control by fx:id inside the given window; its text is read on the FX
        // thread.
        TextField field = in(window, fxId);
        return fx(field::getText);
    }

    private static void type(Stage window, String fxId, String text) throws Exception {
        TextField field = in(window, fxId);
        // setText runs on the FX thread, as changes to a shown control must.
        fxRun(() -> field.setText(text));
    }

    @Test
    void optionsAreSavedAndReadBack() throws Exception {
        menu("Options...");
        Stage options = dialog("Options");
        type(options, "inputDirField", "/data/in");
        type(options, "outputDirField", "/data/out");
        CheckBox timestamp = in(options, "appendTimestampCheck");
        CheckBox delete = in(options, "deleteInputFilesCheck");
        ComboBox<String> rowEnd = in(options, "csvRowTerminator");
        ComboBox<String> fieldEnd = in(options, "csvFieldTerminator");
        fxRun(() -> {
            timestamp.setSelected(true);
            delete.setSelected(true);
            // The combos hold escaped text: "\\n" in Java source is the two characters backslash
            // and n, which the stored options give back decoded as a newline.
            rowEnd.setValue("\\n");
            fieldEnd.setValue("\\t");
        });
        // 0 is outside the allowed range, so the first Save is refused while 42 and 3 are valid.
        type(options, "transactionGroupSeqField", "0");
        type(options, "transactionSetSeqField", "42");
        type(options, "repeatWarningLimitField", "3");
        click(options, "Save");
        // A sequence out of 1..1,000,000 is refused and the dialog stays open.
        click(dialog("Invalid Sequence Number"), "OK");
        assertTrue(fx(options::isShowing));
        type(options, "transactionGroupSeqField", "7");
        click(options, "Save");
        // With the group sequence at 7 every value is valid, and Save closes the dialog.
        await(() -> !fx(options::isShowing));

        menu("Options...");
        Stage again = dialog("Options");
        assertEquals("/data/out", text(again, "outputDirField"));
        assertEquals("42", text(again, "transactionSetSeqField"));
        assertEquals("3", text(again, "repeatWarningLimitField"));
        assertEquals("\\t", fx(((ComboBox<?>) in(again, "csvFieldTerminator"))::getValue));
        assertTrue(fx(((CheckBox) in(again, "deleteInputFilesCheck"))::isSelected));
        // A new OptionsConfig is built after saving, so these checks see the stored values, not
        // the dialog's fields.
        OptionsConfig stored = new OptionsConfig();
        assertEquals("/data/in", stored.getInputDirectory());
        assertTrue(stored.isAppendOutputTimestamp());
        // Stored as "\\n", the row terminator comes back decoded as the single newline character.
        assertEquals("\n", stored.getCsvRowTerminatorDecoded());
        assertEquals(7, stored.getTransactionGroupSequence());

        click(again, "Reset Sequences");
        // Reset sets the set sequence back to 1 in the open dialog; the field is polled until it
        // changes.
        await(() -> "1".equals(text(again, "transactionSetSeqField")));
        click(again, "Cancel");
        // Read after Cancel: the reset value holds even though the dialog was not saved, so Reset
        // Sequences stores it by itself.
        assertEquals(1, new OptionsConfig().getTransactionSetSequence());
    }

    @Test
    void rulesAreAddedOrderedCheckedForConflictsAndSaved() throws Exception {
        // Two saved mappings, in this order, are what the mapping combo must list.
        for (String name : List.of("Orders", "Invoices")) {
            MappingEntry entry = new MappingEntry();
            entry.setName(name);
            MappingService.getInstance().saveMapping(entry);
        }
        menu("Rules...");
        Stage rules = dialog("Map Execution Rules");
        ComboBox<String> mapping = in(rules, "comboMappingName");
        Label status = in(rules, "statusLabel");
        Label conflict = in(rules, "conflictLabel");
        TableView<MappingRule> table = in(rules, "rulesTable");
        assertEquals(List.of("Orders", "Invoices"), fx(mapping::getItems));

        fxRun(() -> mapping.setValue("Orders"));
        type(rules, "fieldFilePattern", "*");
        click(rules, "Add Rule");
        // The general wildcard alone is refused with a status message, and no rule is added.
        await(() -> fx(status::getText).startsWith("File Pattern cannot be the general wildcard"));

        type(rules, "fieldFilePattern", "po_*.edi");
        type(rules, "fieldTransaction", "850");
        // The first rule ties po_*.edi and transaction 850 to Orders; the next ties the same
        // pattern to Invoices.
        click(rules, "Add Rule");
        fxRun(() -> mapping.setValue("Invoices"));
        type(rules, "fieldFilePattern", "po_*.edi");
        click(rules, "Add Rule");
        await(() -> fx(table.getItems()::size) == 2);
        // One file pattern sent to two different mappings must make the conflict label visible.
        assertTrue(fx(conflict::isVisible), "two rules for one file pattern and different mappings");

        // The new rule is selected: move it to the top, then delete the other one.
        click(rules, "Move Up");
        await(() -> "Invoices".equals(fx(() -> table.getItems().get(0).getMappingName())));
        // Row 1 now holds the Orders rule, which is the one deleted.
        fxRun(() -> table.getSelectionModel().select(1));
        click(rules, "Delete");
        await(() -> fx(table.getItems()::size) == 1);
        click(rules, "Save");
        await(() -> !fx(rules::isShowing));
        // loadRules reads the stored list, which after Save must hold only the Invoices rule.
        List<MappingRule> saved = MappingService.getInstance().loadRules();
        assertEquals(1, saved.size());
        assertEquals("Invoices", saved.get(0).getMappingName());
        assertEquals("po_*.edi", saved.get(0).getFileNamePattern());
    }

    @Test
    void aboutNamesTheProgram() throws Exception {
        menu("About");
        Stage about = dialog("About Application");
        // Searches every label in the window for one whose text is exactly the program name.
        assertTrue(fx(() -> about.getScene().getRoot().lookupAll(".label").stream()
                .anyMatch(n -> "XTranslator Lite".equals(((Label) n).getText()))));
        // closeWindow asks the window to close as its title bar would; the wait covers the window
        // hiding afterwards.
        closeWindow(about);
        await(() -> !fx(about::isShowing));
    }

    @Test
    void licenseShowsAnExpiredTokenAsInvalidRemovesItAndActivationIsRefused() throws Exception {
        // header {"alg":"HS256","typ":"JWT"}, payload {"application":"xtranslator-lite","license":"pro","expires":1000000000}
        String expired = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9"
                + ".eyJhcHBsaWNhdGlvbiI6Inh0cmFuc2xhdG9yLWxpdGUiLCJsaWNlbnNlIjoicHJvIiwiZXhwaXJlcyI6MTAwMDAwMDAwMH0.x";
        // The token is set before the dialog opens, so the dialog reads it when it opens; its
        // expires time has passed.
        services.getSettings().set("jwt.token", expired);
        menu("License...");
        Stage license = dialog("Your License");
        Label status = in(license, "statusLabel");
        assertTrue(fx(status::getText).startsWith("License token expired on"), fx(status::getText));
        assertEquals("xtranslator-lite", text(license, "applicationField"));
        // The expired token still fills the application field but grants no Pro licence.
        assertFalse(LicenseService.getInstance().isProLicense());

        click(license, "Remove License");
        // Removal asks for confirmation first; OK confirms it.
        click(dialog("Remove License"), "OK");
        await(() -> fx(status::getText).startsWith("License removed"));
        // The setting is left empty rather than absent: get with a null default returns "".
        assertEquals("", services.getSettings().get("jwt.token", null));
        assertEquals("", text(license, "applicationField"));

        type(license, "emailField", "buyer@example.com");
        click(license, "Activate");
        // The server's refusal shows in an Activation Failed dialog whose text starts with a fixed
        // sentence.
        Stage refused = dialog("Activation Failed");
        DialogPane pane = in(refused, ".dialog-pane");
        assertTrue(fx(pane::getContentText).startsWith("License is not activated."), fx(pane::getContentText));
        click(refused, "OK");
        Button activate = in(license, "activateButton");
        // Waits until the button reads Activate again and is enabled, so another try is possible.
        await(() -> "Activate".equals(fx(activate::getText)) && !activate.isDisabled());
        assertFalse(LicenseService.getInstance().isProLicense());

        click(license, "Close");
        // Closing the dialog leaves the main window's title ending with the Basic licence.
        await(() -> fx(stage::getTitle).endsWith("— Basic License"));
    }
}
