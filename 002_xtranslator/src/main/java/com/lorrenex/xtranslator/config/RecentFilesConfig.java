package com.lorrenex.xtranslator.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Manages the persistence of recently processed EDI batch files.
 * Stores up to 20 absolute paths in a properties file within the app data directory.
 */
@Slf4j
public class RecentFilesConfig {

	private static final String CONFIG_FILE = "recent_files.properties";
	public static final int MAX_RECENT = 20;
	private static final String KEY_RECENT_FILES = "recent.files.list";

	private final Properties properties;
	final File configFile;

	public RecentFilesConfig() {
		this(appDataDirectory("xtranslator-lite"));
	}

	RecentFilesConfig(File configDir) {
		this.configFile = new File(configDir, CONFIG_FILE);
		this.properties = new Properties();
		loadFromFile();
	}

	/**
	 * Creates an instance pointing at the given directory, creating it if absent. For use in tests only.
	 */
	public static RecentFilesConfig forTest(File appDir) {
		try {
			Files.createDirectories(appDir.toPath());
		} catch (IOException e) {
			// best effort
		}
		return new RecentFilesConfig(appDir);
	}

	/**
	 * Resolves the OS user-data directory for the given app name.
	 */
	static File appDataDirectory(String appName) {
		return UserDirectory.getAppDataDirectory(appName).toFile();
	}

	private void loadFromFile() {
		if (!configFile.exists()) return;
		try (InputStream input = new FileInputStream(configFile)) {
			properties.load(input);
		} catch (IOException e) {
			log.error("Failed to load recent files config: {}", e.getMessage());
		}
	}

	/**
	 * Reads the stored absolute paths into a mutable list.
	 * Blank entries are ignored.
	 */
	public List<String> load() {
		String rawFiles = properties.getProperty(KEY_RECENT_FILES, "");
		if (rawFiles.isEmpty()) {
			return new ArrayList<>();
		}
		String[] split = rawFiles.split(",");
		List<String> result = new ArrayList<>(split.length);
		for (String s : split) {
			String trimmed = s.trim();
			if (!trimmed.isEmpty()) result.add(trimmed);
		}
		return result;
	}

	/**
	 * Adds (or promotes) the given absolute path to the front of the list,
	 * deduplicates if already present, and caps the list at {@link #MAX_RECENT} entries.
	 */
	public void addFile(String absolutePath, List<String> current) {
		List<String> updated = new ArrayList<>(current);
		// Remove any existing occurrence so duplicates don't accumulate
		updated.remove(absolutePath);
		// Prepend as the most-recent entry
		updated.add(0, absolutePath);
		// Cap to max size
		if (updated.size() > MAX_RECENT) {
			updated = updated.subList(0, MAX_RECENT);
		}
		save(updated);
	}

	/**
	 * Persists the given ordered list (comma-joined) to the properties file.
	 */
	public void save(List<String> files) {
		String joined = String.join(",", files);
		properties.setProperty(KEY_RECENT_FILES, joined);
		writeFile(joined);
	}

	private void writeFile(String joined) {
		try (OutputStream out = new FileOutputStream(configFile)) {
			properties.store(out, "Recently processed EDI files");
		} catch (IOException e) {
			log.error("Failed to save recent files config: {}", e.getMessage());
		}
	}

}
