/*
 * A CommandResultTable kept as a list of rows. Rows can be read from the collector's XML
 * (<table><row ...><field .../></row></table>) or parsed from text lines with a regular
 * expression whose groups fill the named columns.
 */
package com.draritra.sw.commands;

import com.draritra.sw.dto.CommandResultTable;
import com.draritra.sw.dto.ObjectReference;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CommandResultTableImpl implements CommandResultTable {

    private static final long serialVersionUID = 1L;

    private final List<ObjectReference> rows = new ArrayList<ObjectReference>();
    private final String[] columns;
    private final String rowDelimiter;

    public CommandResultTableImpl() {
        this(null, null);
    }

    public CommandResultTableImpl(String[] columns, String rowDelimiter) {
        this.columns = columns;
        this.rowDelimiter = rowDelimiter == null ? "\n" : rowDelimiter;
    }

    @Override public void add(ObjectReference row) { rows.add(row); }
    @Override public ObjectReference get(int i) { return rows.get(i); }
    @Override public List<ObjectReference> getRows() { return rows; }
    @Override public boolean isEmpty() { return rows.isEmpty(); }
    @Override public int size() { return rows.size(); }
    @Override public Iterator<ObjectReference> iterator() { return rows.iterator(); }
    @Override public Stream<ObjectReference> stream() { return rows.stream(); }

    @Override
    public void parseText(String text, String rowRegex) {
        if (text == null)
            return;
        Pattern p = Pattern.compile(rowRegex);
        for (String line : text.split(Pattern.quote(rowDelimiter))) {
            Matcher m = p.matcher(line.trim());
            if (!m.matches())
                continue;
            ObjectReferenceImpl row = new ObjectReferenceImpl();
            for (int g = 1; g <= m.groupCount(); g++) {
                String name = columns != null && g - 1 < columns.length ? columns[g - 1] : "column" + g;
                row.setFieldValue(name, m.group(g));
            }
            rows.add(row);
        }
    }

    /** Adds one row per element child of the table element. */
    public void fromXml(Element table) {
        if (table == null)
            return;
        NodeList children = table.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            ObjectReferenceImpl row = new ObjectReferenceImpl();
            row.fromXml(n);
            rows.add(row);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ObjectReference r : rows)
            sb.append(r).append('\n');
        return sb.toString();
    }
}
