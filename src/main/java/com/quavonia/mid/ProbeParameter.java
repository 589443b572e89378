package com.quavonia.mid;

import com.quavonia.mid.probe.AProbe;
import com.quavonia.mid.services.Config;
import com.draritra.commons.ConfigParameters;
import com.draritra.commons.MIDConfigParameter;

import org.apache.commons.lang.StringUtils;

/**
 * A setting looked up by key on a probe or ConfigParameters, then in the MID config, with a fixed
 * default as the last resort.
 */
public final class ProbeParameter
{
        private final String fPropertyKey;
        private final String fShorthandProbeParameterKey;
        private final Object fDefaultValue;

        public ProbeParameter(String propertyKey, Object defaultValue, String probeParamKey)
        {
                fPropertyKey = propertyKey;
                fShorthandProbeParameterKey = probeParamKey;
                fDefaultValue = defaultValue;
        }

        public ProbeParameter(MIDConfigParameter midParam, Object defaultValue, String probeParamKey)
        {
                fPropertyKey = midParam.getName();
                fShorthandProbeParameterKey = probeParamKey;
                fDefaultValue = defaultValue;
        }


        // No shorthand probe parameter key
        public ProbeParameter(String propertyKey, Object defaultValue)
        {
                this(propertyKey, defaultValue, null);
        }

        // No shorthand probe parameter key
        public ProbeParameter(MIDConfigParameter midParam, Object defaultValue)
        {
                this(midParam.getName(), defaultValue, null);
        }

        public String getPropertyKey()
        {
                return fPropertyKey;
        }

        public String getShorthandProbeParameterKey()
        {
                return fShorthandProbeParameterKey;
        }

        public Object getDefaultValue()
        {
                return fDefaultValue;
        }

        public String getStringValue(AProbe probe)
        {
                return (String) getValue(probe, String.class);
        }

        /**
         * The result is unboxed. A null default throws NullPointerException, and a default of
         * another type throws ClassCastException. The float and boolean getters behave the same
         * way.
         */
        public int getIntegerValue(AProbe probe)
        {
                return (int) getValue(probe, Integer.class);
        }

        public float getFloatValue(AProbe probe)
        {
                return (float) getValue(probe, Float.class);
        }

        public boolean getBooleanValue(AProbe probe)
        {
                return (boolean) getValue(probe, Boolean.class);
        }

    public boolean getBooleanValue(ConfigParameters configParams) {
        return (boolean) getValue(configParams, Boolean.class);
    }

        /**
         * Returns value of this ProbeParameter on the given probe object. If getParameter(probe) is not set, then
         * getParameter(PROBE_PARAMETER) is called. If that is not set, then getParameter(CONFIG_PROPERTY) is called.
         * If that is not set, then the default value is returned.
         *
         * @param probe
         * @param valueClass
         * @return the value
         */
        private Object getValue(AProbe probe, Class valueClass)
        {
                String value = probe.getParameter(fPropertyKey, null);

                // Blank values (empty or only whitespace) count as unset, so the lookup falls
                // through to the next source.
                if (!StringUtils.isBlank(value))
                {
                        return castValue(value, valueClass);
                }

                if (fShorthandProbeParameterKey != null)
                {
                        value = probe.getParameter(fShorthandProbeParameterKey);

                        if (!StringUtils.isBlank(value))
                        {
                                return castValue(value, valueClass);
                        }
                }

                // Only the full key is looked up in the MID config. The shorthand key applies to
                // probe and ConfigParameters lookups alone.
                value = Config.get().getProperty(fPropertyKey);

                if (!StringUtils.isBlank(value))
                {
                        return castValue(value, valueClass);
                }

                // The default is returned as given and is not passed through castValue, so its
                // type must already match the getter.
                return fDefaultValue;
        }

    /**
     * Returns value of this ProbeParameter on the given ConfigParameters object. If getParameter(configParams) is not set, then
     * getParameter(PROBE_PARAMETER) is called. If that is not set, then getParameter(CONFIG_PROPERTY) is called.
     * If that is not set, then the default value is returned.
     *
     * @param configParams
     * @param valueClass
     * @return the value
     */
    private Object getValue(ConfigParameters configParams, Class valueClass) {
        String value = configParams.getParameter(fPropertyKey, null);

        if (!StringUtils.isBlank(value)) {
            return castValue(value, valueClass);
        }

        if (fShorthandProbeParameterKey != null) {
            value = configParams.getParameter(fShorthandProbeParameterKey);

            if (!StringUtils.isBlank(value)) {
                return castValue(value, valueClass);
            }
        }

        value = Config.get().getProperty(fPropertyKey);

        // Same order as the probe overload: full key, then shorthand key, then MID config, then
        // default.
        if (!StringUtils.isBlank(value)) {
            return castValue(value, valueClass);
        }

        return fDefaultValue;
    }

        /**
         * Values are not trimmed. Integer.valueOf(" 10") throws NumberFormatException, as does any
         * non-numeric text for Integer or Float.
         */
        private Object castValue(String value, Class valueClass)
        {
                Object retVal = value;

                if (valueClass == String.class)
                {
                        // Do nothing. Already a string
                }
                else if (valueClass == Integer.class)
                {
                        retVal = Integer.valueOf(value);
                }
                else if (valueClass == Float.class)
                {
                        retVal = Float.valueOf(value);
                }
                else if (valueClass == Boolean.class)
                {
                        // Never throws: "TRUE" gives true, while "yes" or "1" gives false.
                        retVal = Boolean.valueOf(value);
                }
                else
                {
                        // Only String, Integer, Float and Boolean are supported.
                        throw new IllegalArgumentException("Unknown value");
                }
                return retVal;
        }
}
