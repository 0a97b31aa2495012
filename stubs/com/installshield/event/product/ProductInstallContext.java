/*
 * Stand-in for the installer framework's product install event context.
 */
package com.installshield.event.product;

import com.installshield.wizard.service.Services;

public class ProductInstallContext
{
    private final Services services;

    public ProductInstallContext(Services services)
    {
        this.services = services;
    }

    public Services getServices()
    {
        return services;
    }
}
