/*
 * One filter of a process list request: value, whether it is a regular expression, and the
 * process attribute it applies to.
 */
package com.draritra.sw.kb.lang.commands;

import java.io.Serializable;

public class FilterArguments implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filterValue;
    private boolean bUseRegex;
    private boolean bringFullProcessInfo = true;
    private ProcessFilterCriteria filterCriteria;

    public FilterArguments() {
    }

    public FilterArguments(String filterValue, boolean useRegex, ProcessFilterCriteria filterCriteria) {
        this.filterValue = filterValue;
        this.bUseRegex = useRegex;
        this.filterCriteria = filterCriteria;
    }

    public String getFilterValue() { return filterValue; }
    public boolean isbUseRegex() { return bUseRegex; }
    public boolean isBringFullProcessInfo() { return bringFullProcessInfo; }
    public void setBringFullProcessInfo(boolean b) { this.bringFullProcessInfo = b; }
    public ProcessFilterCriteria getFilterCriteria() { return filterCriteria; }
}
