package oracle.dbtools.raptor.proxy.stmtlogging;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/**
 * Singleton that queues statement records from any thread and hands them to the log page on the
 * event dispatch thread.
 */
public class StmtLogPaneHandler {
    private static volatile StmtLogPaneHandler INSTANCE;
    private StmtLogPaneHandler() {}
    private final static Object INSTANCE_LOCK = new Object();
    public static StmtLogPaneHandler getInstance() {
    	if(INSTANCE==null ) {
    		synchronized (INSTANCE_LOCK) {
    			if( INSTANCE==null ) {
    				INSTANCE = new StmtLogPaneHandler();
    			}
    		}    		
    	}
    	return INSTANCE;
    }
        
	
	public void close() throws SecurityException {
	}

	/**
	 * Schedules a new drain even if one is already pending.
	 */
	public void flush() {
		logMessages(true);
	}

	private final static Logger BASE_LOGGER = Logger.getLogger("oracle.dbtools"); //$NON-NLS-1$
	
	private Queue<StmtLogRecord> m_records = new ConcurrentLinkedQueue<StmtLogRecord>();

	
	/**
	 * Cleared once the page has been created from it, so the page is built only once.
	 */
	private volatile Class<IStmtLoggingPage> _logPageClass;
	private transient volatile Runnable _logRunner;
	private volatile IStmtLoggingPage _logPage;
	
	/**
	 * Queue the statement record and send it to the log page.
	 */
	public void publish(final StmtLogRecord logRecord) {
		assert logRecord != null;
		if(isLoggable(logRecord)) {
			// Records are queued even before a page exists; the next drain still removes them.
			m_records.add( logRecord );
			logMessages(false);
		}
	}

	/**
	 * Check whether the record should be logged
	 * @param logRecord
	 * @return true if we should log
	 */
	private boolean isLoggable(final StmtLogRecord logRecord) {
		return true;
	}

	/**
	 * Set the class of the log page.  The page is created lazily when the queued messages are logged.
	 * @param clazz
	 */
	public void setLogPageClass(final Class clazz) {
		assert clazz != null;
		_logPageClass = clazz;
	}
	/**
	 * Log the queued messages to the log page, on the event dispatch thread
	 */
	private void logMessages(boolean force) {
		if (SwingUtilities.isEventDispatchThread()) {
			logMessages();
		} else {
			// Unless forced, only one drain is scheduled at a time, and records added before it
			// runs are picked up by that same drain.
			if (force || null == _logRunner) {
				final Runnable runner = new Runnable() {
					public void run() {
						// Cleared before draining, so a record published during the drain
						// schedules another run.
						_logRunner = null;
						logMessages();
					}
				};
				_logRunner = runner;
				SwingUtilities.invokeLater(runner);
			}
		}
	}

	/**
	 * Drain the queued messages into the log page
	 */
	private void logMessages() {
		assert SwingUtilities.isEventDispatchThread();
		StmtLogRecord record;
		final IStmtLoggingPage logPage = getLogPage();
		// With no page, records are still polled and dropped, so they are never replayed later.
		while( (record = m_records.poll())!=null ) 
		  if( logPage!=null) {
			logPage.log(record);
		  }
	}
	

	
	/**
	 * Set the statement LogPage
	 * @param logPage
	 */	
	private void setLogPage(final IStmtLoggingPage logPage) {
		_logPage=logPage;
	}	

	/**
     * Get the statement LogPage, creating it from the log page class if one was set
     * @return the log page or null if there is not one defined
     */ 
	private IStmtLoggingPage getLogPage() {
		if( _logPageClass !=null ) {
			try {
				// On failure the class stays set and creation is tried again on the next drain.
				IStmtLoggingPage page = _logPageClass.newInstance();
				_logPageClass = null;
				setLogPage(page);
			} catch (InstantiationException e) {
				BASE_LOGGER.log(Level.SEVERE, e.getMessage());
			} catch (IllegalAccessException e) {
				BASE_LOGGER.log(Level.SEVERE, e.getMessage());
			}
		}
		return _logPage;
	}
}
