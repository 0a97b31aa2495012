/*
 * Stand-in for the installer framework's start: reads the registry file, builds the services and
 * the contexts, creates InstallScript and fires its events in installer order. It copies no
 * product files.
 *
 *   install REGISTRY_FILE DISPLAY_NAME INSTALL_DIR
 *   uninstall REGISTRY_FILE
 */
package com.installshield.wizard;

import com.installshield.event.product.ComponentInstallContext;
import com.installshield.event.product.ProductInstallContext;
import com.installshield.event.wizard.WizardContext;
import com.installshield.project.event.InstallScript;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.Services;
import com.installshield.wizard.service.file.FileService;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts exactly four arguments for install or two for uninstall, and otherwise prints usage and
 * exits with status 2. The displayName and absoluteInstallLocation product properties are set only
 * on install, and uninstall fires only the begin and end events.
 */
public class Installer
{
    public static void main(String[] args) throws Exception
    {
        boolean install = args.length == 4 && args[0].equals("install");
        if (!install && !(args.length == 2 && args[0].equals("uninstall")))
        {
            System.err.println("usage: install REGISTRY_FILE DISPLAY_NAME INSTALL_DIR | uninstall REGISTRY_FILE");
            System.exit(2);
        }
        Map<String, Object> services = new HashMap<>();
        services.put("win32RegistryService", new Win32RegistryService(Paths.get(args[1])));
        services.put("fileService", new FileService());
        Map<String, String> productProperties = new HashMap<>();
        if (install)
        {
            productProperties.put("displayName", args[2]);
            productProperties.put("absoluteInstallLocation", args[3]);
        }
        Services servicesObject = new Services(services, productProperties);
        WizardContext wizardContext = new WizardContext(servicesObject);
        InstallScript script = new InstallScript();
        if (install)
        {
            ProductInstallContext productContext = new ProductInstallContext(servicesObject);
            ComponentInstallContext componentContext = new ComponentInstallContext();
            script.onBeginInstall(wizardContext);
            script.onInstallingProduct1(productContext);
            script.onInstallingTestProjectComp(componentContext);
            script.onInstalledTestProjectComp(componentContext);
            script.onInstalledProduct1(productContext);
            script.onEndInstall(wizardContext);
        }
        else
        {
            script.onBeginUninstall(wizardContext);
            script.onEndUninstall(wizardContext);
        }
        System.exit(0);
    }
}
