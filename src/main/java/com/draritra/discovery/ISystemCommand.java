/*
 * Marks the worker that runs the administrative system commands the instance sends.
 */
package com.draritra.discovery;

public interface ISystemCommand {
}
