/*
 * The OS cluster the host belongs to, with its member nodes.
 */
package com.draritra.sw.dto;

import java.util.ArrayList;
import java.util.List;

public class OsClusterContainer extends CiDTO {

    private static final long serialVersionUID = 1L;

    private List<CiDTO> nodes = new ArrayList<CiDTO>();

    public List<CiDTO> getNodes() { return nodes; }
}
