/*
 * Stands in for a glide record so it can be serialized as a table name, a list of sys_ids and a
 * row marker, and rebuilt later. Built from a live record it walks the remaining rows to collect
 * every sys_id; built from a table and id string it splits comma-separated ids. refRecord lazily
 * turns the ids back into a remote record on the primary instance, and the iterator steps that one
 * shared record, handing out a single-row proxy per row.
 */
package com.draritra.process_flow.engine.serialization;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.glide.communications.RemoteGlideRecord;
import com.glide.util.IGlideRecord;
import com.glide.util.StringUtil;
import com.quavonia.mid.services.Instances;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class GRProxy
implements Iterable<GRProxy> {
    private String fTable;
    private List<String> fIds;
    private IGlideRecord fRefRecord;
    /**
     * Serialized as "row"; the Jackson creator reads it back through the private constructor.
     */
    @JsonProperty(value="row")
    private int fRowMarker;

    @JsonCreator
    private GRProxy(@JsonProperty(value="table") String table, @JsonProperty(value="sys_id") List<String> sys_ids, @JsonProperty(value="row") int rowMarker) {
        this.fIds = sys_ids;
        this.fTable = table;
        this.fRowMarker = rowMarker;
    }

    public GRProxy(String table, String id) {
        // "a" gives [a] with row 0, "a,b" gives [a,b] with row -1, and null gives a one-element
        // list holding null with row 0; the list is fixed-size.
        this(table, GRProxy.ensureList(id), GRProxy.isSingleId(id) ? 0 : -1);
    }

    private static boolean isSingleId(String id) {
        return id == null || id.indexOf(",") < 0;
    }

    private static List<String> ensureList(String id) {
        String[] ids = GRProxy.isSingleId(id) ? new String[]{id} : id.split(",");
        return Arrays.asList(ids);
    }

    public GRProxy(IGlideRecord refRecord) {
        this.fRefRecord = refRecord;
        this.fTable = refRecord.getTableName();
        this.fIds = new ArrayList<String>();
        boolean isNewRecord = false;
        refRecord.isValidRecord();
        // getRowNumber returns -1 here, so the marker starts at -1.
        this.fRowMarker = this.getRowNumber(refRecord);
        if (StringUtil.notNil(refRecord.getValue("sys_id"))) {
            this.fIds.add(refRecord.getValue("sys_id"));
            // A record with a sys_id and a negative marker counts as new, and its marker is set to
            // 0 at the end.
            isNewRecord = this.fRowMarker < 0;
        }
        // Moves the passed record's cursor forward to its last row, adding each further sys_id.
        while (refRecord.hasNext() && refRecord.next()) {
            this.fIds.add(refRecord.getValue("sys_id"));
        }
        if (this.fRowMarker != this.getRowNumber(refRecord)) {
            if (refRecord instanceof RemoteGlideRecord) ((RemoteGlideRecord) refRecord).setRowNumber(this.fRowMarker);
        }
        if (isNewRecord) {
            this.fRowMarker = 0;
        }
    }

    private int getRowNumber(IGlideRecord gr) {
        return -1;
    }

    public String getTable() {
        return this.fTable;
    }

    @JsonProperty(value="sys_id")
    public List<String> ids() {
        return this.fIds;
    }

    public IGlideRecord refRecord() {
        if (this.fRefRecord == null) {
            this.fRefRecord = new RemoteGlideRecord(Instances.get().getPrimaryInstance().getURL(), this.fTable){

                @Override
                public String toString() {
                    return "";
                }
            };
            // One id is fetched by get; several use a single sys_id IN query on the comma-joined
            // ids.
            if (this.fIds.size() == 1) {
                this.fRefRecord.get(this.fIds.get(0));
            } else {
                this.fRefRecord.addQuery("sys_id", "IN", String.join(",", this.ids()));
                this.fRefRecord.query();
            }
        }
        return this.fRefRecord;
    }

    @Override
    public Iterator<GRProxy> iterator() {
        return new GRProxyIterator();
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", this.getTable(), String.join(",", this.ids()));
    }

    class GRProxyIterator
    implements Iterator<GRProxy> {
        @Override
        public boolean hasNext() {
            // Every iterator drives the same cached record, so two iterators over one proxy share
            // its cursor.
            return GRProxy.this.refRecord().hasNext();
        }

        @Override
        public GRProxy next() {
            IGlideRecord gr = GRProxy.this.refRecord();
            gr.next();
            // Each row becomes its own proxy holding one id, with row 0.
            return new GRProxy(gr.getTableName(), gr.getValue("sys_id"));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("GRProxy does not support remove()");
        }
    }

}
