/*
 * Holds one table of rows from the net.casper data model and reads typed values from the row under
 * its cursor. Each constructor sets up a cache container, a row set, its rows array and the column
 * metadata. Callers move the cursor with first() and next(), then read columns by name through
 * getInt, getLong and getField, which resolve the name with indexForName and delegate to readInt,
 * readLong or formatField. Every read falls back to a default (0 or an empty string) instead of
 * throwing.
 */
package app.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.casper.data.model.CDataCacheContainer;
import net.casper.data.model.CDataGridException;
import net.casper.data.model.CDataRow;
import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class DataTable {

	public CDataCacheContainer cache;
	public CRowMetaData metaData;
	public CDataRowSet rowSet;
	public CDataRow[] rows;

	/**
	 * Builds a fresh cache from another table's metadata and rows array, so the new table has its
	 * own row set and cursor; a failure leaves the fields null and is only printed.
	 */
	public DataTable(DataTable data) {
		new ArrayList<>();
		try {
			cache = new CDataCacheContainer(null, data.metaData);
			cache.addData(data.rows);
			rowSet = cache.getAll();
			rows = rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
			rowSet.first();  // point to the first record by default
		} catch (Exception e) {
			System.out.println("new L2DataTable(clone) exception!");
			e.printStackTrace();
		}
	}
	
	public DataTable(CRowMetaData pMetaData) {
		new ArrayList<>();
		try {
			cache = new CDataCacheContainer(null, pMetaData);
			rowSet = cache.getAll();
			rows = rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
		} catch (Exception e) {
			System.out.println("new L2DataTable(null) exception!");
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads rows from the given row set rather than from the cache: the cache is built from the
	 * metadata alone, and metaData is taken back from it so column lookups go through the cache's
	 * definition.
	 */
	public DataTable(CDataRowSet rowSet, CRowMetaData pMetaData) {
		new ArrayList<>();
		try {
			cache = new CDataCacheContainer(null, pMetaData);
			this.rowSet = rowSet;
			rows = this.rowSet.getAllRows();
			metaData = cache.getMetaDefinition();
			this.rowSet.first();  // point to the first record by default

		} catch (Exception e) {
			System.out.println("new L2DataTable(dCdrs, dMetaData) exception!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the column name, then reads it with 0 as the default; an unknown name (index -1)
	 * skips the read and yields 0.
	 */
	public int getInt2(String pKys){		
		int retval= 0;		
		
		try {
			int index = indexForName(pKys);
			if(index>-1) {
				retval = readInt(index,retval);
			}
		} catch(Exception e) {
			System.out.println("getInt("+pKys+") exception!");
			e.printStackTrace();			
		}
		
		return retval;
	}
	
	public long getLong2(String pKys){		
		long retval= 0;		
		
		try {
			int index = indexForName(pKys);
			if(index>-1) {
				retval = readLong(index,retval);
			}
		} catch(Exception e) {
			System.out.println("getLong("+pKys+") exception!");
			e.printStackTrace();
		}
		
		return retval;
	}
	
	public String getField2(String pKys){		
		String retval= "";		
		try {
			int index = indexForName(pKys);
			if(index>-1) {
				retval = formatField(index,retval,"");
			}
		} catch(Exception e) {
			System.out.println("getField("+pKys+") exception!");
			e.printStackTrace();
		}
		
		return retval;
	}
	
	/** getInt2 under the name the registration calls use. */
	public int getInt(String pKys) {
		return getInt2(pKys);
	}

	/** getLong2 under the name the registration calls use. */
	public long getLong(String pKys) {
		return getLong2(pKys);
	}

	/** getField2 under the name the registration calls use. */
	public String getField(String pKys) {
		return getField2(pKys);
	}

	/**
	 * Returns -1 only when the metadata lookup throws; anything getColumnIndex returns is passed
	 * through, and callers treat only values above -1 as columns.
	 */
	public int indexForName(String pKys) {
		int retval = -1;
		try {
			retval = metaData.getColumnIndex(pKys); 
		} catch(Exception e) {
			System.out.println("indexForName exception! " + pKys);;
			e.printStackTrace();
		}
		return retval;
	}
	
	public boolean isNullField2(int pIdx) {
		boolean retval = false;
		try {
			if( rowSet.isBeforeFirst() || rowSet.isAfterLast() || rowSet.getObject(pIdx) == null) {
				retval = true;
			}
		} catch (Exception e) {
			System.out.println("isNullField(" + metaData.getColumnName(pIdx) + ") exception!");
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Date values go through SimpleDateFormat (default "yyyy-MM-dd HH:mm:ss"), anything else
	 * through String.format (default "%s"), so an Integer 42 with "%05d" gives "00042". A null
	 * pFormat throws inside the try, and pDefaultVal comes back.
	 */
	public String formatField(int pIdx, String pDefaultVal, String pFormat) {
		String retval = pDefaultVal;
		try {
			if( !rowSet.isBeforeFirst() && !rowSet.isAfterLast() ) {
				if(rowSet.getObject(pIdx) instanceof Date ) {
					String dateFormat = pFormat;
					if(dateFormat.isEmpty()) {
						dateFormat = "yyyy-MM-dd HH:mm:ss";
					}
					if(rowSet.getObject(pIdx)!=null) {
						SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
						retval = formatter.format(rowSet.getDate(pIdx));
					}

				} else {
					String tmpFormat = pFormat;
					if(tmpFormat.isEmpty()) {
						tmpFormat = "%s";
					}
					if(rowSet.getObject(pIdx)!=null) {
						retval=String.format(tmpFormat, rowSet.getObject(pIdx));
					} 
				}
			}
		} catch (Exception e) {
			System.out.println("getField(" + pIdx + ") exception!");
			e.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Returns pDefaultVal unless the cursor is on a row and the value is non-null, so a missing
	 * value never reaches getInt.
	 */
	public int readInt(int pIdx, int pDefaultVal) {
		int retval = pDefaultVal;
		try {
			if( !rowSet.isBeforeFirst() && !rowSet.isAfterLast() && rowSet.getObject(pIdx) != null ) {
				retval = rowSet.getInt(pIdx);
			}
		} catch (Exception e) {
			System.out.println("getInt(" + pIdx + ") exception!");
			e.printStackTrace();
		}
		return retval;
	}
	
	public long readLong(int pIdx, long pDefaultVal) {
		long retval = pDefaultVal;
		try {
			if( !rowSet.isBeforeFirst() && !rowSet.isAfterLast() && rowSet.getObject(pIdx) != null ) {
				retval = rowSet.getLong(pIdx);
			}
		} catch (Exception e) {
			System.out.println("getLong(" + pIdx + ") exception!");
			e.printStackTrace();
		}
		return retval;
	}
	
	public CDataRow[] getRows() {
		return rows;
	}
	
	public boolean first() {
		return rowSet.first();
	}
	
	/**
	 * Advances the cursor; a CDataGridException is printed and reported as false, the same as
	 * running past the last row.
	 */
	public boolean next() {
		boolean retval = false;
		
		try {
			retval = rowSet.next();
		} catch (CDataGridException e) {
			e.printStackTrace();
		}
		
		return retval;
	}
}
