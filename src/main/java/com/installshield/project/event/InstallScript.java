package com.installshield.project.event;

import com.installshield.event.product.ComponentInstallContext;
import com.installshield.event.product.ProductInstallContext;
import com.installshield.event.wizard.WizardContext;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.platform.win32.Win32RegistryService;
import com.installshield.wizard.service.file.FileService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import javax.swing.JFrame;

public class InstallScript
{
    private final String DEFAULT_PRODUCT_VERSION = "2.0";
    private FileOutputStream logfile = null;
    private JFrame parent = null;
    /**
     * Resolved once at construction and used as the title of every dialog this class shows.
     */
    private String title = LocalizedStringResolver.resolve( "com.installshield.wizard.i18n.WizardResources",  "installer");
    private String defaultErrorMessage = "Error: InstallScript";
    //default file seperator
    private String fileSeparator = System.getProperty("file.separator");

    public void onInstallingProduct1( ProductInstallContext context ){}

    public void onInstalledProduct1( ProductInstallContext context )
    {
    		// Register Windows install details
        appUpdateWindowsRegistry( context );
    }

    public void onInstallingTestProjectComp( ComponentInstallContext context ){}
    public void onInstalledTestProjectComp( ComponentInstallContext context ){}

    /**
     * The previous-installation check runs first so that declining removal exits before the
     * partitions are read. Exceptions are ignored and installation continues.
     */
    public void onBeginInstall( WizardContext context )
    {
        try
        {
            //Check if the product is already installed
            appCheckPreviousInstallation(context);

            //Check the free space availble in all local partitions
            appCheckSystemPartitions(context);
        }
        catch ( Exception e ){}
    }




    /**
     * Existence is tested on the full key path, but deleteKey takes the parent key and the child
     * name.
     */
    public void onEndInstall( WizardContext context )
    {
		    //Delete the temporary GUID registry key
				try
				{
            Win32RegistryService registryService = (Win32RegistryService)context.getServices().getService( "win32RegistryService" );
            String key = InstallerConstants.WINREG_TEMPORARY_PRODUCT_GUID_KEY;
            if(registryService.keyExists(InstallerConstants.WINREG_ROOT, key))
            {
								registryService.deleteKey(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_PRODUCT_GUID_PARENT_KEY, InstallerConstants.WINREG_TEMPORARY_PRODUCT_GUID_VALUE, false);

            }
        }
        catch(Exception e)
        {
						InstallerOptionPane.showErrorDialog( parent, title, defaultErrorMessage);
        }


    }

    /**
     * If the LOCK file under the recorded install location cannot be removed, the process exits
     * and uninstall stops. Errors during this check are shown, and uninstall then continues.
     */
    public void onBeginUninstall( WizardContext context )
    {
        try
        {
            //Get the install location value from registry
            Win32RegistryService registryService = (Win32RegistryService)context.getServices().getService( "win32RegistryService" );

            String key = InstallerConstants.WINREG_PRODUCT_GUID_KEY;

            //Application is running if the LOCK file exist on an install location
            //get the install location from registry
            // use this path to check the lock file.
            if ( (registryService.keyExists(InstallerConstants.WINREG_ROOT, key) )
                 && (registryService.valueExists(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_INSTALL_LOCATION ) ))
            {
                String installLocation = registryService.getStringValue(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_INSTALL_LOCATION, false);

                if(installLocation != null)
                {
                    // The registry path is normalized before the LOCK file path is appended to it.
                    installLocation = ((FileService)context.getFileService()).normalizeFileName(installLocation);
                    //check the existance of the lock file
                    boolean appRunning = applicationIsRunning(installLocation);
                    if(appRunning)
                    {
                        String message = LocalizedStringResolver.resolve( "com.installshield.wizard.i18n.WizardResources",
                                                                          "CustomString.cannotDeletePreviousInstallation" );
                        InstallerOptionPane.showErrorDialog( null, title, message);
                        // This ends the whole JVM with status 0, so no later uninstall step runs.
                        System.exit(0);
                    }
                }
            }

        }
        catch ( Exception e )
        { String  message = e.getMessage();
        				// Falls back to this text when the exception carries no message, so the
        				// dialog always has text.
        				if(message==null) message = " Exception during uninstall";
                InstallerOptionPane.showErrorDialog( null, title, message);
                // Continue uninstall even though there is exception in checking if application is running
        }
    }

