package com.installshield.project.event;

import com.installshield.event.wizard.WizardContext;
import com.installshield.wizard.platform.win32.Win32RegistryService;

import java.io.File;

/**
 * Undoes what PostInstallCustomActions added and the framework does not remove: the copy of the
 * product's shortcut on the all users desktop, and the product's uninstall registry key. finish
 * returns true only if both are gone.
 */
public class PostUninstallCustomActions
{
	private WizardContext context = null;
	private String defaultErrorMessage = "Unable to finish PostUninstallCustomActions ";
	private String defaultErrorDialogTitle = "Error: PostUninstallCustomActions";
	private String fileSeparator = System.getProperty("file.separator");

	public PostUninstallCustomActions(WizardContext context)
	{
		this.context = context;
	}

	public boolean finish()
	{
		try
		{
			Win32RegistryService registryService =
				(Win32RegistryService) (context.getServices().getService(
					"win32RegistryService"));
			String key = InstallerConstants.WINREG_PRODUCT_GUID_KEY;
			if (registryService.keyExists(InstallerConstants.WINREG_ROOT, key))
			{
				// The shortcut is named after the DisplayName that PostInstallCustomActions wrote,
				// so it is read before the key is deleted.
				String productDisplayName =
					registryService.getStringValue(
						InstallerConstants.WINREG_ROOT,
						key,
						InstallerConstants.WINREG_SUBKEY_DISPLAY_NAME,
						false);
				String allUsersDesktop =
					registryService.getStringValue(
						InstallerConstants.WINREG_ROOT,
						InstallerConstants.WINREG_SHELL_FOLDERS_KEY,
						InstallerConstants.WINREG_SUBKEY_COMMON_DESKTOP,
						false);
				if ((productDisplayName != null) && (allUsersDesktop != null))
				{
					File desktopShortcut =
						new File(
							allUsersDesktop
								+ fileSeparator
								+ productDisplayName
								+ ".lnk");
					if (desktopShortcut.exists() && !desktopShortcut.delete())
					{
						InstallerOptionPane.showErrorDialog(
							null,
							defaultErrorDialogTitle,
							"Could not delete " + desktopShortcut);
						return false;
					}
				}
				// Deleted through its parent, as InstallScript deletes the product key.
				registryService.deleteKey(
					InstallerConstants.WINREG_ROOT,
					InstallerConstants.WINREG_PRODUCT_GUID_PARENT_KEY,
					InstallerConstants.WINREG_PRODUCT_GUID_VALUE,
					false);
			}
			return true;
		}
		catch (Exception e)
		{
			String m = e.getMessage();
			if (m == null)
			{
				m = defaultErrorMessage;
			}
			InstallerOptionPane.showErrorDialog(
				null,
				defaultErrorDialogTitle,
				m);
		}
		return false;
	}
}
