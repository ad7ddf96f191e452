/*
 * Table model showing one statement record per row, each cell read live from the record's
 * accessors, with seven columns in debug builds and five otherwise.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import java.util.List;

import oracle.dbtools.raptor.proxy.ProxyRegistry;

public class StmtRowTableModel extends RowTableModel<StmtLogRecord> {
    public StmtRowTableModel() {
        super(StmtLogRecord.class);
    }

    public StmtRowTableModel(List<String> columnNames) {
        super(columnNames, StmtLogRecord.class);
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
		try { 
		     StmtLogRecord rowRec = getRow(rowIndex);
		     // Debug builds add path and caller at 2 and 3, shifting elapsed, SQL and args from 2
		     // to 4 up to 4 to 6; an index outside either layout yields null.
		     if (rowRec!=null) {
				 if (ProxyRegistry.DEBUG_BUILD) {
					 switch (columnIndex) {
						case 0:
							return rowRec.getSeq();
						case 1:
							return rowRec.getConnectionName();
						case 2:
							return rowRec.getPath();
						case 3:
							return rowRec.getSignificantCaller();
						case 4:
							return rowRec.getElapsed();
						case 5:
							return rowRec.getSql();
						case 6:
							return rowRec.getArgs();
						default:
							return null; 
					 }
				 } else {
					 switch (columnIndex) {
						case 0:
							return rowRec.getSeq();
						case 1:
							return rowRec.getConnectionName();
						case 2:
							return rowRec.getElapsed();
						case 3:
							return rowRec.getSql();
						case 4:
							return rowRec.getArgs();
						default:
							return null; 
					 }

	            }
			 }
		} catch(final Exception ex) {
			// any failure reading the row shows as an empty cell
		}
		return null;
	}

	  @Override
	  public void setValueAt(final Object value, final int row, final int col) {
		  super.setValueAt(value, row, col);
	  }
	  
	  
	  /**
	   * Return the index of the StmtLogRecord
	   * @param value
	   * @return the index or -1 if not found
	   */
	  public int getRowIndex( final StmtLogRecord value) {
		  // indexOf on the inherited row list compares by equals and returns the first matching
		  // row.
		  return modelData.indexOf(value);
	  }
	  // refresh the row at the rowIndex
	  public void refreshRow(int rowIndex) {
			// Fires an update for just this row so the table repaints its cells from the record's
			// current values.
			this.fireTableRowsUpdated(rowIndex, rowIndex);
	  }
}
