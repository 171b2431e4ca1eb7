/*
 * Stand-in for CasperDatasets' net.casper.data.model.CDataRowSet (the library is not available).
 * Written from the app's callers (DataTable, DatabaseConnection, LevDbSync, SensorReportDialog):
 * the rows of one result with a cursor over them, read by column index or name through typed
 * getters. The gateway sends it over a Java object stream after its CRowMetaData
 * (DatabaseConnection.GatewayConnector.execute).
 */
package net.casper.data.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

public class CDataRowSet implements Serializable {

    private static final long serialVersionUID = 1L;

    CRowMetaData metaData;
    ArrayList<CDataRow> rows;
    /** Current row: -1 before the first row, rows.size() after the last. */
    int cursor = -1;

    CDataRowSet(CRowMetaData metaData, ArrayList<CDataRow> rows) {
        this.metaData = metaData;
        this.rows = rows;
    }

    public CDataRow[] getAllRows() {
        return rows.toArray(new CDataRow[0]);
    }

    public int getNumberRows() {
        return rows.size();
    }

    /** Moves to the first row; false when there is none. */
    public boolean first() {
        if (rows.isEmpty())
            return false;
        cursor = 0;
        return true;
    }

    /** Moves to the next row; false once the cursor has passed the last row. */
    public boolean next() throws CDataGridException {
        if (cursor >= rows.size())
            throw new CDataGridException("next() after the last row");
        cursor++;
        return cursor < rows.size();
    }

    /** Moves back before the first row. */
    public void reset() {
        cursor = -1;
    }

    public boolean isBeforeFirst() {
        return cursor < 0;
    }

    public boolean isAfterLast() {
        return cursor >= rows.size();
    }

    public Object getObject(int columnIndex) {
        return rows.get(cursor).values[columnIndex];
    }

    public String getString(int columnIndex) {
        Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    public int getInt(int columnIndex) {
        Object value = getObject(columnIndex);
        if (value == null)
            return 0;
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object value = getObject(metaData.getColumnIndex(columnName));
        if (value == null)
            return null;
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public long getLong(int columnIndex) {
        Object value = getObject(columnIndex);
        if (value == null)
            return 0L;
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public double getDouble(int columnIndex) {
        Object value = getObject(columnIndex);
        if (value == null)
            return 0d;
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
    }

    public Float getFloat(String columnName) {
        Object value = getObject(metaData.getColumnIndex(columnName));
        if (value == null)
            return null;
        return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString().trim());
    }

    public Date getDate(int columnIndex) {
        return (Date) getObject(columnIndex);
    }

    /** Sorts the rows by the named columns, nulls first; the cursor keeps its position. */
    public void sortByColumn(String[] columnNames, boolean ascending) {
        final int[] indexes = new int[columnNames.length];
        for (int i = 0; i < columnNames.length; i++)
            indexes[i] = metaData.getColumnIndex(columnNames[i]);
        Comparator<CDataRow> order = new Comparator<CDataRow>() {
            @Override
            public int compare(CDataRow a, CDataRow b) {
                for (int index : indexes) {
                    int c = compareValues(a.values[index], b.values[index]);
                    if (c != 0)
                        return c;
                }
                return 0;
            }
        };
        rows.sort(ascending ? order : order.reversed());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        return ((Comparable) a).compareTo(b);
    }
}
