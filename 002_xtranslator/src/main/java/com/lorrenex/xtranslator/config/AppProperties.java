package com.lorrenex.xtranslator.config;

import java.util.Properties;

/**
 * Represents app properties.
 */
public class AppProperties {

  /** Instance field, singleton. */
  private static AppProperties instance;
  /** Holding real props from the configuration files in resources. */
  private  Properties props;

  /**
   * Instance getter.
   *
   * @return the instance field.
   */
  public static AppProperties getInstance() {
    return instance;
  }

  static {
    instance = new AppProperties();
  }

  /**
   * Private default constructor, specific for singleton pattern.
   */
  private AppProperties() {
    props = ConfigLoader.loadProperties("application.properties");
    props.putAll(ConfigLoader.loadProperties("build-info.properties"));
  }

  /**
   * Get the value of specified properties.
   *
   * @param key the key for properties value.
   * @return the value.
   */
  public String get(String key) {
    return props.getProperty(key);
  }

}
