package com.lorrenex.xtranslator;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests that drive the main window: a fresh data folder (user.home points at a temporary
 * folder before anything reads it), the JavaFX toolkit (headless, as surefire sets it), and MainView.fxml
 * loaded with its MainController and wired as MainApp wires it. Surefire gives each test class its own JVM.
 */
abstract class MainWindowTestSupport {

    protected static Path home;
    protected static AppServices services;
    protected static MainController controller;
    protected static Stage stage;

    @BeforeAll
    static void openMainWindow() throws Exception {
        home = Files.createTempDirectory("xtranslator-home");
        System.setProperty("user.home", home.toString());
        Platform.startup(() -> { });
        fx(() -> {
            services = AppServices.build();
            FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("MainView.fxml"));
            Scene scene = new Scene(loader.load(), 1800, 1000);
            controller = loader.getController();
            controller.setUserSettings(services.getSettings());
            stage = new Stage();
            stage.setScene(scene);
            stage.show();
            controller.setupCloseHandler(stage);
            return stage;
        });
    }

    /** An action on the FX thread that may throw. */
    interface FxAction {
        void run() throws Exception;
    }

    /** Runs the call on the FX thread, directly when already there, and returns its value. */
    protected static <T> T fx(Callable<T> call) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /** Runs the action on the FX thread and waits for it. */
    protected static void fxRun(FxAction action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    /** Starts an action that opens a modal window (showAndWait) without waiting for it to end. */
    protected static void fxLater(Runnable action) {
        Platform.runLater(action);
    }

    /** The node of the main window with this fx:id. */
    @SuppressWarnings("unchecked")
    protected static <T extends Node> T node(String fxId) throws Exception {
        return fx(() -> (T) stage.getScene().lookup("#" + fxId));
    }

    /** The status bar's text. */
    protected static String status() throws Exception {
        return fx(() -> ((Label) stage.getScene().lookup("#statusLabel")).getText());
    }

    /** Waits (up to 30 s) until the condition, checked on the FX thread, holds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!fx(condition)) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not met within 30 s; status: " + status());
            }
            Thread.sleep(50);
        }
    }

    /** Calls a private method of the main controller on the FX thread (e.g. the part behind a file chooser). */
    protected static Object call(String name, Object... args) throws Exception {
        Method method = Arrays.stream(MainController.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length).findFirst().orElseThrow();
        method.setAccessible(true);
        return fx(() -> method.invoke(controller, args));
    }

    /** Waits for a window other than the main one to show, and returns it. */
    protected static Window awaitDialog() throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < deadline) {
            List<Window> open = fx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w != stage).collect(Collectors.toList()));
            if (!open.isEmpty()) {
                return open.get(open.size() - 1);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed within 30 s");
    }
}
