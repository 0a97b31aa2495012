/*
 * Stand-in for the installer framework's log service; it is only declared as a field type.
 */
package com.installshield.wizard.service.log;

public interface LogService
{
}
