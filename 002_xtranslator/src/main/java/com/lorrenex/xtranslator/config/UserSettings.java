package com.lorrenex.xtranslator.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * User settings kept in a properties file in the application data folder. The file is loaded on
 * construction, held in memory and written back by {@link #save()}.
 */
@Slf4j
public class UserSettings {

	private final Properties properties = new Properties();
	private final File settingsFile;

	public UserSettings(String appName, String fileName) {
		this.settingsFile = UserDirectory.getAppDataDirectory(appName).resolve(fileName).toFile();
		if (!settingsFile.exists()) {
			return;
		}
		try (InputStream input = new FileInputStream(settingsFile)) {
			properties.load(input);
		} catch (IOException e) {
			log.error("Failed to load settings: {}", e.getMessage());
		}
	}

	/** Stored value of the key, or the default when it is not set. */
	public String get(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/** Sets the value in memory; {@link #save()} writes it. */
	public void set(String key, String value) {
		properties.setProperty(key, value);
	}

	/** Writes all settings to the file. */
	public void save() {
		try (OutputStream out = new FileOutputStream(settingsFile)) {
			properties.store(out, "User settings");
		} catch (IOException e) {
			log.error("Failed to save settings: {}", e.getMessage());
		}
	}
}
