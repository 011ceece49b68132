// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration, and the error is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (Exception e) {
                Logger.getLogger("Server").severe("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }
}
