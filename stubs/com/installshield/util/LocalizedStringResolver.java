/*
 * Stand-in for the installer framework's string resolver: the text of a key in a resource bundle.
 */
package com.installshield.util;

import java.util.ResourceBundle;

public class LocalizedStringResolver
{
    public static String resolve(String bundle, String key)
    {
        return ResourceBundle.getBundle(bundle).getString(key);
    }
}
