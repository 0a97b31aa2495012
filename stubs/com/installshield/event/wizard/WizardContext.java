/*
 * Stand-in for the installer framework's wizard event context: the services and the file service.
 */
package com.installshield.event.wizard;

import com.installshield.wizard.service.Services;
import com.installshield.wizard.service.file.FileService;

public class WizardContext
{
    private final Services services;

    public WizardContext(Services services)
    {
        this.services = services;
    }

    public Services getServices()
    {
        return services;
    }

    /** The same FileService that getServices().getService("fileService") gives. */
    public FileService getFileService()
    {
        return (FileService) services.getService("fileService");
    }
}
