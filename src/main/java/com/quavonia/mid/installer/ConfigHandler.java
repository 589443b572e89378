package com.quavonia.mid.installer;

import java.io.IOException;
import java.util.List;

/**
 * Interface to define method contracts for configuration file handling.
 */
public interface ConfigHandler {

    // Constants
    static final String CONF_DIR_PATH = "/conf";
    /**
     * Interface fields are implicitly public static final, so implementers and callers share these
     * file names.
     */
    static final String CONFIG_FILE_NAME = "config.xml";
    static final String WRAPPER_FILE_NAME = "wrapper-override.conf";

    // Methods to be defined by all the classes for accessing/manipulating configuration files.
    public void saveConfigFiles(ConfigurationDataHolder dataHolder) throws Exception;
    public void resetConfigFile() throws Exception;

    public List<String> readWrapperFile() throws Exception;
    public String readConfigFile() throws Exception;

    public ConfigurationDataHolder getConfigurationData() throws Exception;

    public String getConfigFileData() throws Exception;

    public List<String> getWrapperFileData() throws Exception;

    /**
     * Unlike the other methods, this declares only IOException.
     */
    public String getWrapperFileDataAsString() throws IOException;

}
