/*
 * Renders log table cells as the default label, adding an HTML tooltip with the full value and, in
 * the caller and args columns, shortening package prefixes in the shown text.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import oracle.dbtools.raptor.proxy.ProxyRegistry;

public class TableCellWithTooltip extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        // DefaultTableCellRenderer returns itself, a JLabel, so the branch below runs for every
        // cell this renderer draws.
        final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if ( result instanceof JLabel) {
        	final JLabel label=(JLabel)result;
	        if (value instanceof Integer) {
	        	setToolTip(label, ((Integer)value).toString());
	        } else if (value!=null) {
		        label.setIcon(null);
		        final String strVal = value.toString();
		        if (strVal != null) {
		            // The column is converted to its model index so the choice stays right if the
		            // user drags columns into another order.
		            int modelColumn = table.convertColumnIndexToModel(column);
					 if (ProxyRegistry.DEBUG_BUILD) {
						 switch (modelColumn) {
							case 3: // significant caller
							case 6: // args
				                label.setText(scrubClass( strVal));
								break;
							 default:
								 break;
						 }
					 } else {
						 switch (modelColumn) {
							case 4: // args
				                label.setText(scrubClass( strVal));
								break;
							 default:
								 break;
						 }
					 }
					 // The tooltip gets the unshortened value, so the full class names remain
					 // readable on hover.
					 setToolTip(label, strVal);
		        }
	        }
        }
        return result;
    }
    // Shorten common package prefixes, e.g. oracle.dbtools.raptor. --> o.d.r. and java.lang --> j.lang
    public static String scrubClass(String cls) {
    	if (cls!=null) {
		    	// Each pattern matches anywhere in the text, not only at a segment start, and the
		    	// replacements run in the order written.
		    	return cls.replaceAll("oracle[.]", "o.").replaceAll("raptor[.]", "r.")//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		    				.replaceAll("javatools[.]", "jt.").replaceAll("java[.]", "j.").replaceAll("dbtools[.]", "d.");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	    	} else {
	    		return cls;
	    	}
    }
    private void setToolTip(JLabel label, String strValue) {
    	String strVal = strValue;
        // Long values are cut to 200 characters plus a new line and "...", so a 250-character
        // statement shows its first 200; then angle brackets are escaped and new lines become HTML
        // breaks.
        if (strVal.length() > 200) {
        	strVal = strVal.substring(0, 200) + "\n..."; //$NON-NLS-1$
        }
        label.setToolTipText("<html>" + strVal
                .replaceAll("<", "&lt;") //$NON-NLS-1$ //$NON-NLS-2$
                .replaceAll(">", "&gt;") //$NON-NLS-1$ //$NON-NLS-2$
                .replaceAll("\n", "<br>") + "</html>");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
