package com.lorrenex.xtranslator.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Persists the application options.
 * <p>
 * Settings are stored in a properties file (see {@link #CONFIG_FILE}) inside
 * the application data directory and are loaded into memory on construction;
 * every setter flushes the whole file back to disk.
 */
@Slf4j
public class OptionsConfig {

	public static final String CONFIG_FILE = "options.properties";

	public static final String KEY_INPUT_DIR = "input.directory";
	public static final String KEY_OUTPUT_DIR = "output.directory";
	public static final String KEY_DELETE_INPUT_FILES = "delete.input.files.on.done";
	public static final String KEY_INTERCHANGE_SEQ = "interchange.sequence";
	public static final String KEY_TRANSACTION_GROUP_SEQ = "transaction.group.sequence";
	public static final String KEY_TRANSACTION_SET_SEQ = "transaction.set.sequence";
	public static final String KEY_CSV_ROW_TERMINATOR = "csv.row.terminator";
	public static final String KEY_CSV_FIELD_TERMINATOR = "csv.field.terminator";
	public static final String KEY_APPEND_OUTPUT_TIMESTAMP = "output.append.timestamp";
	public static final String KEY_CSV_REPEAT_WARNING_LIMIT = "csv.repeat.warning.limit";

	public static final int SEQUENCE_MAX = 1_000_000;
	public static final int SEQUENCE_DEFAULT = 1;
	public static final int CSV_REPEAT_WARNING_LIMIT_DEFAULT = 10;

	/** Stored form (see {@link #getCsvRowTerminator()}); {@code \r\n} = CRLF. */
	public static final String CSV_ROW_TERMINATOR_DEFAULT = "\\r\\n";
	/** Stored form (see {@link #getCsvFieldTerminator()}); one comma. */
	public static final String CSV_FIELD_TERMINATOR_DEFAULT = ",";

	private static final DateTimeFormatter OUTPUT_TIMESTAMP_FORMAT =
			DateTimeFormatter.ofPattern("_yyyyMMdd_HHmmss");

	private final Properties properties;
	private final File configFile;

	/** Standard location under the app-data directory (same as the other configs). */
	public OptionsConfig() {
		this(RecentFilesConfig.appDataDirectory("xtranslator-lite"));
	}

	/** Points at {@code configDir/options.properties} — used by tests. */
	public static OptionsConfig forTest(File configDir) {
		return new OptionsConfig(configDir);
	}

	OptionsConfig(File configDir) {
		this.configFile = new File(configDir, CONFIG_FILE);
		this.properties = new Properties();
		loadFromFile();
	}

	private void loadFromFile() {
		if (!configFile.exists()) {
			return;
		}
		try (InputStream input = new FileInputStream(configFile)) {
			properties.load(input);
		} catch (IOException e) {
			log.error("Failed to load options: {}", e.getMessage());
		}
	}

	/** Stored input directory, or an empty string. */
	public String getInputDirectory() {
		return properties.getProperty(KEY_INPUT_DIR, "");
	}

	/** @see #getInputDirectory() */
	public String getOutputDirectory() {
		return properties.getProperty(KEY_OUTPUT_DIR, "");
	}

	/** Store the user-selected input directory. Passing {@code null} clears the value. */
	public void setInputDirectory(String path) {
		properties.setProperty(KEY_INPUT_DIR, path == null ? "" : path);
		writeFile();
	}

	/** Store the user-selected output directory. Passing {@code null} clears the value. */
	public void setOutputDirectory(String path) {
		properties.setProperty(KEY_OUTPUT_DIR, path == null ? "" : path);
		writeFile();
	}

	/** Whether input files are deleted when done (default off). */
	public boolean isDeleteInputFilesOnDone() {
		return Boolean.parseBoolean(
				properties.getProperty(KEY_DELETE_INPUT_FILES, "false"));
	}

	/** Store the "delete input files on done" flag. */
	public void setDeleteInputFilesOnDone(boolean delete) {
		properties.setProperty(KEY_DELETE_INPUT_FILES, String.valueOf(delete));
		writeFile();
	}

	/** Whether output filenames get a timestamp suffix (default off). */
	public boolean isAppendOutputTimestamp() {
		return Boolean.parseBoolean(
				properties.getProperty(KEY_APPEND_OUTPUT_TIMESTAMP, "false"));
	}

	/** Store the "append timestamp to output filenames" flag. */
	public void setAppendOutputTimestamp(boolean append) {
		properties.setProperty(KEY_APPEND_OUTPUT_TIMESTAMP, String.valueOf(append));
		writeFile();
	}

	/** @return a filename-safe {@code _yyyyMMdd_HHmmss} suffix for the current moment. */
	public String outputTimestampSuffix() {
		return OUTPUT_TIMESTAMP_FORMAT.format(LocalDateTime.now());
	}

	/**
	 * Warning limit for repeated CSV output.
	 * Missing or unparseable yields {@link #CSV_REPEAT_WARNING_LIMIT_DEFAULT}.
	 */
	public int getCsvRepeatWarningLimit() {
		String value = properties.getProperty(KEY_CSV_REPEAT_WARNING_LIMIT);
		if (value == null) {
			return CSV_REPEAT_WARNING_LIMIT_DEFAULT;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return CSV_REPEAT_WARNING_LIMIT_DEFAULT;
		}
	}

	/** Store the CSV repeat warning limit. */
	public void setCsvRepeatWarningLimit(int limit) {
		properties.setProperty(KEY_CSV_REPEAT_WARNING_LIMIT, String.valueOf(limit));
		writeFile();
	}

	/**
	 * Raw row-terminator property as stored (may contain the escape sequences
	 * {@code \r}, {@code \n}, {@code \t}). Empty or missing yields
	 * {@link #CSV_ROW_TERMINATOR_DEFAULT}.
	 */
	public String getCsvRowTerminator() {
		String value = properties.getProperty(KEY_CSV_ROW_TERMINATOR);
		return value == null || value.isEmpty() ? CSV_ROW_TERMINATOR_DEFAULT : value;
	}

	/** Store the row-terminator property as typed (escapes are kept verbatim). */
	public void setCsvRowTerminator(String value) {
		properties.setProperty(KEY_CSV_ROW_TERMINATOR,
				value == null ? CSV_ROW_TERMINATOR_DEFAULT : value);
		writeFile();
	}

	/**
	 * Raw field-terminator property as stored (may contain the escape sequences
	 * {@code \r}, {@code \n}, {@code \t}). Empty or missing yields
	 * {@link #CSV_FIELD_TERMINATOR_DEFAULT}.
	 */
	public String getCsvFieldTerminator() {
		String value = properties.getProperty(KEY_CSV_FIELD_TERMINATOR);
		return value == null || value.isEmpty() ? CSV_FIELD_TERMINATOR_DEFAULT : value;
	}

	/** Store the field-terminator property as typed (escapes are kept verbatim). */
	public void setCsvFieldTerminator(String value) {
		properties.setProperty(KEY_CSV_FIELD_TERMINATOR,
				value == null ? CSV_FIELD_TERMINATOR_DEFAULT : value);
		writeFile();
	}

	/** Row terminator decoded to real control characters; missing yields the default decoded. */
	public String getCsvRowTerminatorDecoded() {
		return decodeTerminator(getCsvRowTerminator());
	}

	/** Field terminator decoded to real control characters; missing yields the default decoded. */
	public String getCsvFieldTerminatorDecoded() {
		return decodeTerminator(getCsvFieldTerminator());
	}

	/**
	 * Expand the user-facing escape symbols in a terminator property:
	 * {@code \r} → CR (0x0D), {@code \n} → LF (0x0A), {@code \t} → TAB.
	 * Any other {@code \x} passes through unchanged.
	 */
	private static String decodeTerminator(String stored) {
		if (stored == null || stored.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(stored.length());
		for (int i = 0; i < stored.length(); i++) {
			char c = stored.charAt(i);
			if (c == '\\' && i + 1 < stored.length()) {
				char next = stored.charAt(i + 1);
				if (next == 'n' || next == 'r' || next == 't') {
					sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : '\t');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Current interchange sequence (default 1). */
	public int getInterchangeSequence() {
		return readSequence(KEY_INTERCHANGE_SEQ);
	}

	/** Current transaction group sequence (default 1). */
	public int getTransactionGroupSequence() {
		return readSequence(KEY_TRANSACTION_GROUP_SEQ);
	}

	/** Current transaction set sequence (default 1). */
	public int getTransactionSetSequence() {
		return readSequence(KEY_TRANSACTION_SET_SEQ);
	}

	/** Persist a new interchange sequence, clamped to 1..{@value #SEQUENCE_MAX}. */
	public void setInterchangeSequence(int value) {
		properties.setProperty(KEY_INTERCHANGE_SEQ, String.valueOf(nudgeSequence(value)));
		writeFile();
	}

	/** Persist a new group-control sequence, clamped to 1..{@value #SEQUENCE_MAX}. */
	public void setTransactionGroupSequence(int value) {
		properties.setProperty(KEY_TRANSACTION_GROUP_SEQ, String.valueOf(nudgeSequence(value)));
		writeFile();
	}

	/** Persist a new transaction-set-control sequence, clamped to 1..{@value #SEQUENCE_MAX}. */
	public void setTransactionSetSequence(int value) {
		properties.setProperty(KEY_TRANSACTION_SET_SEQ, String.valueOf(nudgeSequence(value)));
		writeFile();
	}

	/** Reset the three sequences to {@value #SEQUENCE_DEFAULT}. */
	public void resetSequences() {
		properties.setProperty(KEY_INTERCHANGE_SEQ, String.valueOf(SEQUENCE_DEFAULT));
		properties.setProperty(KEY_TRANSACTION_GROUP_SEQ, String.valueOf(SEQUENCE_DEFAULT));
		properties.setProperty(KEY_TRANSACTION_SET_SEQ, String.valueOf(SEQUENCE_DEFAULT));
		writeFile();
	}

	private int readSequence(String key) {
		String raw = properties.getProperty(key, "");
		if (raw.isEmpty()) {
			return SEQUENCE_DEFAULT;
		}
		try {
			return nudgeSequence(Integer.parseInt(raw.trim()));
		} catch (NumberFormatException e) {
			log.warn("Invalid sequence value '{}' for {}, using default", raw, key);
			return SEQUENCE_DEFAULT;
		}
	}

	private static int nudgeSequence(int value) {
		if (value < SEQUENCE_DEFAULT) {
			return SEQUENCE_DEFAULT;
		}
		return Math.min(value, SEQUENCE_MAX);
	}

	private void writeFile() {
		try (OutputStream out = new FileOutputStream(configFile)) {
			properties.store(out, "XTranslator options");
		} catch (IOException e) {
			log.error("Failed to save options: {}", e.getMessage());
		}
	}

}
