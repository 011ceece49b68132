// Stand-in for the server API (not the real one): only what GracePlugin and the console server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration read from and written to a YAML file. */
public abstract class FileConfiguration extends ConfigurationSection {

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }

    public void load(Reader reader) {
        Object root = new Yaml().load(reader);
        // A non-map root is ignored here; Bukkit throws InvalidConfigurationException.
        if (root instanceof Map<?, ?> m)
            m.forEach((k, v) -> set(String.valueOf(k), v));
    }
}
