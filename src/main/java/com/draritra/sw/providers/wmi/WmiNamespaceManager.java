/*
 * Authentication level used for each WMI namespace.
 */
package com.draritra.sw.providers.wmi;

public interface WmiNamespaceManager {
    String getAutheticationLevel(String namespace);
}
