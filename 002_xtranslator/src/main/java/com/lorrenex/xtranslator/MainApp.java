package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.AppProperties;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.db.DatabaseManager;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * JavaFX entry point. It builds services, enforces one running instance and loads the main window.
 */
@Slf4j
public class MainApp extends Application {

    private static final long SHUTDOWN_JOIN_TIMEOUT_SECONDS = 10;

    private AppServices appServices;

    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            log.info("Starting JavaFX application");
            // Build the application service graph once.
            appServices = AppServices.build();

            // Single-instance lock: refuse to start a second copy.
            // The lock is released in stop().
            if (!appServices.getSingleInstanceLock().acquire()) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                        "XTranslator is already running.\nClose the other instance before starting this one.",
                        ButtonType.CLOSE);
                alert.setTitle("XTranslator");
                alert.setHeaderText("Another instance is already running");
                alert.showAndWait();
                // Platform.exit() ends the application, and JavaFX then calls stop().
                Platform.exit();
                return;
            }
            String dbconn = AppProperties.getInstance().get("database.connection");
            log.info("dbconn: " + dbconn);
            URL fxmlLocation = getClass().getResource("MainView.fxml");
            if (fxmlLocation == null) {
                throw new RuntimeException("Cannot find MainView.fxml file. Make sure it's in the resources folder or same package as MainApp.java");
            }

            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            Scene scene = new Scene(loader.load(), 1800, 1000);

            // Wire UserSettings into the controller.
            MainController mainController = loader.getController();
            // The controller exists only after load(), so settings can be wired no earlier.
            mainController.setUserSettings(appServices.getSettings());

            // The title reflects the license state at startup only.
            String licenseTitle = LicenseService.getInstance().isProLicense()
                    ? "Acme XTranslator Lite — Pro License"
                    : "Acme XTranslator Lite — Basic License";
            primaryStage.setTitle(licenseTitle);
            primaryStage.setMinWidth(800);
            primaryStage.setMinHeight(400);
            primaryStage.setScene(scene);
            primaryStage.show();

            mainController.setupCloseHandler(primaryStage);
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error("Error loading FXML: {}", e.getMessage());
            // Without a window nothing would end the program: exit, and stop() releases the lock.
            Platform.exit();
        }
    }

    @Override
    public void stop() {
        // stop() can run although start() failed before building services. Then there is nothing
        // to release.
        if (appServices == null) {
            return;
        }
        // Stop running tasks, then wait for their threads up to the timeout
        // before releasing the single-instance lock and closing the database.
        DatabaseManager db = DatabaseManager.getInstance();
        db.stopAll();
        // One deadline is shared by all joins, so the total wait is at most 10 s, not 10 s per
        // thread.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(SHUTDOWN_JOIN_TIMEOUT_SECONDS);
        for (Thread thread : db.startedThreads()) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                break;
            }
            try {
                // The join keeps the nanoseconds: less than a millisecond left still waits that
                // long, not forever as a join of 0 ms would.
                TimeUnit.NANOSECONDS.timedJoin(thread, remaining);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting. The lock release and database
                // close below still run.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Threads are joined first so none of them is still using the database when it closes.
        appServices.getSingleInstanceLock().release();
        db.close();
    }

}
