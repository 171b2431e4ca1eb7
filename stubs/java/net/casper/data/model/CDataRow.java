/*
 * Stand-in for CasperDatasets' net.casper.data.model.CDataRow (the library is not available).
 * Written from the app's callers: one row of values, in column order, of a CDataRowSet. It travels
 * inside a CDataRowSet over the gateway's Java object stream (DatabaseConnection.GatewayConnector).
 */
package net.casper.data.model;

import java.io.Serializable;

public class CDataRow implements Serializable {

    private static final long serialVersionUID = 1L;

    Object[] values;

    public CDataRow(Object[] values) {
        this.values = values;
    }
}
