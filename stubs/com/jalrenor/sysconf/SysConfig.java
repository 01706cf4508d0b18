/*
 * Stand-in for the outside system configuration library, which no registry serves. It reads
 * <home>/system.properties; lists are written "[a, b]" and handed back as that text.
 */
package com.jalrenor.sysconf;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public class SysConfig {
    private final Properties properties;

    private SysConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * The home is the system property "sysconf.home", else the environment variable SYSCONF_HOME.
     */
    public static File detectAbsoluteHomeDir() {
        String home = System.getProperty("sysconf.home", System.getenv("SYSCONF_HOME"));
        if (home == null) {
            throw new IllegalStateException("No system configuration home: set sysconf.home or SYSCONF_HOME");
        }
        return new File(home).getAbsoluteFile();
    }

    public Optional<String> get(String key) {
        return Optional.ofNullable(properties.getProperty(key)).map(String::trim);
    }

    public String getOrFail(String key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing system configuration key: " + key));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key).map(Integer::parseInt).orElse(defaultValue);
    }

    public static class Builder {
        private String home;

        public Builder withHome(String home) {
            this.home = home;
            return this;
        }

        public SysConfig build() {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Path.of(home, "system.properties"))) {
                properties.load(reader);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read system configuration in " + home + ": " + e, e);
            }
            return new SysConfig(properties);
        }
    }
}
