/*
 * Shows logged statements as an IDE log page: a table with the newest record on top, optionally
 * mirrored to a tab-separated file. For each statement record, logMsg either repaints the row
 * already held by the lazily built model, or inserts it at row 0, writes it to the file and trims
 * the table to the configured line limit. The first getGUI call builds the table and reads the
 * environment options, registering an options listener and an exit hook that close removes again.
 * ProxyRegistry.DEBUG_BUILD chooses between seven columns, with path and caller, and five; names,
 * widths, renderers and the file layout all follow that choice.
 */
package oracle.dbtools.raptor.proxy.stmtlogging;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.raptor.proxy.Messages;
import oracle.dbtools.raptor.proxy.ProxyRegistry;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.cmd.ExitCommand;
import oracle.ide.cmd.ShutdownHook;
import oracle.ide.config.EnvironOptions;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controls.Toolbar;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.layout.ViewId;
import oracle.ide.log.AbstractLogPage;
import oracle.ide.log.LogManager;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.resource.EnvironOptionsArb;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.ui.search.SearchEvent;
import oracle.javatools.ui.search.SearchField;
import oracle.javatools.ui.search.SearchListener;

public class StmtLoggingPage extends AbstractLogPage implements IStmtLoggingPage{
	
    protected static final Logger LOGGER =
		      Logger.getLogger(StmtLoggingPage.class.getName());
    
    /**
     * Logs at WARNING with the exception message followed by its top stack frame, passing the
     * throwable too so the full trace is kept; used when the log file cannot be opened.
     */
    protected static void log(final Throwable e) {
      String logmsg = e.getMessage()+ " - "+e.getStackTrace()[0].toString(); //$NON-NLS-1$
      LOGGER.log(Level.WARNING,logmsg, e);
    }    
    private final static Formatter FORMATTER = new Formatter() {
        @Override
        public String format(final LogRecord record) {
	        String result = formatMessage(record);
	        if (null == result || result.isEmpty() || "null".equals(result)) {
	        	//Handle Exceptions where there is no message.
	            final Throwable t = record.getThrown();
	            if (t != null) {
	            	final StackTraceElement[] stk = t.getStackTrace();
	            	result = t.getMessage()+ " - "+stk[0].toString(); //$NON-NLS-1$
	            }
	        }
	        return result;
	    }
	};    

	// variables
	private JTable _table;
	/**
	 * Created on first use by getModel and shared by the table, every search sorter and logMsg.
	 */
	private StmtRowTableModel _model;
	private JScrollPane _panel;
	private long _lastMills = 0;
	private DefaultTableCellRenderer _renderer;
	private Toolbar _toolbar;
	private SearchField _search;

	// constructor
	public StmtLoggingPage() {
		super(new ViewId("StmtLoggingPane", Messages.getString("StmtLoggingPage.1")), null, true);  //$NON-NLS-1$//$NON-NLS-2$
	}

