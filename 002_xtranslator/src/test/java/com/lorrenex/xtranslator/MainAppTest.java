package com.lorrenex.xtranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.xtranslator.config.UserDirectory;
import com.lorrenex.xtranslator.db.DatabaseManager;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

/**
 * The desktop program (job 7): MainApp starts, shows the main window and, once that window is closed,
 * releases the single-instance lock and the database. It runs headless (surefire sets Monocle) with
 * the data folder under target/ (surefire points user.home there).
 */
class MainAppTest {

    @Test
    void mainWindowOpensWithItsPanelsAndClosingReleasesLockAndDatabase() throws Exception {
        Path dataDir = UserDirectory.getAppDataDirectory("xtranslator-lite");
        Thread app = new Thread(() -> Application.launch(MainApp.class));
        app.setDaemon(true);
        app.start();

        Stage stage = fx(MainAppTest::shownStage);
        Parent root = stage.getScene().getRoot();
        assertTrue(stage.getTitle().endsWith("— Basic License"), stage.getTitle());
        assertInstanceOf(TreeTableView.class, root.lookup("#segmentTree"));
        assertEquals(4, fx(() -> ((TreeTableView<?>) root.lookup("#csvLineTable")).getColumns().size()));
        assertEquals(5, fx(() -> ((TableView<?>) root.lookup("#translationHistoryTable")).getColumns().size()));
        // No options saved yet, so the first step shown is the directories' setup.
        assertEquals("Setup input and output directories via Options screen",
                fx(() -> ((Label) root.lookup("#statusLabel")).getText()));

        // The database opens on first use, as the New Mapping dialog opens it.
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            assertNotNull(session.getConnection());
        }
        Path lockFile = dataDir.resolve("xtranslator-lite.lock");
        Path database = dataDir.resolve("edistddb.mv.db");
        assertFalse(new SingleInstanceLock(lockFile).acquire());
        assertFalse(free(database));

        // Workers that outlast the 10 s the program waits for them at its end.
        CliRunnerTest.trackThreadsOutlastingTheShutdown();
        // The window's close button: the close request, which hides the window when not consumed.
        Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
        app.join(30_000);
        assertFalse(app.isAlive(), "the program did not end after its window was closed");

        SingleInstanceLock next = new SingleInstanceLock(lockFile);
        assertTrue(next.acquire());
        next.release();
        assertTrue(free(database));
    }

    /** The first stage that is showing, or null. */
    private static Stage shownStage() {
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(Stage.class::cast).findFirst().orElse(null);
    }

    /** Runs the call on the FX thread, retrying until it gives a value (the toolkit starts late). */
    private static <T> T fx(Callable<T> call) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            FutureTask<T> task = new FutureTask<>(call);
            try {
                Platform.runLater(task);
                T value = task.get(10, TimeUnit.SECONDS);
                if (value != null) {
                    return value;
                }
            } catch (IllegalStateException toolkitNotStarted) {
                // Application.launch has not started the toolkit yet.
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no value from the FX thread within 30 s");
    }

    /** True if no one in this JVM holds a lock on the file (H2 locks its database file while open). */
    private static boolean free(Path file) throws Exception {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            FileLock lock = channel.tryLock();
            return lock != null;
        } catch (OverlappingFileLockException held) {
            return false;
        }
    }
}
