/*
 * The items of a horizontal discovery payload with the relations and references between them.
 */
package com.draritra.sw.dto.horizontal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mainCiType;
    private List<SingleEntryDTO> items = new ArrayList<SingleEntryDTO>();
    private ArrayList<RelationDTO> relations = new ArrayList<RelationDTO>();
    private ArrayList<ReferenceDTO> references = new ArrayList<ReferenceDTO>();

    public String getMainCiType() { return mainCiType; }
    public void setMainCiType(String mainCiType) { this.mainCiType = mainCiType; }
    public List<SingleEntryDTO> getItems() { return items; }
    public ArrayList<RelationDTO> getRelations() { return relations; }
    public ArrayList<ReferenceDTO> getReferences() { return references; }

    public void addItem(SingleEntryDTO item) { items.add(item); }
    public void addRelation(RelationDTO relation) { relations.add(relation); }
    public void addReference(ReferenceDTO reference) { references.add(reference); }
}
