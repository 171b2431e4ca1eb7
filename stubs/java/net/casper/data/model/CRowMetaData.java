/*
 * Stand-in for CasperDatasets' net.casper.data.model.CRowMetaData (the library is not available).
 * Written from the app's callers (DataTable.indexForName, DataTable.isNullField2): the column
 * names of a row set, looked up by name and by index. Sent over the gateway's Java object stream
 * before each CDataRowSet (DatabaseConnection.GatewayConnector.execute).
 */
package net.casper.data.model;

import java.io.Serializable;

public class CRowMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    String[] columnNames;

    public CRowMetaData(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Index (from 0) of the named column, or -1 when there is none. Names match without regard to
     * case, as SQL column names do (the app asks for both "ReturnCode" and "invitekey").
     */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName))
                return i;
        }
        return -1;
    }

    public String getColumnName(int index) {
        return columnNames[index];
    }
}
