/*
 * Holds the process-wide data directory: either set through setDataDir or, on first read, filled
 * from UserDirectory.getAppDataDirectory and cached.
 */
package com.lorrenex.xtranslator.db;

import com.lorrenex.xtranslator.config.UserDirectory;

import java.nio.file.Path;

final class AppServicesContext {

  private static volatile Path dataDir;

  private AppServicesContext() {}

  static void setDataDir(Path dir) {
    dataDir = dir;
  }

  static Path dataDir() {
    Path dir = dataDir;
    if (dir == null) {
      dir = UserDirectory.getAppDataDirectory("xtranslator-lite");
      dataDir = dir;
    }
    return dir;
  }
}
