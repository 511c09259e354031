/*
 * Seeds a data folder with the bundled edistddb.mv.db H2 file. initialize copies the classpath
 * resource only when that file is absent, so an existing database is never overwritten.
 */
package com.lorrenex.xtranslator.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseCopy {

  private static final String DB_NAME = "edistddb";

  public void initialize(Path dbPath) throws IOException {
    if (isFirstRun(dbPath)) {
      copyInitialDatabase(dbPath);
    }
  }

  // Check if database file exists in the given folder
  private boolean isFirstRun(Path dbPath) {
    Path dbFile = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
    try {
      return !Files.exists(dbFile);
    } catch (Exception e) {
      log.error("Error copying database: {}", e.getMessage());
    }
    // Reached only when the existence check throws; returning false skips the copy.
    return false;
  }

  // Copy initial database from resources to the given folder
  private void copyInitialDatabase(Path dbPath) throws IOException {
    InputStream is = getClass().getResourceAsStream(String.format("/%s.mv.db", DB_NAME));

    // A missing resource makes the call a silent no-op.
    if (is != null) {
      Path target = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
      Files.copy(is, target);
      is.close();
    }
  }
}
