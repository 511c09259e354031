package com.lorrenex.xtranslator.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Loads properties files from the root of the classpath.
 */
@Slf4j
final class ConfigLoader {

  private ConfigLoader() {
  }

  /**
   * Loads the named classpath resource.
   *
   * @return its properties; empty, never null, when the resource is missing or unreadable.
   */
  static Properties loadProperties(String resourceName) {
    Properties props = new Properties();
    InputStream in = ConfigLoader.class.getClassLoader().getResourceAsStream(resourceName);
    if (in == null) {
      log.warn("Resource {} not found on the classpath", resourceName);
      return props;
    }
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      props.load(reader);
    } catch (IOException e) {
      log.error("Failed to load {}: {}", resourceName, e.getMessage());
    }
    return props;
  }
}
