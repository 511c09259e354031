package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.stage.Window;

/**
 * Helpers of the segment tree, CSV panel and translation tests: sample X12 files, the part of Browse
 * behind its file chooser, the context menus, the confirmation dialogs and the waits.
 */
abstract class EditorJobsSupport extends MainWindowTestSupport {

    /** A small X12 interchange of one transaction set, sender SENDER1, receiver RECEIVER1. */
    static String interchange(String tsNum, String gs01, String... body) {
        StringBuilder sb = new StringBuilder("ISA*00*          *00*          *ZZ*SENDER1        "
                + "*ZZ*RECEIVER1      *240101*1200*U*00401*000000001*0*P*>~\n"
                + "GS*" + gs01 + "*SENDER1*RECEIVER1*20240101*1200*1*X*004010~\n"
                + "ST*" + tsNum + "*0001~\n");
        for (String segment : body) {
            sb.append(segment).append("~\n");
        }
        return sb.append("SE*").append(body.length + 2).append("*0001~\nGE*1*1~\nIEA*1*000000001~\n").toString();
    }

    static final String[] PO_BODY = {"BEG*00*SA*PO123**20240101", "REF*DP*038", "N1*ST*ACME STORE*92*0001",
        "N3*1 MAIN ST", "N3*SUITE 5", "PO1*1*10*EA*2.5**VN*ITEM1", "PID*F****WIDGET", "PO1*2*3*EA*4**VN*ITEM2", "CTT*2"};

    /** Writes the text to a new file under the test's home folder. */
    static Path write(String name, String text) throws Exception {
        Path file = home.resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** What Browse does once its file chooser returns the file: remember it and build the tree from it. */
    static void browse(Path file) throws Exception {
        fxRun(() -> {
            try {
                set("lastFile", file.toFile());
                call("runTask", new Class<?>[]{File.class, boolean.class}, file.toFile(), false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        await(() -> status().startsWith("Loaded " + file.getFileName()));
    }

    /** Sets a private field of the controller. */
    static void set(String name, Object value) throws Exception {
        Field field = MainController.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(controller, value);
    }

    /** Calls a private method of the controller (on the calling thread). */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = MainController.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(controller, args);
    }

    /** An action on the FX thread that may throw. */
    interface FxAction {
        void run() throws Exception;
    }

    /** Runs the action on the FX thread, directly when already there. */
    static void act(FxAction action) throws Exception {
        ui(() -> {
            action.run();
            return null;
        });
    }

    /** Runs the call on the FX thread, directly when already there. */
    static <T> T ui(Callable<T> call) throws Exception {
        return Platform.isFxApplicationThread() ? call.call() : fx(call);
    }

    /** The node of the main window with this fx:id (callable on the FX thread too). */
    @SuppressWarnings("unchecked")
    static <T> T find(String fxId) throws Exception {
        return ui(() -> (T) stage.getScene().lookup("#" + fxId));
    }

    static TreeTableView<SegmentTreeItem> segmentTree() throws Exception {
        return find("segmentTree");
    }

    static TreeTableView<Object> csvTable() throws Exception {
        return find("csvLineTable");
    }

    /** The top-level row of the segment tree with this id (first one). */
    static TreeItem<SegmentTreeItem> segment(String id) throws Exception {
        return ui(() -> segmentTree().getRoot().getChildren().stream()
                .filter(s -> s.getValue().getId().equals(id)).findFirst().orElseThrow());
    }

    /** Scrolls to the row and selects it, as a click does. */
    static <T> void select(TreeTableView<T> table, TreeItem<T> row) throws Exception {
        act(() -> {
            table.scrollTo(table.getRow(row));
            table.getSelectionModel().select(row);
        });
    }

    /** Fires the item of the table's context menu with this text, as the menu does once shown. */
    static void menu(Control table, String text) throws Exception {
        act(() -> {
            ContextMenu menu = table.getContextMenu();
            menu.getOnShowing().handle(null);
            MenuItem item = menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
            if (item.isDisable()) {
                throw new AssertionError(text + " is disabled");
            }
            item.fire();
        });
    }

    /** Fires the button of the main window with this fx:id. */
    static void click(String fxId) throws Exception {
        act(() -> {
            ((ButtonBase) find(fxId)).fire();
        });
    }

    /** Starts an action that opens a modal dialog, waits for it, and returns the dialog's window. */
    static Window openDialog(FxAction action) throws Exception {
        fxLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return awaitDialog();
    }

    /** Presses a button of an Alert or Dialog window. */
    static void press(Window dialog, ButtonType button) throws Exception {
        act(() -> {
            ((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(button)).fire();
        });
    }

    /** Presses the button with this text in a window built from a view. */
    static void press(Window dialog, String text) throws Exception {
        act(() -> {
            dialog.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
        });
    }

    /** The status bar's text (callable on the FX thread too). */
    static String status() throws Exception {
        return ui(() -> ((Label) find("statusLabel")).getText());
    }

    /** Waits (up to 30 s) until the condition, checked on the FX thread, holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!fx(condition)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met within 30 s; status: " + status());
            }
            Thread.sleep(50);
        }
    }
}
