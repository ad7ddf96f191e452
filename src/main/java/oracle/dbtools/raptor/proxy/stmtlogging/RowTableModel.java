/*
 * Holds one row object per table row in list order, takes its column names from a list, and fires
 * a table event for each single-row insert or removal so that attached views update.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that holds one object of the row class per row. Subclasses give the cell values.
 */
public abstract class RowTableModel<T> extends AbstractTableModel {

    protected final List<T> modelData = new ArrayList<T>();

    /**
     * The list given to the constructor is stored as it is, not copied, so later changes to it
     * change the columns.
     */
    protected final List<String> columnNames;

    protected final Class<T> rowClass;

    /**
     * Starts with no column names, so getColumnCount is 0 until a subclass adds names.
     */
    protected RowTableModel(Class<T> rowClass) {
        this(new ArrayList<String>(), rowClass);
    }

    protected RowTableModel(List<String> columnNames, Class<T> rowClass) {
        this.columnNames = columnNames;
        this.rowClass = rowClass;
    }

    public T getRow(int rowIndex) {
        return modelData.get(rowIndex);
    }

    /**
     * rowIndex may run from 0 up to the row count, and inserting at the row count appends.
     */
    public void insertRow(int rowIndex, T row) {
        modelData.add(rowIndex, row);
        fireTableRowsInserted(rowIndex, rowIndex);
    }

    public void removeRow(int rowIndex) {
        modelData.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    @Override
    public int getRowCount() {
        return modelData.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }
}
