/*
 * Instance-style JSON writer used for values stored in CI attributes.
 */
package com.draritra.sw.util;

public class JsonSerializer {

    public String toJson(Object value) {
        return JSONUtil.toJSON(value);
    }
}
