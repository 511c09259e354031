package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.model.SegmentTreeItem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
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
                call("runTask", file.toFile(), false);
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

    static TreeTableView<SegmentTreeItem> segmentTree() throws Exception {
        return node("segmentTree");
    }

    static TreeTableView<Object> csvTable() throws Exception {
        return node("csvLineTable");
    }

    /** The top-level row of the segment tree with this id (first one). */
    static TreeItem<SegmentTreeItem> segment(String id) throws Exception {
        return fx(() -> segmentTree().getRoot().getChildren().stream()
                .filter(s -> s.getValue().getId().equals(id)).findFirst().orElseThrow());
    }

    /** Scrolls to the row and selects it, as a click does. */
    static <T> void select(TreeTableView<T> table, TreeItem<T> row) throws Exception {
        fxRun(() -> {
            table.scrollTo(table.getRow(row));
            table.getSelectionModel().select(row);
        });
    }

    /** Fires the item of the table's context menu with this text, as the menu does once shown. */
    static void menu(Control table, String text) throws Exception {
        fxRun(() -> {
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
        fxRun(() -> {
            ((ButtonBase) node(fxId)).fire();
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
        fxRun(() -> {
            ((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(button)).fire();
        });
    }

    /** Presses the button with this text in a window built from a view. */
    static void press(Window dialog, String text) throws Exception {
        fxRun(() -> {
            dialog.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire();
        });
    }
}
