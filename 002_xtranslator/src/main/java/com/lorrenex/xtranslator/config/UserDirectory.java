package com.lorrenex.xtranslator.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * The per-user data folder of the program, under the user's home directory: {@code AppData/Roaming}
 * on Windows, {@code Library/Application Support} on macOS and {@code .local/share} elsewhere.
 */
public final class UserDirectory {

    private UserDirectory() {
    }

    /**
     * Returns the absolute data folder for the given application name, creating it if absent.
     */
    public static Path getAppDataDirectory(String appName) {
        Path home = Path.of(System.getProperty("user.home"));
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path base;
        if (os.startsWith("windows")) {
            base = home.resolve("AppData").resolve("Roaming");
        } else if (os.startsWith("mac")) {
            base = home.resolve("Library").resolve("Application Support");
        } else {
            base = home.resolve(".local").resolve("share");
        }
        Path dir = base.resolve(appName).toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the data folder " + dir, e);
        }
        return dir;
    }
}
