/*
 * Parameters of a find operation: whether files or the registry are searched.
 */
package com.draritra.sw.dto;

import java.io.Serializable;

public class FindParametersDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean findFiles = true;

    public boolean isFindFiles() { return findFiles; }
    public void setFindFiles(boolean findFiles) { this.findFiles = findFiles; }
}
