package com.calvatro.soa.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the maker's ProperitesContainer (served by no registry): a value comes from the JVM's
 * system properties, else from the *.properties files in the folder named by the system property
 * global.config.path, else it is null.
 */
public class ProperitesContainer {

    private static final ProperitesContainer instance = new ProperitesContainer();

    public static ProperitesContainer provider() {
        return instance;
    }

    public String getProperty(String key) {
        String value = System.getProperty(key);
        String configPath = System.getProperty("global.config.path");
        if (value != null || configPath == null) {
            return value;
        }
        File[] files = new File(configPath).listFiles((dir, name) -> name.endsWith(".properties"));
        for (int i = 0; value == null && files != null && i < files.length; i++) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(files[i])) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            value = properties.getProperty(key);
        }
        return value;
    }
}
