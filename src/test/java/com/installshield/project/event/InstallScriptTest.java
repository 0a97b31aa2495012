/*
 * Each test sets up temporary folders and a registry file, builds Services on that file with the
 * product property displayName set to Tool, fires one InstallScript event on a job thread through
 * Dialogs.answer, and clicks the listed buttons on the dialogs the event shows. It then checks the
 * file system and the registry as re-read from the file. setUp must run before registry(), because
 * registry() writes the desktop and start menu paths into the file. registry() must run before a
 * test builds its context, because services stays null until then. The number of buttons passed is
 * the number of dialogs the test expects.
 */
package com.installshield.project.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.installshield.event.product.ProductInstallContext;
import com.installshield.event.wizard.WizardContext;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.Services;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Fires InstallScript's events as the installer does, with the stand-in services on a temporary
 * registry file and folders.
 */
public class InstallScriptTest
{
    /**
     * The opening of a key header line in the registry file's format, "[" then the root number and
     * a backslash; PRODUCT_KEY adds the product key path and "]" so it opens the product key.
     */
    private static final String ROOT = "[" + InstallerConstants.WINREG_ROOT + "\\";
    private static final String PRODUCT_KEY = ROOT + InstallerConstants.WINREG_PRODUCT_GUID_KEY + "]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own
     * InstallScript.
     */
    private final InstallScript script = new InstallScript();
    private File registryFile;
    private File desktop;
    private File startMenu;
    private Services services;

    @Before
    public void setUp() throws IOException
    {
        // The file is only named here; registry() creates it.
        registryFile = new File(tmp.getRoot(), "registry.txt");
        desktop = tmp.newFolder("Desktop");
        startMenu = tmp.newFolder("Start Menu");
    }

    /** Writes the shell folders and these lines to the registry file, and builds the services on it. */
    private void registry(String... lines) throws IOException
    {
        // Every registry starts with the shell folders key, whose Common Desktop and Common Start
        // Menu values point at this test's temporary folders, so shortcuts are looked for and made
        // there.
        List<String> all = new ArrayList<>(Arrays.asList(
            ROOT + InstallerConstants.WINREG_SHELL_FOLDERS_KEY + "]",
            "Common Desktop=" + desktop,
            "Common Start Menu=" + startMenu));
        all.addAll(Arrays.asList(lines));
        // Files.write replaces any earlier content. The file must be written before the registry
        // service below is made, because that service reads the file only when it is constructed.
        Files.write(registryFile.toPath(), all);
        Map<String, Object> byName = new HashMap<>();
        byName.put("win32RegistryService", new Win32RegistryService(registryFile.toPath()));
        byName.put("fileService", new FileService());
        Map<String, String> properties = new HashMap<>();
        // The installedProduct tests expect DisplayName Tool and the product folder at Program
        // Files/Tool under the temporary root.
        properties.put("displayName", "Tool");
        properties.put("absoluteInstallLocation", new File(tmp.getRoot(), "Program Files").getPath());
        services = new Services(byName, properties);
    }

    /** The registry as written back to its file. */
    private Win32RegistryService saved() throws IOException
    {
        // A fresh service reads only what was written back to the file, so assertions see the
        // saved registry and not the live service's memory.
        return new Win32RegistryService(registryFile.toPath());
    }

