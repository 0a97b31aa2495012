/*
 * Stand-in for the installer framework's Windows registry service. The registry is kept in a plain
 * text file in the style of a .reg export: a line [ROOT\key path] opens a key, and name=value
 * lines under it are its values. The file is read when the service is made and written back after
 * each change; a missing file is an empty registry. The boolean arguments are ignored.
 */
package com.installshield.wizard.platform.win32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Win32RegistryService
{
    private final Path file;
    /** Values of each key, by "ROOT\key path". */
    private final Map<String, Map<String, String>> keys = new LinkedHashMap<>();

    public Win32RegistryService(Path file) throws IOException
    {
        this.file = file;
        if (!Files.exists(file))
        {
            return;
        }
        Map<String, String> values = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
        {
            int equals = line.indexOf('=');
            if (line.startsWith("[") && line.endsWith("]"))
            {
                values = keys.computeIfAbsent(line.substring(1, line.length() - 1), k -> new LinkedHashMap<>());
            }
            else if (values != null && equals > 0)
            {
                values.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
    }

    /** True when the key, or a key below it, is present. */
    public boolean keyExists(int root, String key)
    {
        String path = path(root, key);
        return keys.keySet().stream().anyMatch(k -> isAtOrBelow(k, path));
    }

    public boolean valueExists(int root, String key, String name)
    {
        return getStringValue(root, key, name, false) != null;
    }

    /** The value, or null when it is absent. */
    public String getStringValue(int root, String key, String name, boolean expand)
    {
        Map<String, String> values = keys.get(path(root, key));
        return values == null ? null : values.get(name);
    }

    public void setStringValue(int root, String key, String name, boolean expand, String value) throws IOException
    {
        Map<String, String> values = keys.get(path(root, key));
        if (values == null)
        {
            throw new IOException("Registry key does not exist: " + path(root, key));
        }
        values.put(name, value);
        save();
    }

    public void createKey(int root, String parentKey, String childName) throws IOException
    {
        keys.putIfAbsent(path(root, parentKey + "\\" + childName), new LinkedHashMap<>());
        save();
    }

    /** Removes the key with its values and every key below it; a child that is not there is no error. */
    public void deleteKey(int root, String parentKey, String childName, boolean recursive) throws IOException
    {
        String path = path(root, parentKey + "\\" + childName);
        keys.keySet().removeIf(k -> isAtOrBelow(k, path));
        save();
    }

    private static boolean isAtOrBelow(String key, String path)
    {
        return key.equals(path) || key.startsWith(path + "\\");
    }

    private static String path(int root, String key)
    {
        return root + "\\" + key;
    }

    private void save() throws IOException
    {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> key : keys.entrySet())
        {
            lines.add("[" + key.getKey() + "]");
            for (Map.Entry<String, String> value : key.getValue().entrySet())
            {
                lines.add(value.getKey() + "=" + value.getValue());
            }
            lines.add("");
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
