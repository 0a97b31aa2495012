/*
 * Stand-in for the installer framework's file service: real work on the real file system.
 */
package com.installshield.wizard.service.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class FileService
{
    /** Partition type of a local disk. */
    public static final int LOCAL_DISK = 1;

    public String normalizeFileName(String name)
    {
        return Paths.get(name).toAbsolutePath().normalize().toString();
    }

    /** The file system roots. */
    public String[] getPartitionNames()
    {
        File[] roots = File.listRoots();
        String[] names = new String[roots.length];
        for (int i = 0; i < roots.length; i++)
        {
            names[i] = roots[i].getPath();
        }
        return names;
    }

    /** LOCAL_DISK for a file system root of this machine, 0 for anything else. */
    public int getPartitionType(String name)
    {
        return Arrays.asList(File.listRoots()).contains(new File(name)) ? LOCAL_DISK : 0;
    }

    /** Free bytes on the partition. */
    public long getPartitionFreeSpace(String name)
    {
        return new File(name).getFreeSpace();
    }

    /** Returns 0 when the file was copied, 1 when it was not. */
    public int copyFile(String from, String to, boolean overwrite)
    {
        try
        {
            if (overwrite)
            {
                Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            }
            else
            {
                Files.copy(Paths.get(from), Paths.get(to));
            }
            return 0;
        }
        catch (IOException e)
        {
            return 1;
        }
    }
}
