package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.MappingEntry;
import com.lorrenex.xtranslator.model.Transaction;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * What the job tests of the mapping toolbar and the dialogs share: finding windows, buttons and menu items
 * as a user sees them, waiting for the FX thread's results, and making a saved mapping through the
 * New and Save As dialogs.
 */
abstract class JobTestSupport extends MainWindowTestSupport {

    /** Waits for the showing window with this title (a dialog, an alert). */
    static Stage dialog(String title) throws Exception {
        Callable<Stage> find = () -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && title.equals(((Stage) w).getTitle())).map(Stage.class::cast).findFirst().orElse(null);
        await(() -> fx(find) != null);
        return fx(find);
    }

    /** The node with this fx:id (or, starting with a dot, this style class) in the window. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T in(Window window, String fxId) throws Exception {
        return fx(() -> (T) window.getScene().getRoot().lookup(fxId.startsWith(".") ? fxId : "#" + fxId));
    }

    /** Presses the window's button of this text; the press runs after this returns, as a dialog may block. */
    static void click(Window window, String text) throws Exception {
        ButtonBase button = fx(() -> window.getScene().getRoot().lookupAll(".button").stream()
                .map(ButtonBase.class::cast).filter(b -> text.equals(b.getText())).findFirst().orElseThrow());
        fxLater(button::fire);
    }

    /** Chooses the main window's menu item of this text. */
    static void menu(String text) throws Exception {
        MenuItem item = fx(() -> ((MenuBar) stage.getScene().lookup(".menu-bar")).getMenus().stream()
                .flatMap(m -> m.getItems().stream()).filter(i -> text.equals(i.getText())).findFirst().orElseThrow());
        fxLater(item::fire);
    }

    /** Presses the window's close button. */
    static void closeWindow(Window window) {
        fxLater(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
    }

    /** The stored mapping of this name, or null. */
    static MappingEntry stored(String name) {
        return MappingService.getInstance().loadAll().stream().filter(e -> name.equals(e.getName())).findFirst().orElse(null);
    }

    /** True once the stored mapping of this name passes the test (false while it is missing or being written). */
    static boolean saved(String name, Predicate<MappingEntry> test) {
        MappingEntry entry = stored(name);
        return entry != null && test.test(entry);
    }

    /** File > New on the release and transaction set, then Save (unnamed, so Save As) under the name. */
    static void newMapping(String release, String tsNum, String name) throws Exception {
        menu("New Mapping...");
        Stage dialog = dialog("New Mapping");
        ComboBox<String> releases = in(dialog, "releaseCombo");
        ComboBox<Transaction> transactions = in(dialog, "transactionCombo");
        fxRun(() -> releases.setValue(release));
        fxRun(() -> transactions.setValue(transactions.getItems().stream()
                .filter(t -> tsNum.equals(t.getTsNum())).findFirst().orElseThrow()));
        click(dialog, "OK");
        await(() -> status().startsWith("Loaded standard " + release + " / " + tsNum));
        await(() -> !node("saveButton").isDisabled());
        click(stage, "Save");
        Stage saveAs = dialog("Save As Mapping");
        TextField nameField = in(saveAs, "mappingNameField");
        fxRun(() -> nameField.setText(name));
        click(saveAs, "Save");
        await(() -> stored(name) != null && name.equals(fx(((ComboBox<?>) node("mappingsCombo"))::getValue)));
    }
}
