/*
 * Stand-in for CasperDatasets' net.casper.data.model.CDataGridException (the library is not
 * available). Written from the app's callers: DataTable catches it around CDataRowSet.next().
 */
package net.casper.data.model;

public class CDataGridException extends Exception {

    private static final long serialVersionUID = 1L;

    public CDataGridException(String message) {
        super(message);
    }
}
