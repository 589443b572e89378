/*
 * Pool key of a NetApp connection: the connection parameters (host...) and a slot number.
 */
package com.draritra.sw.providers.netapp;

import com.draritra.commons.ConfigParameters;

public class NetAppConnectionPoolKey {

    private final ConfigParameters configParameters;
    private final int slot;

    public NetAppConnectionPoolKey(ConfigParameters configParameters, int slot) {
        this.configParameters = configParameters;
        this.slot = slot;
    }

    public ConfigParameters getConfigParameters() {
        return configParameters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NetAppConnectionPoolKey && slot == ((NetAppConnectionPoolKey) o).slot
                && configParameters.equals(((NetAppConnectionPoolKey) o).configParameters);
    }

    @Override
    public int hashCode() {
        return configParameters.hashCode() * 31 + slot;
    }
}