    public void onEndUninstall( WizardContext context )
    {
        // Runs after uninstall without a try, so an exception from finish() propagates to the
        // caller.
        appCleanupAfterUninstallation(context);

    }

    /**
     * A false result from finish() shows an error dialog; exceptions are ignored so installation
     * still completes.
     */
    private void appUpdateWindowsRegistry( ProductInstallContext context )
    {
        try
        {
            PostInstallCustomActions pia = new PostInstallCustomActions( context );
            if(!pia.finish())
            {
                    InstallerOptionPane.showErrorDialog( parent, title, "Problem in PostInstallCustomActions");
            }
        }
        catch ( Exception e){}
    }


    /**
     * Checks if a previous version of the product is installed and asks user if it is okay to uninstall it.
     * @param context  The WizardContext that is used to check the registry for finding the previous installation
     */
    private void appCheckPreviousInstallation(WizardContext context)
    {
        //Get the registry service to access kexistance and other operations in registry
        try
        {
            Win32RegistryService registryService = (Win32RegistryService)context.getServices().getService( "win32RegistryService" );
            // Get the installer uninstaller registry key
            String key = InstallerConstants.WINREG_PRODUCT_GUID_KEY;

            //check whether the key exists in windows registry
            if( registryService.keyExists(InstallerConstants.WINREG_ROOT, key) )
            {
                String existingProdVersion = null;
                //get the install location from registry

                String installLocation = registryService.getStringValue(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_INSTALL_LOCATION, false);

                // The prompt appears only when both the InstallLocation and DisplayName values are
                // present; otherwise installation continues without removing anything.
                if(installLocation!=null)
                {
                    String productName = registryService.getStringValue(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_DISPLAY_NAME, false);
                    if(productName!=null)
                    {
                        String message = LocalizedStringResolver.resolve( "com.installshield.wizard.i18n.WizardResources",
                                                                          "CustomString.previousInstallationWarning" );

                        boolean userConfirmation = InstallerOptionPane.showConfirmationDialog( parent, title, message);

                        //If user clicks OK then delete previous version else exit
                        if(userConfirmation)
                        {
                            //check if any file in the installaion location is locked
                            boolean fileIsLocked = containsLockedFile(new File(installLocation));
                            // Any locked file under the old install location stops the installer
                            // before anything is deleted.
                            if(fileIsLocked)
                            {
                                message = LocalizedStringResolver.resolve( "com.installshield.wizard.i18n.WizardResources",
                                                                           "CustomString.cannotDeletePreviousInstallation" );
                                InstallerOptionPane.showErrorDialog( parent, title, message);
                                System.exit(0);

                            }
                            //delete previous installation
                            appDeletePreviousInstallation(context, installLocation, productName);
                        }
                        else
                        {
                            //installation cannot proceed
                            message = LocalizedStringResolver.resolve( "com.installshield.wizard.i18n.WizardResources",
                                                                       "CustomString.installationCannotProceed" );

                            // Declining removal ends the installer with status 0.
                            InstallerOptionPane.showErrorDialog( parent, title, message);
                            // Exit because the installation cannot proceed because user opted not to delete previous installation
                            System.exit(0);
                        }
                    }

                }
            }
        }
        catch(Exception e)
        {
            InstallerOptionPane.showErrorDialog( parent, title, " Exception appCheckPreviousInstallation ");
            // Continue installation even though there is exception in checking for previous installation
        }
    }


