/*
 * Fixed Windows registry paths, value names and vendor strings for the installer, kept as public
 * static constants; InstallScript reads and deletes these keys through Win32RegistryService.
 */
package com.installshield.project.event;

/*
* Class: InstallerConstants
*
* Implementation: Contains constants used for installation and uninstallation of product
*/
public class InstallerConstants
{
    public static final String DEFAULT_PRODUCT_VERSION = "2.0";
    /**
     * InstallScript passes this as the root argument to every registry call, so changing it moves
     * every lookup and delete.
     */
    public static final int WINREG_ROOT = 4;

    //Windows registy path to be used
    public static final String WINREG_PRODUCT_GUID_PARENT_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * Must equal WINREG_PRODUCT_GUID_PARENT_KEY plus a backslash plus WINREG_PRODUCT_GUID_VALUE,
     * because existence is tested on this full path while deletion takes the parent key and child
     * name separately.
     */
    public static final String WINREG_PRODUCT_GUID_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{397FF711-8BD9-4388-ADFC-2A878B83F018}";
    /**
     * Same rule as the product key: this must stay equal to the parent key plus a backslash plus
     * WINREG_TEMPORARY_PRODUCT_GUID_VALUE.
     */
    public static final String WINREG_TEMPORARY_PRODUCT_GUID_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\0681783f9e6adfb04c31f93ce58b0e85";
    public static final String WINREG_SHELL_FOLDERS_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
    //Windows registy subkeys to be used
    public static final String WINREG_SUBKEY_DISPLAY_NAME="DisplayName";
    public static final String WINREG_SUBKEY_DISPLAY_VERSION="DisplayVersion";
    public static final String WINREG_SUBKEY_DISPLAY_ICON="DisplayIcon";
    public static final String WINREG_SUBKEY_INSTALL_LOCATION="InstallLocation";
    public static final String WINREG_SUBKEY_LAUNCH_STRING="LaunchString";
    public static final String WINREG_SUBKEY_PRODUCT_GUID="ProductGuid";
    public static final String WINREG_SUBKEY_UNINSTALL_STRING="UninstallString";
    public static final String WINREG_SUBKEY_PUBLISHER="Publisher";
    public static final String WINREG_SUBKEY_CONTACT="Contact";
    public static final String WINREG_SUBKEY_HELP_LINK="HelpLink";
    public static final String WINREG_SUBKEY_HELP_TELEPHONE="HelpTelephone";
    public static final String WINREG_SUBKEY_LOG_FILE="LogFile";
    /**
     * When Common Start Menu is absent, InstallScript derives the start menu path by cutting the
     * last seven characters, so this value's path is expected to end in "Desktop".
     */
    public static final String WINREG_SUBKEY_COMMON_DESKTOP="Common Desktop";
    //Windows registy values to be used
    public static final String WINREG_PRODUCT_GUID_VALUE="{397FF711-8BD9-4388-ADFC-2A878B83F018}";
    public static final String WINREG_TEMPORARY_PRODUCT_GUID_VALUE = "0681783f9e6adfb04c31f93ce58b0e85";
    public static final String WINREG_PUBLISHER_VALUE="Example Networks Corp";
    /**
     * The trailing spaces keep the regions apart once the pieces join into one string.
     */
    public static final String WINREG_CONTACT_VALUE="USA/Canada: 1 800 555 0100 " +
        "EMEA: +32 2 555 01 00 " +
        "Asia-Pacific: +61 2 5550 0100 " +
        "Australia: 1 800 555 010 ";
    public static final String WINREG_HELP_LINK_VALUE = "http://www.vendor.example/techsupport";
    public static final String WINREG_HELP_TELEPHONE_VALUE = "Use the Service Request Tool from the above link to create a service request with the Example Networks Technical Assistance Center (TAC).";
    //Obsolute registy entry
    public static final String WINREG_OBSOLETE_ENTRY_PARENT_KEY = "Software\\Cisco";
    /**
     * Both child keys under the obsolete parent are deleted only if that parent key exists.
     */
    public static final String WINREG_OBSOLETE_ENTRY1="CiscoNetworkAssistant";
    public static final String WINREG_OBSOLETE_ENTRY2= "Cisco Network Assistant";
}
