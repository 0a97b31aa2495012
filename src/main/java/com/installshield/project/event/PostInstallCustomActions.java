/*
 * Registers the installed product under the Windows uninstall registry key, copies its start menu
 * shortcut to the all-users desktop, and then runs a merge step as a separate Java process. finish
 * is the only entry point: it sets registryService, productInstallationPath, installLogFilePath
 * and props before updateShortcuts and completePackageMerge read them, so those helpers depend on
 * finish running first. errorBuffer collects merge diagnostics from the main thread and from the
 * two stream reader threads, and finish shows it in one error dialog when the merge fails. Most
 * other failures raise their own error dialog through InstallerOptionPane and make finish return
 * false.
 */
package com.installshield.project.event;

import com.installshield.event.product.ProductInstallContext;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizard.service.log.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class PostInstallCustomActions
{
	/**
	 * Supplies the services (registry, file) and expands $P(...) expressions into product values.
	 */
	private ProductInstallContext context = null;
	private LogService logService = null;
	/**
	 * Looked up at the start of finish; every registry helper below uses it, so none of them can
	 * run before finish has set it.
	 */
	private Win32RegistryService registryService = null;
	private String defaultErrorMessage = "Unable to finish PostInstallCustomActions ";
	private String defaultErrorDialogTitle = "Error: PostInstallCustomActions";
	/**
	 * The install location joined with the display name; completePackageMerge uses it as the
	 * working directory and as the prefix for the Java and classpath entries.
	 */
	private String productInstallationPath = null;
	/**
	 * Read only when the merge process exits with a nonzero status, to copy its lines into
	 * errorBuffer.
	 */
	private String installLogFilePath = null;
	private String fileSeparator = System.getProperty("file.separator");
	/**
	 * Loaded from startup.properties in finish; provides PRODUCT_VERSION and the JAVAPATH,
	 * CLASSPATH and MERGECLASS merge settings.
	 */
	private Properties props = null;
	/**
	 * Becomes the text of the failure dialog; holds the merge command parts, process output, exit
	 * code and log lines.
	 */
	private StringBuffer errorBuffer = new StringBuffer("");

	public PostInstallCustomActions(ProductInstallContext context)
	{
		this.context = context;
	}

	/**
	 * Returns true only when the shortcut copy and the merge both succeed; every other path
	 * returns false, usually after showing an error dialog.
	 */
	public boolean finish()
	{
		try
		{			
			registryService =
				(Win32RegistryService) (context.getServices().getService(
					"win32RegistryService"));
			// Creates the product key under Uninstall when it is missing, so the value writes that
			// follow have a key to land in.
			if (!registryService
				.keyExists(
					InstallerConstants.WINREG_ROOT,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}"))
			{
				registryService.createKey(
					InstallerConstants.WINREG_ROOT,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall",
					"{397FF711-8BD9-4388-ADFC-2A878B83F018}");
			}
			// A failed write shows a dialog inside setSubKeyStringValue but does not stop finish,
			// so the remaining values are still attempted.
			setSubKeyStringValue(
				"ProductGuid",
				"{397FF711-8BD9-4388-ADFC-2A878B83F018}");
			setSubKeyStringValue("Publisher", "Example Vendor, Inc");
			setSubKeyStringValue(
				"Contact",
				"USA/Canada: 1 800 555 0100 EMEA: +00 0 555 01 01 Asia-Pacific: +00 0 5550 0102 Australia: 1 800 555 0103 ");
			setSubKeyStringValue(
				"HelpLink",
				"http://www.vendor.example/techsupport");
			setSubKeyStringValue(
				"HelpTelephone",
				"Use the Service Request Tool from the above link to create a service request with the Example Vendor Technical Assistance Center (TAC).");
			// The display name is used three times: as a registry value, as the last folder of the
			// install path, and as the shortcut file name.
			String productDisplayName =
				context.getServices().resolveString("$P(displayName)");
			setSubKeyStringValue("DisplayName", productDisplayName);

			String productInstallationDirectory =
				context.getServices().resolveString(
					"$P(absoluteInstallLocation)");
			// For example, a location of C:\Apps and a display name of Tool give C:\Apps\Tool.
			productInstallationPath =
				productInstallationDirectory
					+ fileSeparator
					+ productDisplayName;
			setSubKeyStringValue("InstallLocation", productInstallationPath);

			String startupPropertiesPath =
				productInstallationPath
					+ fileSeparator
					+ "startup"
					+ fileSeparator
					+ "startup.properties";
			installLogFilePath =
				productInstallationPath
					+ fileSeparator
					+ "startup"
					+ fileSeparator
					+ "install.log";
			// A missing or unreadable file throws here and lands in the outer catch, ending finish
			// with false before any shortcut or merge work; the finally still closes the stream if
			// load fails.
			File startupPropertiesFile = new File(startupPropertiesPath);
			FileInputStream input = new FileInputStream(startupPropertiesFile);
			props = new Properties();
			try
			{
				props.load(input);
			}
			finally
			{
				input.close();
			}

			String productVersion = props.getProperty("PRODUCT_VERSION");
			// Falls back to the constant when startup.properties has no PRODUCT_VERSION entry.
			if (productVersion == null)
			{
				productVersion = InstallerConstants.DEFAULT_PRODUCT_VERSION;
			}
			setSubKeyStringValue("DisplayVersion", productVersion);

			StringBuffer iconPathBuffer = new StringBuffer("");
			iconPathBuffer.append(productInstallationPath);
			// These suffixes use literal backslashes rather than fileSeparator, so they only form
			// valid paths on Windows.
			iconPathBuffer.append("\\startup\\application.ico");
			setSubKeyStringValue("DisplayIcon", iconPathBuffer.toString());

			StringBuffer uninstallCommandBuffer = new StringBuffer("");
			uninstallCommandBuffer.append(productInstallationPath);
			uninstallCommandBuffer.append("\\utilities\\uninstall\\uninstall.exe");
			setSubKeyStringValue("UninstallString", uninstallCommandBuffer.toString());

			StringBuffer prelaunchCommandBuffer = new StringBuffer("");
			prelaunchCommandBuffer.append(productInstallationPath);
			prelaunchCommandBuffer.append("\\utilities\\prelaunch\\prelaunch.exe");
			setSubKeyStringValue("LaunchString", prelaunchCommandBuffer.toString());

			// Must follow the DisplayName write, because updateShortcuts reads the display name
			// back from the registry.
			if (!updateShortcuts())
			{
				return false;
			}

			// Run the merge process
			boolean mergeSuccess = completePackageMerge();
			if (mergeSuccess)
			{
				return mergeSuccess;
			}
			else
			{
				InstallerOptionPane.showErrorDialog(
					null,
					defaultErrorDialogTitle,
					errorBuffer.toString());
				return false;
			}

		}
		catch (Exception e)
		{
			// Exceptions without a message fall back to the default error text so the dialog is
			// never empty.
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

	/**
	 * Builds a java command from JAVAPATH, CLASSPATH and MERGECLASS, runs it in the install
	 * directory and waits for it; returns true only on exit status 0, otherwise leaves the reason
	 * in errorBuffer.
	 */
	private boolean completePackageMerge()
	{
		// A null environment makes the child process inherit the installer's environment.
		String[] env = null;
		File directory = new File(productInstallationPath);

		String javaPath = props.getProperty("JAVAPATH");
		String classPath = props.getProperty("CLASSPATH");
		String mergeClass = props.getProperty("MERGECLASS");
		// If any of the three settings is absent, no process is started and a properties problem
		// is recorded instead.
		if ((javaPath != null)
			&& (classPath != null)
			&& (mergeClass != null))
		{

			// For example, a CLASSPATH of lib\merge.jar becomes C:\Apps\Tool\lib\merge.jar when
			// the install path is C:\Apps\Tool.
			String classPathValueString =
				productInstallationPath + fileSeparator + classPath;
			String javaPathString =
				productInstallationPath + fileSeparator + javaPath;
			String classPathPropertyString = "-classpath";
			// Passes the install root to the merge class as the ROOTDIR system property.
			String rootDirPropertyString = "-DROOTDIR=" + productInstallationPath;
			// The command parts are recorded before the run so that any failure dialog shows
			// exactly what was executed.
			errorBuffer.append(
				" javaPathString "
					+ javaPathString
					+ "\n ");
			errorBuffer.append(
				" rootDirPropertyString "
					+ rootDirPropertyString
					+ "\n ");
			errorBuffer.append(
				" classPathPropertyString "
					+ classPathPropertyString
					+ "\n ");
			errorBuffer.append(
				" classPathValueString "
					+ classPathValueString
					+ "\n ");
			errorBuffer.append(
				" mergeClassValueString "
					+ mergeClass
					+ "\n ");
			// Each part is one argument, so a path with spaces stays whole.
			String[] runTimeCommandStringArray =
				{
					javaPathString,
					rootDirPropertyString,
					classPathPropertyString,
					classPathValueString,
					mergeClass };

			try
			{
				Runtime rt = Runtime.getRuntime();
				Process process =
					rt.exec(runTimeCommandStringArray, env, directory);

				// Handle merge stderr or status in separate thread
				StreamHandlerUtility errorStreamHandler =
					new StreamHandlerUtility(process.getErrorStream());
				// Both stderr and stdout are drained on their own threads so the child cannot
				// block on a full pipe while waitFor is waiting.
				errorStreamHandler.start();

				StreamHandlerUtility outputStreamHandler =
					new StreamHandlerUtility(process.getInputStream());
				outputStreamHandler.start();

				// Blocks until the merge process exits.
				int statusExitValue = process.waitFor();
				// Both readers finish the process output before anything more is appended.
				errorStreamHandler.join();
				outputStreamHandler.join();
				errorBuffer.append(
					" Exit value of merge process was "
						+ statusExitValue
						+ " \n ");
				if (statusExitValue == 0)
				{
					return true;
				}
				else
				{
					// On failure, install.log is copied into errorBuffer line by line so the
					// dialog shows the merge's own errors.
					File file = new File(installLogFilePath);
					if (file != null && file.exists() && file.canRead())
					{
						RandomAccessFile raf =
							new RandomAccessFile(file, "r");
						try
						{
							String record = raf.readLine();

							while (record != null)
							{
								errorBuffer.append(record);
								errorBuffer.append("\n");
								record = raf.readLine();
							}
						}
						catch (Exception e)
						{
							// A read error partway through keeps the lines already copied and adds
							// the exception message.
							errorBuffer.append(e.getMessage() + " ");
						}
						finally
						{
							if (raf != null)
							{
								raf.close();
							}
						}
					}
					else
					{
						errorBuffer.append(
							"Could not find install.log to read merge errors");
					}
					return false;
				}
			}
			catch (Throwable e)
			{
				// Covers exec failures, interruption while waiting and I/O errors; in each case
				// the method ends by returning false.
				String message = e.getMessage();
				if (message == null)
				{
					message =
						"Could not complete merge operation due to exception in Runtime.getRuntime().exec";

				}
				errorBuffer.append(message + " ");
			}

		}
		else
		{
			errorBuffer.append("Could not complete merge operation ");
			errorBuffer.append("Problem in reading startup properties ");

		}
		return false;
	}

	/**
	 * Writes one string value under the product's uninstall key; on failure it shows a dialog and
	 * returns normally, so the caller keeps going.
	 */
	private void setSubKeyStringValue(String subKeyName, String subKeyValue)
	{
		try
		{
			// Every uninstall value goes under the same root and the same product key created in
			// finish.
			registryService.setStringValue(
				InstallerConstants.WINREG_ROOT,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}",
				subKeyName,
				false,
				subKeyValue);
		}
		catch (Exception e)
		{
			String m = e.getMessage();
			if (m == null)
			{
				m = defaultErrorMessage + " setSubKeyStringValue";
			}
			InstallerOptionPane.showErrorDialog(
				null,
				defaultErrorDialogTitle,
				m);
		}

	}

	/*
	 * Copies the product's start menu shortcut to the all users desktop
	 */
	private boolean updateShortcuts()
	{
		// Status becomes true only when copyFile returns 0; if the start menu shortcut does not
		// exist, it returns false without any dialog, and finish treats that as failure.
		boolean status = false;
		int updateStatus = -1;
		String allUsersDesktop = this.getAllUsersDesktopPath();
		String allUsersStartMenu = this.getAllUsersStartMenuPath();
		String productDisplayName = this.getProductDisplayName();

		try
		{
			// If any of the three lookups returned null, the dialog text concatenates all three so
			// the missing one can be spotted.
			if ((allUsersStartMenu != null)
				&& (productDisplayName != null)
				&& (allUsersDesktop != null))
			{
				String sourcePath =
					allUsersStartMenu
						+ System.getProperty("file.separator")
						+ productDisplayName
						+ ".lnk";
				File checkShortcut = new File(sourcePath);
				if (checkShortcut.exists())
				{
					String destinationPath =
						allUsersDesktop
							+ System.getProperty("file.separator")
							+ productDisplayName
							+ ".lnk";
					updateStatus =
						((FileService) (context
							.getServices()
							.getService("fileService")))
							.copyFile(
							sourcePath,
							destinationPath,
							true);
					// Any nonzero status from copyFile counts as failure.
					if (updateStatus != 0)
					{
						InstallerOptionPane.showErrorDialog(
							null,
							defaultErrorDialogTitle,
							"Failed to copy shortcut to desktop");
					}
					else if (updateStatus == 0)
					{
						status = true;
					}
				}
			}
			else
			{
				String m =
					" some null in  "
						+ allUsersDesktop + allUsersStartMenu + productDisplayName;
				InstallerOptionPane.showErrorDialog(
					null,
					defaultErrorDialogTitle,
					m);
			}
		}
		catch (Exception e)
		{
			String m = e.getMessage();
			if (m == null)
			{
				m = defaultErrorMessage + " setSubKeyStringValue";
			}
			InstallerOptionPane.showErrorDialog(
				null,
				defaultErrorDialogTitle,
				m);
		}
		return status;
	}

	/**
	 * Reads Common Desktop from the Shell Folders key; returns null when the key or value is
	 * absent or the registry call throws.
	 */
	private String getAllUsersDesktopPath()
	{
		String desktopPath = null;

		try
		{
			if (registryService.keyExists(
				InstallerConstants.WINREG_ROOT,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders")
				&& registryService.valueExists(
					InstallerConstants.WINREG_ROOT,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
					"Common Desktop"))
			{
				desktopPath =
					registryService.getStringValue(
						InstallerConstants.WINREG_ROOT,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
						"Common Desktop",
						false);
			}
		}
		catch (Exception e)
		{
			desktopPath = null;
		}
		return desktopPath;
	}

	/**
	 * Prefers Common Start Menu, otherwise derives the path from Common Desktop. Exceptions are
	 * swallowed, and the method returns whatever startMenuPath held at that point, which is null
	 * if nothing was read.
	 */
	private String getAllUsersStartMenuPath()
	{
		String startMenuPath = null;

		try
		{
			if (registryService.keyExists(
				InstallerConstants.WINREG_ROOT,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders"))
			{
				if (registryService.valueExists(
					InstallerConstants.WINREG_ROOT,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
					"Common Start Menu"))
				{
					startMenuPath =
						registryService.getStringValue(
							InstallerConstants.WINREG_ROOT,
							"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
							"Common Start Menu",
							false);
				}
				else if (
					registryService.valueExists(
						InstallerConstants.WINREG_ROOT,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
						"Common Desktop"))
				{
					startMenuPath =
						registryService.getStringValue(
							InstallerConstants.WINREG_ROOT,
							"Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders",
							"Common Desktop",
							false);
					// The suffix "Desktop" is 7 characters. For example, "C:\Documents and
					// Settings\All Users\Desktop" becomes "C:\Documents and Settings\All Users\",
					// and appending gives "C:\Documents and Settings\All Users\Start Menu".
					startMenuPath =
						startMenuPath
							.substring(
								0,
								startMenuPath.length()
									- "Desktop".length());
					startMenuPath += "Start Menu";
				}
			}
		}
		catch (Exception e)
		{}

		return startMenuPath;

	}

	/**
	 * Reads back the DisplayName that finish wrote under the product key; returns null when it is
	 * absent or the lookup throws.
	 */
	private String getProductDisplayName()
	{
		String displayName = null;

		try
		{
			if (registryService.keyExists(
				InstallerConstants.WINREG_ROOT,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}")
				&& registryService.valueExists(
					InstallerConstants.WINREG_ROOT,
					"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}",
					"DisplayName"))
			{
				displayName =
					registryService.getStringValue(
						InstallerConstants.WINREG_ROOT,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}",
						"DisplayName",
						false);
			}
		}
		catch (Exception e)
		{
			displayName = null;
		}

		return displayName;

	}

	/**
	 * Class to handle stream output while waiting for runtime process
	 */
	class StreamHandlerUtility extends Thread
	{
		/**
		 * The child process stream that run drains until end of stream.
		 */
		private InputStream iStream;
		private OutputStream oStream;
		private InputStreamReader isr = null;
		private BufferedReader br = null;

		/**
		 * Used for both process streams; the second stream argument is left null.
		 */
		StreamHandlerUtility(InputStream iStream)
		{
			this(iStream, null);
		}

		StreamHandlerUtility(
			InputStream iStream,
			OutputStream oStream)
		{
			this.iStream = iStream;
			this.oStream = oStream;
		}

		/**
		 * Appends each line plus " \n " to the shared errorBuffer in a single call; since
		 * StringBuffer methods are synchronized, lines from the two readers interleave whole. A
		 * read error adds its message when it has one, and closing the reader also closes the
		 * process stream.
		 */
		public void run()
		{
			try
			{
				isr = new InputStreamReader(iStream);
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null)
				{
					errorBuffer.append(line + " \n ");
				}
			}
			catch (Throwable ioe)
			{
				if (ioe.getMessage() != null)
				{
					errorBuffer.append(ioe.getMessage() + " \n ");
				}
			}
			finally
			{
				try
				{
					if (isr != null)
					{
						isr.close();
					}
				}
				catch (Exception e)
				{}
			}
		}
	}

}
