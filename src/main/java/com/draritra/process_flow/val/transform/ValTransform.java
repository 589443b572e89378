/*
 * A value derived from an operation output; subclasses say how and whether it is resolved.
 */
package com.draritra.process_flow.val.transform;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.draritra.process_flow.val.OutVal;

public abstract class ValTransform {
    @JsonProperty("outVal")
    private final OutVal fOutVal;

    protected ValTransform(OutVal outVal) {
        fOutVal = outVal;
    }

    protected OutVal outVal() {
        return fOutVal;
    }

    public abstract Object value();

    public abstract boolean valueResolved();
}
