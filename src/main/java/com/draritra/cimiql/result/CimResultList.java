/*
 * The results of a set of statements, in statement order.
 */
package com.draritra.cimiql.result;

import java.util.ArrayList;
import java.util.List;

public class CimResultList {
    private final List<CimResult> fList = new ArrayList<CimResult>();

    public List<CimResult> getList() {
        return fList;
    }
}