	// override
	public Component getGUI() 
	{
	  // The table doubles as the built-once flag: the first call builds it and reads options,
	  // later calls return the same scroll pane, so the options listener and exit hook are
	  // registered only once.
	  if (_table == null)
		{
		  initTable();
		  initOptions();
		  _panel = new JScrollPane(_table);
		  _panel.setColumnHeaderView(_table.getTableHeader());
		  _panel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		  _panel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);		  
		}
	  return _panel;
	}
	
	public ContextMenu getContextMenu() {
		return LogManager.getLogManager().getContextMenu();
	}

	public Component getTopComponent() {
		
		if (_toolbar == null) {
			_toolbar = new Toolbar();
			_search = new SearchField();
			_search.addSearchListener(new SearchListener() {
	            public void searchPerformed(SearchEvent sevt) {
	            	// Each search installs a fresh sorter on the table, replacing the previous
	            	// filter rather than narrowing it.
	            	TableRowSorter<StmtRowTableModel> sorter = new TableRowSorter<StmtRowTableModel>(getModel());
	            	//Set filters on columns to them here
	            	sorter.setRowFilter(new RowFilter<StmtRowTableModel, Object>() {
	                     /**
	                     * Include or exclude row based on column values depending on whether it matches
	                     */
						public boolean include(RowFilter.Entry<? extends StmtRowTableModel, ? extends Object> entry)  {	
			              // A row is kept when any column string contains the current search text;
			              // the test is case sensitive, so "EMP" keeps "select * from EMP" but not
			              // "select * from emp", and empty text keeps every row.
			              int count=entry.getValueCount();
				          for (int i=count-1; i>=0; i--) {
				        	 String stringValue = entry.getStringValue(i);
				        	 if(stringValue.contains(_search.getText())){
				        		 return true;
				        	 }
				          }
				          return false;	                	 
	                   }
	                 });
	                 _table.setRowSorter(sorter);
	            }

	            public void searchCategoryChanged(SearchEvent sevt) {
	            }
	          });
			_toolbar.add(_search);
		}
		
		return _toolbar;
	}

	// init
	private void initTable() 
	{ 
	  // Column indexes here must match getModel and StmtRowTableModel.getValueAt: with DEBUG_BUILD
	  // the caller (3) and args (6) columns get the tooltip renderer, otherwise only args (4).
	  _table = new JTable(getModel()); 
	  _renderer = new TableCellWithTooltip();
	  _table.setCellSelectionEnabled(false);
	  _table.setRowSelectionAllowed(true);
	  // With auto-resize off the preferred widths below are kept as set, and the always-on
	  // horizontal scroll bar from getGUI reaches the wide SQL and args columns.
	  _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
	  if (ProxyRegistry.DEBUG_BUILD) {
		  _table.getColumnModel().getColumn(3).setCellRenderer(_renderer);
		  _table.getColumnModel().getColumn(6).setCellRenderer(_renderer);
		  _table.getColumnModel().getColumn(0).setPreferredWidth(48);
		  _table.getColumnModel().getColumn(1).setPreferredWidth(192);
		  _table.getColumnModel().getColumn(2).setPreferredWidth(56);
		  _table.getColumnModel().getColumn(3).setPreferredWidth(192);
		  _table.getColumnModel().getColumn(4).setPreferredWidth(48);
		  _table.getColumnModel().getColumn(5).setPreferredWidth(504);
		  _table.getColumnModel().getColumn(6).setPreferredWidth(504);
	  } else {
		  _table.getColumnModel().getColumn(4).setCellRenderer(_renderer);
		  _table.getColumnModel().getColumn(0).setPreferredWidth(48);
		  _table.getColumnModel().getColumn(1).setPreferredWidth(192);
		  _table.getColumnModel().getColumn(2).setPreferredWidth(48);
		  _table.getColumnModel().getColumn(3).setPreferredWidth(504);
		  _table.getColumnModel().getColumn(4).setPreferredWidth(504);
	  }
	  MouseAdapter mouseListener = 	new MouseAdapter() {
       
       		  public void mouseClicked(MouseEvent evt) {  
				
           	  // A left double click opens the clicked cell's full text; a right click shows the
           	  // log manager's context menu with the table stored under "RSETTABLE" in the context.
           	  if(evt.getClickCount()==2 && evt.getButton() == MouseEvent.BUTTON1) { 
           		//Popup dialog with full text value
           		StmtLoggingPage.this.popupCurrentCell(evt.getPoint());
           	 }  else if (evt.getButton() == MouseEvent.BUTTON3){
           		 Context context = getContext(evt);
           		 context.setProperty("RSETTABLE", _table); //$NON-NLS-1$
           		 getContextMenu().show(context);
           	 }
           } };
      _table.addMouseListener(mouseListener);   
	} // initTable


	// static
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyyMMddHHmmss"); //$NON-NLS-1$

	// instance vars
	private PrintStream _logFile;
	private int _maxLogLines;
	private ChangeListener _optionsChangeListener;
	private char _valueSepChar = '\t';
	private String _eol;

	// options
	private void initOptions() 
	{
	      final EnvironOptions envOptions = Ide.getEnvironOptions();
	      _eol = envOptions.getLineBreakSequence();
	      initMaxLogLines(envOptions);
	      initLogFile(envOptions);
	      // On any options change the file is opened or closed to match the save setting and the
	      // line limit is re-read and applied at once, so lowering it trims the table immediately.
	      _optionsChangeListener = new ChangeListener() {
	          public void stateChanged(ChangeEvent event) {
	              EnvironOptions sender = (EnvironOptions) event.getSource();
	              initLogFile(sender);
	              initMaxLogLines(sender);
	              checkMaxLogLines();
	          }
	      };
	      envOptions.addChangeListener(_optionsChangeListener);
	      // Try to run the code after the UI has been initialized.
	      SwingUtilities.invokeLater(
	              new Runnable() { 
	          				public void run() {
	          					// ensure the log file is closed on exit
	              	        ExitCommand.addShutdownHook(myShutdownHook);
	          				}
	              });
	  } // initOptions

	private void initLogFile(EnvironOptions envOptions) 
	{
		// A file opens only when saving is on and none is open, so options changes while saving
		// keep the same file; a new timestamped file starts only after saving is turned off and
		// on.
		if (envOptions.isSaveLogToFile() && null == _logFile) 
		{
	        URL logFilePrefix = envOptions.getLogFilePrefix();
			String dir;
			if (null != logFilePrefix && logFilePrefix.getPath().length() != 0) 
			{
				dir = URLFileSystem.getPlatformPathName(logFilePrefix).trim();
			}
			else
			{
				dir = Ide.getWorkDirectory();
			}
			// The name carries the opening time as 14 digits, year through second.
			String name = "SQLDeveloper_Stmt_" + logDateFormat.format(new Date()) + ".log"; //$NON-NLS-1$ //$NON-NLS-2$
			String pathname = new File(dir, name).getPath();
			try 
			{
				if (null != _logFile)
				{
					_logFile.close();
				}
				final String nlsLangEncoding = envOptions.getEncoding();
				final OutputStream fs = URLFileSystem.openOutputStream(URLFactory.newFileURL(pathname));
				// Without an encoding option the stream uses the platform default charset; an
				// unknown encoding name throws UnsupportedEncodingException, an IOException, which
				// the catch below handles.
				if (nlsLangEncoding == null)
				{
					_logFile = new PrintStream(fs);
				}
				else
				{
					_logFile = new PrintStream(fs, false, nlsLangEncoding);
				}
			} 
			catch (IOException e) 
			{
				// On failure _logFile stays null, so diskLog writes nothing until a later options
				// change tries to open a file again.
				log(e);
	            MessageDialog.error(Ide.getMainWindow(),
	                                EnvironOptionsArb.format(31, pathname),
	                                EnvironOptionsArb.getString(30),
	                                null);
			}
		}
	    if (!envOptions.isSaveLogToFile() && null != _logFile) 
	    {
	        _logFile.close();
	        _logFile = null;
	    }
	} // initLogFile

	private void initMaxLogLines(EnvironOptions envOptions) 
	{
		_maxLogLines = envOptions.getMaxLogLines();
	}

	/**
	 * Does nothing without an open file; otherwise writes values 0 to 4, plus 5 and 6 with
	 * DEBUG_BUILD, matching the model's column count, and flushes after each line.
	 */
	private void diskLog(Object[] row) 
	{
		if (null == _logFile)
		{
			return;
		}
		StringBuilder flattenRow = new StringBuilder();
		flattenRow.append(row[0])
				  .append(_valueSepChar)
				  .append(row[1])
				  .append(_valueSepChar)
				  .append(row[2])
				  .append(_valueSepChar)
				  .append(row[3])
				  .append(_valueSepChar)
				  .append(row[4]);
		if (ProxyRegistry.DEBUG_BUILD) {
			flattenRow.append(_valueSepChar).append(row[5])
					  .append(_valueSepChar)
					  .append(row[6]);
		}
		flattenRow.append(_eol);
		_logFile.print(flattenRow.toString());
		_logFile.flush();
	}

	private void checkMaxLogLines() {
		StmtRowTableModel model = getModel();
		// Rows are removed from the end, where the oldest sit, down to index _maxLogLines, so the
		// newest _maxLogLines rows stay; with 105 rows and a limit of 100, indexes 104 to 100 go.
		for (int i = model.getRowCount() - 1; i >= _maxLogLines; i--)
		{
			model.removeRow(i);
		}
	}

	@Override
	public void close()
	{
		ExitCommand.removeShutdownHook(myShutdownHook);
		EnvironOptions envOptions = Ide.getEnvironOptions();
		envOptions.removeChangeListener(_optionsChangeListener);
		if (null != _logFile)
		{
			_logFile.close();
			_logFile = null;
		}
        super.close();
	}
	
	/** ShutdownHook to ensure the log file is closed if someone exits the IDE
	 * with the logging page open.
	 */
	private ShutdownHook myShutdownHook = 
		new ShutdownHook() 
	    {
	    	public boolean canShutdown()
	    	{
	    		return true;
	    	}
		
	    	public void shutdown()
	    	{
	    		if (null != _logFile)
	    		{
	    			_logFile.close();
	    			_logFile = null;
	    		}
	    	}
	    };

	// clear
	public void clearAll()
	{
		// Reads the model from the table, so getGUI must have built it first; removing from the
		// last index down keeps the remaining indexes valid.
		StmtRowTableModel model = (StmtRowTableModel) _table.getModel();
		for (int i = model.getRowCount() - 1; i >= 0; i--)
		{
			model.removeRow(i);
		}
	}
	
	// model
	private StmtRowTableModel getModel() 
	{
		if (_model == null) 
		{
			// Names are placed by index to match getValueAt, whose columns are sequence,
			// connection, path and caller (debug only), elapsed, SQL and args.
			List<String> columnNames = new ArrayList<String>();
			columnNames.add(Messages.getString("StmtLoggingPage.4"));
			columnNames.add(Messages.getString("StmtLoggingPage.3"));
			if (ProxyRegistry.DEBUG_BUILD) {
				columnNames.add(Messages.getString("StmtLoggingPage.10"));
				columnNames.add(Messages.getString("StmtLoggingPage.6"));
			}
			columnNames.add(Messages.getString("StmtLoggingPage.5"));
			columnNames.add(Messages.getString("StmtLoggingPage.7"));
			columnNames.add(Messages.getString("StmtLoggingPage.8"));
			_model = new StmtRowTableModel(columnNames) 
			{
				public boolean isCellEditable(int rowIndex, int columnIndex)
				{
					return false;
				}
			};
		}
		return _model;
	}
	private void popupCurrentCell(Point evtPoint){
				    	
		// These are view coordinates; JTable.getValueAt converts them to the model, so the right
		// cell shows even when a search filter hides rows.
		final int rowIndex = _table.rowAtPoint(evtPoint);
		final int colIndex = _table.columnAtPoint(evtPoint);
		
		final Object value = _table.getValueAt(rowIndex, colIndex);
		
		final JTextArea textArea = new JTextArea() ;
		textArea.setText((value==null)? "" : value.toString()); //$NON-NLS-1$
		textArea.setEditable(false);
		
		final JScrollPane scrollPane = new JScrollPane(textArea);
		
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(scrollPane, BorderLayout.CENTER);
		
		final JEWTDialog modalDialog = OnePageWizardDialogFactory.createJEWTDialog(_table,pane, null, Messages.getString("StmtLoggingPage.11"), 2);//$NON-NLS-1$
		modalDialog.setMinimumSize(new Dimension(300, 120));
		WizardLauncher.runDialog(modalDialog);
	}
	
	// methods
	protected void logMsg(final Object msg) {
		// Messages other than statement records are ignored, as is everything once the IDE has
		// stopped running.
		if(msg instanceof StmtLogRecord && Ide.isRunning()) {
			StmtLogRecord logRec = (StmtLogRecord)msg;
			StmtRowTableModel model = getModel();
			// The lookup uses the model list's indexOf, so equals decides; a record already shown
			// is only repainted and gets no new file line.
			int rowindex = model.getRowIndex(logRec);
			if (rowindex>=0) {
				model.refreshRow(rowindex);
			} else 	{
				// New records go on top and to the log file, then the oldest past the line limit
				// are trimmed.
				model.insertRow(0, logRec); 
				// Row values are read back through the model's getValueAt, so the file gets the
				// same columns, in the same order, as the table.
				Object[] row = new Object[model.getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = model.getValueAt(0, i);
				}
				diskLog(row);
				checkMaxLogLines();
			}
		}
	}
	
	/**
	 * Passes the record on to the inherited two-argument log with false as its flag.
	 */
	public void log( StmtLogRecord stmtRec) {
		log(stmtRec,false);
	}

}
