/*
 * Stand-in for CasperDatasets' net.casper.data.model.CDataCacheContainer (the library is not
 * available). Written from the app's callers (DataTable constructors): holds the rows of one
 * result under its column definition and hands them out as a CDataRowSet.
 */
package net.casper.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class CDataCacheContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    String name;
    CRowMetaData metaDefinition;
    ArrayList<CDataRow> rows = new ArrayList<>();

    public CDataCacheContainer(String name, CRowMetaData metaDefinition) {
        this.name = name;
        this.metaDefinition = metaDefinition;
    }

    public void addData(CDataRow[] data) {
        rows.addAll(Arrays.asList(data));
    }

    /** All rows as a new row set, positioned before the first row. */
    public CDataRowSet getAll() {
        return new CDataRowSet(metaDefinition, new ArrayList<>(rows));
    }

    public CRowMetaData getMetaDefinition() {
        return metaDefinition;
    }
}