    private boolean applicationIsRunning(String installLocation)
    {
        StringBuffer lockFile = new StringBuffer(installLocation);
        lockFile.append(fileSeparator).append("utilities");
        lockFile.append(fileSeparator).append("LOCK");

        File fileCheck = new File(lockFile.toString());
        // If lock file exists try to delete
        if(fileCheck.exists())
        {
            // A LOCK file that can be deleted is removed here and reported as not running; only a
            // LOCK file that cannot be deleted makes this return true.
            if(!fileCheck.exists() || !fileCheck.delete())
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the tree depth first and returns at the first locked file found. The closing call on
     * startDirectory itself yields false for a directory, because isFileLocked skips directories.
     */
    private boolean containsLockedFile(File startDirectory)
    {
        File[] list = startDirectory.listFiles();

        // A folder that was removed or cannot be listed holds no locked file.
        if(list==null)
        {
            return false;
        }

        //Get the list of files under startDirectory
        for(int i=0;i<list.length;i++)
        {
            if(list[i].exists())
            {
                boolean isLocked = true;
                //check if it is directory
                if(list[i].isDirectory())
                {
                    isLocked = containsLockedFile(list[i]);

                }
                else
                {
                    //this is a file, check if it is locked
                    isLocked = isFileLocked(list[i]);
                }
                if(isLocked)
                {
                    return true;
                }
            }
          }

          //now check this file for lock
          return isFileLocked(startDirectory);

    }

    /**
     * Opens the file read-write and tries a channel lock. The file counts as locked only when the
     * resulting IOException message contains accessDeniedMsg; any other IOException, or success,
     * reports it as unlocked.
     */
    private boolean isFileLocked(File file)
    {
        FileLock lock = null;
        RandomAccessFile accessFile = null;

        boolean lockFound = false;
        // Detection depends on this exact substring in the exception message, so changing it
        // changes which failures count as a lock.
        String accessDeniedMsg = "process cannot access the file";
        String accessMode = "rw";

        //do not check if it is directory
        if(file.isDirectory())
        {
            return false;
        }

        try
        {
            accessFile = new RandomAccessFile(file, accessMode);
            lock = accessFile.getChannel().tryLock();
            // tryLock gives no lock while another program holds an overlapping one.
            lockFound = (lock == null);
        }
        catch(IOException e)
        {
            String exception = e.getMessage();
            //check if this is access denied error because it is locked
            if(exception!=null && exception.indexOf(accessDeniedMsg)!=-1)
            {
                lockFound = true;
            }
        }
        finally
        {
            // Cleanup runs whenever the file was opened: a lock it was given is released, then the
            // file is closed; exceptions from either are ignored.
            if ( accessFile != null )
            {
                try
                {
                    if ( lock != null )
                    {
                        lock.release();
                    }
                    accessFile.close();
                }
                catch ( Exception e1 ) {}
            }
        }

        return lockFound;
    }

    /**
     * Reads only partitions of type 1. For two such partitions, allfreeValues holds name and free
     * space pairs like "C:\ 1048576 D:\ 2097152 ", with a trailing space.
     */
    private void appCheckSystemPartitions(WizardContext context)
    {
        StringBuffer allfreeValues = new StringBuffer("");
        try
        {
            FileService fileService = (FileService) context.getFileService();
            String[] availablePartitions = fileService.getPartitionNames();

            for (int j = 0; j < availablePartitions.length; j++)
            {
                int partitionType = fileService.getPartitionType(availablePartitions[j]);
                // only local partitions (type 1) are checked
                if (partitionType != 1)
                    continue;

                long freeSpace = fileService.getPartitionFreeSpace(availablePartitions[j]);
                allfreeValues.append(availablePartitions[j]);
                allfreeValues.append(" ");
                allfreeValues.append(freeSpace);
                allfreeValues.append(" ");
            }
        }
        catch(Exception e)
        {
            // Installation can continue eventhough there is exception from file service
            InstallerOptionPane.showErrorDialog( parent, title, " Exception appCheckSystemPartitions ");
        }
    }

    private void appCleanupAfterUninstallation(WizardContext context)
    {
            PostUninstallCustomActions pua = new PostUninstallCustomActions( context );
            pua.finish();


    }

    /**
     * Removes the previous installation in a fixed order: log directory, obsolete registry
     * entries, desktop shortcut, start menu shortcut, start menu program folder, install
     * directory, and the GUID key last. An exception reaching the outer catch skips every later
     * step, so the GUID key remains and the next install finds the old product again.
     */
    private void appDeletePreviousInstallation( WizardContext context, String installLocation, String productName)
    {

        Win32RegistryService registryService;
        String key = InstallerConstants.WINREG_PRODUCT_GUID_KEY;
        String value;
        File deleteFile;
        File deleteFileDir;
        // Messages gathered here are shown only if an exception reaches the outer catch; otherwise
        // nothing is shown.
        StringBuffer error= new StringBuffer("");

        //return if installLocation is null
        if(installLocation==null)
            return;

        try
        {
            //Get the registry for this key
            registryService = (Win32RegistryService)context.getServices().getService( "win32RegistryService" );

            //Delete the log file
            if(registryService.keyExists(InstallerConstants.WINREG_ROOT, key)
                && registryService.valueExists(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_LOG_FILE))

            {
                value = registryService.getStringValue(InstallerConstants.WINREG_ROOT, key, InstallerConstants.WINREG_SUBKEY_LOG_FILE, false);
                if(value!=null)
                {
                    deleteFile = new File(value); // Delete the log file
                    if(deleteFile.exists())
                    {
                        //delete the directory in which log file exists
                        deleteFileDir = deleteFile.getParentFile();
                        if(deleteFileDir.exists() && deleteFileDir.canWrite())
                        {
                            // This removes the whole directory holding the log file, not only the
                            // log file.
                            appDeleteDirectory(deleteFileDir);
                        }
                        //check if it is deleted
                        if(deleteFileDir.exists())
                        {
                            error.append(" Could not delete dierctory "+deleteFileDir);
                        }
                    }
                }
            }

            //Delete any obsolute entries from Windows registry
            if( registryService.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_OBSOLETE_ENTRY_PARENT_KEY) )
            {
                String parentKey = InstallerConstants.WINREG_OBSOLETE_ENTRY_PARENT_KEY;
                registryService.deleteKey(InstallerConstants.WINREG_ROOT, parentKey, InstallerConstants.WINREG_OBSOLETE_ENTRY1, false);
                registryService.deleteKey(InstallerConstants.WINREG_ROOT, parentKey, InstallerConstants.WINREG_OBSOLETE_ENTRY2, false);
            }

            //Delete product shortcut from Windows desktop
            String desktop = null;
            // Each shortcut step has its own try, so a failure in one still lets the start menu
            // and install directory steps run.
            try
            {
                if( registryService.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_SHELL_FOLDERS_KEY) )
                {
                    //Delete the desktop shortcut
                    if(registryService.valueExists(InstallerConstants.WINREG_ROOT , InstallerConstants.WINREG_SHELL_FOLDERS_KEY , InstallerConstants.WINREG_SUBKEY_COMMON_DESKTOP) )
                    {
                        desktop = registryService.getStringValue(InstallerConstants.WINREG_ROOT,
                            InstallerConstants.WINREG_SHELL_FOLDERS_KEY, InstallerConstants.WINREG_SUBKEY_COMMON_DESKTOP,false);

                        System.out.println("desktop value is "+desktop);
                        //create the desktop path
                        String desktopShortcutPath = desktop + System.getProperty("file.separator") + productName + ".lnk";

                        //get the file object for desktop shortcut
                        deleteFile = new File(desktopShortcutPath);
                        if(deleteFile.exists() && deleteFile.canWrite())
                        {
                            deleteFile.delete();
                        }
                        if(deleteFile.exists())
                        {
                            error.append(" Could not delete "+deleteFile);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                error.append(" Problem in deleting desktop shortcut");
            }

            //Delete product shortcut from Windows start menu

            String startmenu = null;
            // Prefers the "Common Start Menu" value and derives the path from "Common Desktop"
            // only when that value is absent.
            try
            {
                if( registryService.keyExists(InstallerConstants.WINREG_ROOT, InstallerConstants.WINREG_SHELL_FOLDERS_KEY) )
                {
                    //Delete the start menu shortcut

                    if(registryService.valueExists(InstallerConstants.WINREG_ROOT , InstallerConstants.WINREG_SHELL_FOLDERS_KEY ,
															"Common Start Menu"))
                    {
												//Get the value of Common Start Menu from registry
                        startmenu = registryService.getStringValue(InstallerConstants.WINREG_ROOT,
                                                     InstallerConstants.WINREG_SHELL_FOLDERS_KEY, "Common Start Menu", false);
                    }
                    else if(registryService.valueExists(InstallerConstants.WINREG_ROOT , InstallerConstants.WINREG_SHELL_FOLDERS_KEY ,
                            InstallerConstants.WINREG_SUBKEY_COMMON_DESKTOP))
                    {
												//manually construct the value for Common Start Menu from Common Desktop
                        desktop = registryService.getStringValue(InstallerConstants.WINREG_ROOT,
                                                   InstallerConstants.WINREG_SHELL_FOLDERS_KEY,
                                                   InstallerConstants.WINREG_SUBKEY_COMMON_DESKTOP, false);
                        // This assumes the desktop path ends in "Desktop" (7 characters). For
                        // example, "X:\Profiles\All Users\Desktop" keeps "X:\Profiles\All Users\"
                        // and becomes "X:\Profiles\All Users\Start Menu". A shorter value throws and
                        // is caught below.
                        startmenu = desktop.substring(0, desktop.length()-"Desktop".length());
                        startmenu = startmenu + "Start Menu";

                    }

                    System.out.println("startMenuDirectory value is "+startmenu);
                    //create link path
                    String startmenuShortcutPath = startmenu + System.getProperty("file.separator") + productName + ".lnk";
                    deleteFile = new File(startmenuShortcutPath);
                    if(deleteFile.exists() && deleteFile.canWrite())
                    {
                       deleteFile.delete();
                    }
                    if(deleteFile.exists())
									  {
											error.append(" Could not delete "+deleteFile);
										}
                }
            }
            catch(Exception e)
            {
                    error.append(" Problem in deleting start menu shortcut");
            }

            //Try to remove start menu directory
            if(startmenu!=null)
            {
                // For start menu "S" and product "P", the folder is "S\Programs\P".
                String startmenuShortcutPath = startmenu + System.getProperty("file.separator") + "Programs" + System.getProperty("file.separator") +productName;
                File startMenuShortcutDir = new File(startmenuShortcutPath);
                if(startMenuShortcutDir.exists() && startMenuShortcutDir.canWrite())
                {
                        appDeleteDirectory(startMenuShortcutDir);
                }

                if(startMenuShortcutDir.exists())
                {
                    error.append(" Problem in deleting start menu shortcut");
                }
            }






            //Delete the install location now
            File installDir = new File(installLocation);
            // The loop ends only once the directory is gone; each OK on the dialog retries the
            // delete.
            if(installDir.exists() && installDir.isDirectory())
            {
                //delete install location directory
                appDeleteDirectory(installDir);
                //check if install location directory exists
                while(installDir.exists())
                {
                    //try again if it is not deleted
                    String message = "Could not delete directory "+installLocation+". " +
                        "Please close all applications,files,file explorers or command prompt windows associated "+
                        "with that directory and click OK when done";
                    InstallerOptionPane.showErrorDialog( null, title, message);
                    appDeleteDirectory(installDir);
                }
            }

            //Check if previous GUID still exists
            // The key is deleted through its parent plus the child name, matching how onEndInstall
            // removes the temporary key.
            if( registryService.keyExists(InstallerConstants.WINREG_ROOT, key) )
            {
                //delete the GUID key
                String parentKey = InstallerConstants.WINREG_PRODUCT_GUID_PARENT_KEY;
                registryService.deleteKey(InstallerConstants.WINREG_ROOT, parentKey, InstallerConstants.WINREG_PRODUCT_GUID_VALUE, false);
            }
        } catch (Exception e) {
            error.append(" Exception appDeletePreviousInstallation ");
            if(e!= null && e.getMessage()!=null)
                error.append( e.getMessage());
            InstallerOptionPane.showErrorDialog( parent, title, error.toString() );
        }
    }

    /**
     * Deletes depth first, making each read-only file and directory writable first. A directory
     * delete succeeds only once it is empty. Failures are silent, so callers test exists()
     * afterwards.
     */
    private void appDeleteDirectory(File startDirectory)
    {
        File[] list=null;
        startDirectory.setWritable(true);
        //check if it is directory with write access
        if(startDirectory.isDirectory() && startDirectory.canWrite())
        {
            list = startDirectory.listFiles();
            //Get the list of files under startDirectory
            for(int i=0;i<list.length;i++)
            {
                if(list[i].exists())
                {
                    //check if it is directory
                    if(list[i].isDirectory())
                    {
                        appDeleteDirectory(list[i]);

                    }
                    else
                    {
                        //this is a file, delete the file
                        list[i].setWritable(true);
                        list[i].delete();
                    }
                }
            }
        }
        else if(startDirectory.exists() && startDirectory.canWrite())
        {//delete if it is a writable file
            startDirectory.delete();
        }
        //now delete this dir or file
        if(startDirectory.exists())
             startDirectory.delete();
    }

}
