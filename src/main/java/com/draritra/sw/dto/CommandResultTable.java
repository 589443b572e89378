/*
 * Tabular result of a discovery command: ordered rows of named fields.
 */
package com.draritra.sw.dto;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface CommandResultTable extends Iterable<ObjectReference>, Serializable {
    void add(ObjectReference row);

    ObjectReference get(int i);

    List<ObjectReference> getRows();

    boolean isEmpty();

    int size();

    Iterator<ObjectReference> iterator();

    Stream<ObjectReference> stream();

    /** Splits text into rows by the table's row delimiter and columns by the regex groups. */
    void parseText(String text, String rowRegex);
}
