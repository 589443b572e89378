/*
 * Pattern record model of the instance: only the pattern type is used on the MID.
 */
package com.draritra.sw.model;

public class SaPatternModel {

    public enum CpatternTypeEnum {
        Application("1"), Infrastructure("2");

        private final String value;

        CpatternTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** Accepts the enum name (any case) or its numeric value; null when neither matches. */
        public static CpatternTypeEnum fromString(String text) {
            if (text == null)
                return null;
            for (CpatternTypeEnum e : values()) {
                if (e.name().equalsIgnoreCase(text.trim()) || e.value.equals(text.trim()))
                    return e;
            }
            return null;
        }
    }
}
