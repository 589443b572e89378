/*
 * Base of the scanner packets: remembers whether the packet was built or decoded completely.
 */
package com.quavonia.mid.probe.shazzam.packets;

public abstract class APacket {
    /** True once the packet was fully encoded or fully decoded. */
    protected boolean fValid;

    public boolean isValid() {
        return fValid;
    }
}