    private File file(File folder, String name) throws IOException
    {
        // Creates the missing parent folders and writes the file's own name as its single line.
        // For example, file(desktop, "Tool.lnk") gives a file holding "Tool.lnk", which lets a
        // copy of a shortcut be told apart by its content.
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Collections.singletonList(name));
        return file;
    }

    private static String resolve(String key)
    {
        // Reads the text of the key from the WizardResources bundle through ResourceBundle; a key
        // that is not in the bundle throws MissingResourceException.
        return LocalizedStringResolver.resolve("com.installshield.wizard.i18n.WizardResources", key);
    }

    @Test
    public void beginInstallRemovesThePreviousInstallationWhenAnsweredYes() throws Exception
    {
        File oldInstall = new File(tmp.getRoot(), "old/Tool");
        file(oldInstall, "lib/tool.jar");
        File desktopShortcut = file(desktop, "Tool.lnk");
        File startMenuShortcut = file(startMenu, "Tool.lnk");
        File programs = new File(startMenu, "Programs/Tool");
        file(programs, "Readme.lnk");
        File logFile = file(tmp.newFolder("logs"), "install.log");
        // Both Cisco keys sit under Software\Cisco. keyExists also counts keys below the one asked
        // for, so the check on Software\Cisco passes only if neither key remains.
        registry(
            PRODUCT_KEY, "InstallLocation=" + oldInstall, "DisplayName=Tool", "LogFile=" + logFile,
            ROOT + "Software\\Cisco\\CiscoNetworkAssistant]", "Version=1",
            ROOT + "Software\\Cisco\\Cisco Network Assistant]", "Version=1");

        // Exactly one dialog, the warning, is expected; a second dialog would block the job until
        // task.get times out.
        List<String> texts = Dialogs.answer(() -> script.onBeginInstall(new WizardContext(services)), "Yes");

        assertEquals(Arrays.asList(resolve("CustomString.previousInstallationWarning")), texts);
        assertFalse(oldInstall.exists());
        assertFalse(desktopShortcut.exists());
        assertFalse(startMenuShortcut.exists());
        assertFalse(programs.exists());
        // Checks that the log file's whole folder was removed, not only the file.
        assertFalse(logFile.getParentFile().exists());
        Win32RegistryService saved = saved();
        assertFalse(saved.keyExists(InstallerConstants.WINREG_ROOT, "Software\\Cisco"));
        assertFalse(saved.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
        assertTrue(saved.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_SHELL_FOLDERS_KEY));
    }

    @Test
    public void beginInstallRemovesTheEntryOfAPreviousInstallationWhoseFolderIsGone() throws Exception
    {
        File desktopShortcut = file(desktop, "Tool.lnk");
        // The InstallLocation folder is never created, so only the shortcut and the registry entry
        // can be removed.
        registry(PRODUCT_KEY, "InstallLocation=" + new File(tmp.getRoot(), "gone/Tool"), "DisplayName=Tool");

        Dialogs.answer(() -> script.onBeginInstall(new WizardContext(services)), "Yes");

        assertFalse(desktopShortcut.exists());
        assertFalse(saved().keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }

    /** Run in a second JVM: locks the file named by its argument until its input ends. */
    public static final class LockHolder
    {
        /**
         * Opens the file for writing and takes an exclusive lock, then prints "locked". The lock
         * is held until System.in.read returns, at a first byte or at the end of input, and
         * try-with-resources then closes the channel and frees the lock.
         */
        public static void main(String[] args) throws IOException
        {
            try (FileChannel channel = FileChannel.open(Paths.get(args[0]), StandardOpenOption.WRITE))
            {
                channel.lock();
                System.out.println("locked");
                System.in.read();
            }
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void beginInstallStopsWhenAnotherProgramLocksAFileOfThePreviousInstallation() throws Exception
    {
        File oldInstall = new File(tmp.getRoot(), "old/Tool");
        File jar = file(oldInstall, "lib/tool.jar");
        registry(PRODUCT_KEY, "InstallLocation=" + oldInstall, "DisplayName=Tool");
        // The lock is taken in a second JVM because a FileLock is held on behalf of the whole JVM
        // that owns it, so a lock taken in this JVM would not act like another program's lock. The
        // child uses the same java binary and class path so it can load LockHolder.
        Process holder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), LockHolder.class.getName(), jar.getPath()).start();
        // The installer ends the JVM here; the exit is turned into an error that ends the job instead.
        System.setSecurityManager(new SecurityManager()
        {
            // An empty checkPermission allows everything else the test and the job do; only exit
            // is turned into an error.
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status)
            {
                throw new Error("exit " + status);
            }
        });
        try
        {
            // Waits for the first byte of "locked", so the lock is held before the job starts;
            // without this wait the job could delete the jar first.
            assertEquals('l', holder.getInputStream().read());
            // "Yes" answers the warning, and "OK" answers a second dialog that comes before the
            // exit. The Error thrown by checkExit ends the job thread, and task.get wraps it in an
            // ExecutionException.
            Dialogs.answer(() -> script.onBeginInstall(new WizardContext(services)), "Yes", "OK");
            fail("the installer went on");
        }
        catch (ExecutionException e)
        {
            // "exit 0" shows that the job ended through System.exit(0) and not through some other
            // failure.
            assertEquals("exit 0", e.getCause().getMessage());
        }
        finally
        {
            // Restored in finally so later tests do not run under this security manager; destroy
            // ends the child JVM, which frees the lock.
            System.setSecurityManager(null);
            holder.destroy();
        }
        // Stopping must leave both the locked jar and the product key as they were.
        assertTrue(jar.exists());
        assertTrue(saved().keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }

    @Test
    public void beginInstallLeavesAnEntryWithoutDisplayNameAlone() throws Exception
    {
        File oldInstall = tmp.newFolder("old");
        registry(PRODUCT_KEY, "InstallLocation=" + oldInstall);

        // No buttons are given, so the event is expected to show no dialog; answer only waits for
        // the job to end.
        Dialogs.answer(() -> script.onBeginInstall(new WizardContext(services)));

        assertTrue(oldInstall.exists());
        assertTrue(saved().keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }

    @Test
    public void installedProductWritesTheUninstallEntryAndCopiesTheShortcut() throws Exception
    {
        File product = new File(tmp.getRoot(), "Program Files/Tool");
        // startup.properties holds only PRODUCT_VERSION, which should come back as DisplayVersion
        // 3.1.
        Files.createDirectories(new File(product, "startup").toPath());
        Files.write(new File(product, "startup/startup.properties").toPath(),
            Collections.singletonList("PRODUCT_VERSION=3.1"));
        File startMenuShortcut = file(startMenu, "Tool.lnk");
        // The registry holds no product key here, so the event itself must create the key it
        // writes into.
        registry();

        List<String> texts =
            Dialogs.answer(() -> script.onInstalledProduct1(new ProductInstallContext(services)), "OK", "OK");

        // Without JAVAPATH, CLASSPATH and MERGECLASS the merge cannot run, and both dialogs say so.
        assertTrue(texts.get(0), texts.get(0).contains("Problem in reading startup properties"));
        assertEquals("Problem in PostInstallCustomActions", texts.get(1));
        Win32RegistryService saved = saved();
        String key = InstallerConstants.WINREG_PRODUCT_GUID_KEY;
        assertEquals("Tool", saved.getStringValue(InstallerConstants.WINREG_ROOT, key, "DisplayName", false));
        assertEquals(product.getPath(), saved.getStringValue(InstallerConstants.WINREG_ROOT, key, "InstallLocation", false));
        assertEquals("3.1", saved.getStringValue(InstallerConstants.WINREG_ROOT, key, "DisplayVersion", false));
        // The desktop copy must have the same content as the start menu shortcut, which file() set
        // to "Tool.lnk".
        assertEquals(Files.readAllLines(startMenuShortcut.toPath()),
            Files.readAllLines(new File(desktop, "Tool.lnk").toPath()));
    }

    @Test
    public void installedProductRunsTheMergeProgramWithEachPathAsOneArgument() throws Exception
    {
        File product = new File(tmp.getRoot(), "Program Files/Tool");
        // file() creates the startup folder and the file, and the next call replaces its content
        // with the three properties the merge needs.
        Files.write(file(product, "startup/startup.properties").toPath(),
            Arrays.asList("JAVAPATH=bin/merge", "CLASSPATH=lib/merge.jar", "MERGECLASS=Merge"));
        File merge = file(product, "bin/merge");
        // The script writes each argument it gets on its own line to "arguments" in its working
        // directory, so the test reads that file from the product folder. It needs a POSIX shell
        // at /bin/sh.
        Files.write(merge.toPath(), Arrays.asList("#!/bin/sh", "printf '%s\\n' \"$@\" > arguments"));
        merge.setExecutable(true);
        file(startMenu, "Tool.lnk");
        registry();

        Dialogs.answer(() -> script.onInstalledProduct1(new ProductInstallContext(services)));

        // The product path contains the space in "Program Files". Four lines here mean the paths
        // were passed as whole arguments; splitting the command at spaces would give more lines.
        assertEquals(Arrays.asList("-DROOTDIR=" + product, "-classpath", product + "/lib/merge.jar", "Merge"),
            Files.readAllLines(new File(product, "arguments").toPath()));
    }

    @Test
    public void installedProductWithoutStartupPropertiesSaysWhatIsMissing() throws Exception
    {
        // No product folder or startup.properties is created at all.
        registry();

        List<String> texts =
            Dialogs.answer(() -> script.onInstalledProduct1(new ProductInstallContext(services)), "OK", "OK");

        assertTrue(texts.get(0), texts.get(0).contains("startup.properties"));
        // DisplayName is still saved even though the startup properties could not be read.
        assertEquals("Tool",
            saved().getStringValue(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY, "DisplayName", false));
    }

    @Test
    public void endInstallRemovesTheTemporaryProductKeyOnly() throws Exception
    {
        registry(
            ROOT + InstallerConstants.WINREG_TEMPORARY_PRODUCT_GUID_KEY + "]", "DisplayName=Tool",
            PRODUCT_KEY, "DisplayName=Tool");

        Dialogs.answer(() -> script.onEndInstall(new WizardContext(services)));

        Win32RegistryService saved = saved();
        assertFalse(saved.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_TEMPORARY_PRODUCT_GUID_KEY));
        assertTrue(saved.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }

    @Test
    public void beginUninstallDeletesADeletableLockFileWithoutADialog() throws Exception
    {
        File install = tmp.newFolder("installed");
        File lock = file(install, "utilities/LOCK");
        // The location goes through "..", an unnormalized path to the same folder, and the LOCK
        // file must still be found and deleted without any dialog.
        registry(PRODUCT_KEY, "InstallLocation=" + install + "/../installed");

        Dialogs.answer(() -> script.onBeginUninstall(new WizardContext(services)));

        assertFalse(lock.exists());
    }

    @Test
    public void endUninstallRemovesTheDesktopShortcutCopyAndTheProductKey() throws Exception
    {
        File desktopShortcut = file(desktop, "Tool.lnk");
        registry(PRODUCT_KEY, "DisplayName=Tool");

        // This runs PostUninstallCustomActions' path with both the DisplayName value and the
        // Common Desktop value present.
        Dialogs.answer(() -> script.onEndUninstall(new WizardContext(services)));

        assertFalse(desktopShortcut.exists());
        assertFalse(saved().keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }

    @Test
    public void endUninstallKeepsTheProductKeyWhenTheShortcutCannotBeDeleted() throws Exception
    {
        // A folder that is not empty cannot be deleted, even by root.
        File desktopShortcut = new File(desktop, "Tool.lnk");
        // file() creates Tool.lnk as a folder holding a file named inside, so File.delete on
        // Tool.lnk fails.
        file(desktopShortcut, "inside");
        registry(PRODUCT_KEY, "DisplayName=Tool");

        List<String> texts = Dialogs.answer(() -> script.onEndUninstall(new WizardContext(services)), "OK");

        assertEquals("Could not delete " + desktopShortcut, texts.get(0));
        // finish returns at the failed delete before deleteKey, so the key must still be there.
        assertTrue(saved().keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_KEY));
    }
}
