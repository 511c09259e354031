/*
 * Builds the shared services at startup in a fixed order. It resolves the data directory from the
 * app name, copies the embedded database into it, and starts the database manager there. It then
 * loads user settings and hands them to the license service. It also creates a lock file object in
 * the data directory without acquiring it; callers such as the CLI runner acquire it.
 */
package com.lorrenex.xtranslator;

import com.lorrenex.xtranslator.config.AppProperties;
import com.lorrenex.xtranslator.config.LicenseService;
import com.lorrenex.xtranslator.config.UserDirectory;
import com.lorrenex.xtranslator.config.UserSettings;
import com.lorrenex.xtranslator.db.DatabaseCopy;
import com.lorrenex.xtranslator.db.DatabaseManager;

import java.nio.file.Path;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AppServices {

    /**
     * Read once when the class loads and used both for the data directory and for the settings
     * location.
     */
    private static final String APP_NAME = AppProperties.getInstance().get("app.name");
    private static final String SETTINGS_FILE = "settings.properties";

    @Getter
    private final Path dataDir;
    @Getter
    private final UserSettings settings;
    @Getter
    private final SingleInstanceLock singleInstanceLock;

    /**
     * Private, so build is the only way to get an instance with every service initialized.
     */
    private AppServices(Path dataDir, UserSettings settings, SingleInstanceLock singleInstanceLock) {
        this.dataDir = dataDir;
        this.settings = settings;
        this.singleInstanceLock = singleInstanceLock;
    }

    public static AppServices build() {
        Path dataDir = UserDirectory.getAppDataDirectory(APP_NAME);
        try {
            new DatabaseCopy().initialize(dataDir);
        } catch (Exception e) {
            log.error("Failed to initialize embedded database: {}", e.getMessage());
        }

        DatabaseManager.getInstance().init(dataDir);


        UserSettings settings = new UserSettings(APP_NAME, SETTINGS_FILE);

        // Runs after the settings are loaded, because the license service is initialized from
        // them.
        LicenseService.getInstance().initialize(settings);

        SingleInstanceLock lock = new SingleInstanceLock(dataDir.resolve("xtranslator-lite.lock"));

        log.info("App services built, data directory: {}", dataDir);

        return new AppServices(dataDir, settings, lock);
    }

    public static String getAppName() { return APP_NAME; }
}
