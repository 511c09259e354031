package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** Quitting: the window's close button asks about unsaved changes; File > Exit quits. */
class ExitJobTest extends JobTestSupport {

    @Test
    void closeButtonAsksAboutUnsavedChangesAndFileExitQuits() throws Exception {
        // Closing the main window must not end the toolkit before File > Exit is tried.
        Platform.setImplicitExit(false);
        newMapping("4010", "810", "Unsaved");
        fxRun(((Button) node("viewModeButton"))::fire);

        closeWindow(stage);
        Stage prompt = dialog("Unsaved Mapping");
        click(prompt, "Cancel");
        await(() -> !fx(prompt::isShowing));
        assertTrue(fx(stage::isShowing));
        assertTrue(stored("Unsaved").isViewMode(), "Cancel saves nothing");

        closeWindow(stage);
        click(dialog("Unsaved Mapping"), "Save");
        await(() -> !fx(stage::isShowing));
        assertFalse(stored("Unsaved").isViewMode(), "Save saved the change");

        Thread fxThread = fx(Thread::currentThread);
        menu("Exit");
        fxThread.join(30_000);
        assertFalse(fxThread.isAlive(), "File > Exit ended the program's UI");
    }
}
