/*
 * Stand-in for the installer framework's component install event context; nothing is called on it.
 */
package com.installshield.event.product;

public class ComponentInstallContext
{
}
