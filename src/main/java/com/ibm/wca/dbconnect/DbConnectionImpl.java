/*
 * Adapts the mass loader's generic DbConnection contract to Oracle. It opens and tracks JDBC
 * connections, reformats date, timestamp and current-timestamp strings for either the bulk-load
 * path or the JDBC path, and builds connect, load and update commands from MessageFormat patterns.
 * Almost every setting comes from resource bundles: an optional customizer bundle is read first,
 * then the ID bundle, and for input masks the message bundle as well. The mode set by
 * setOperationMode picks the output mask. Masks, patterns, the vendor name and the timestamp
 * literal are cached on first use, so setCustomizerResource must run before they are first read to
 * take effect.
 */
package com.ibm.wca.dbconnect;

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.MassLoader.Logging.ErrorMessage;
import com.ibm.wca.MassLoader.Logging.LogMessage;
import com.ibm.wca.MassLoader.Logging.TraceMessage;
import com.ibm.wcm.common.CurrentTimestampFormatter;
import com.ibm.wcm.common.Debug;
import com.ibm.wcm.common.TimeStampFormatter;

import java.io.FileInputStream;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import oracle.sql.CLOB;

// Oracle support class for the Mass-Loader effort.

public class DbConnectionImpl implements DbConnection
{
	//////////////////////// PRIVATE ////////////////////////

	// data members
	private Connection theConnection = null;		// db connection to use for this instance
	/**
	 * Connections opened through getNewConnection, kept so destroy can close them; the shown code
	 * only ever adds to this vector.
	 */
	private Vector theSecondaryConnections = null;	// secondary connections for this instance
	/**
	 * True only when this instance opened the primary connection itself; destroy closes a
	 * connection only then, so a connection handed in from outside stays open.
	 */
	private boolean theConnectionOwner = false;		// flag to indicate if this instance owns the db connection

	/**
	 * Per instance rather than static, so each new instance registers the driver again; it stays
	 * false after a failed registration so the next call retries.
	 */
	private boolean theDriverManagerInitialized = false;	// flag that indicates that the JDBC driver manager has been initialized

	/**
	 * Filled and cached by getDbVendorName on first call.
	 */
	private String theDbVendorName = null;				// database vendor name

	/**
	 * Default settings bundle, read last by getIdString and by the mask lookups.
	 */
	private ResourceBundle theIDBundle = null;					// resource bundle for getting id values
	/**
	 * Loaded from thePropertyFileName; holds error patterns such as ErrorFormatDate and is the
	 * second place input masks are searched.
	 */
	private ResourceBundle theMessageBundle = null;				// resource bundle for getting message values
	/**
	 * Optional overrides set by setCustomizerResource; when non-null its keys win over the ID
	 * bundle.
	 */
	private ResourceBundle theCustomIDBundle = null;			// customized values

	/**
	 * Each MessageFormat here is compiled once from its bundle pattern on first use and then
	 * reused, so a later customizer change does not rebuild it.
	 */
	private MessageFormat theDBConnectMessageFormat = null;		// string that creates the database connect string
	private MessageFormat theLoadTableMessageFormat = null;		// string that creates the load table body
	private MessageFormat theUpdateTableMessageFormat = null;	// string that creates the update table body

	private MessageFormat theLoadDBMessageFormat = null; 		// string that creates the load oracle DBLOAD cmd
	
	/**
	 * Holds theLoadMode (0) or theJDBCMode (1); any other value reaching setOperationMode(int)
	 * makes the format methods fall back to the load masks.
	 */
	private int theOperatingMode = theLoadMode;					// mode of operation for this class 0=load,1=jdbc

	/**
	 * Built once by getInputTimeStampMasks and reused: the load and JDBC output masks first, then
	 * the numbered InputTimeStampFormat entries.
	 */
	private Vector theInputTimeStampFormats = null;		// valid input masks for formatting timestamps	
	private String theTimeStampMaskForLoad = null;		// mask to use when formatting timestamps for the loader
	private String theTimeStampMaskForJDBC = null;		// mask to use when formatting timestamps for jdbc
	
	private Vector theInputDateFormats = null;			// valid input masks for formatting dates
	private String theDateMaskForLoad = null;			// mask to use when formatting dates for the loader
	private String theDateMaskForJDBC = null;			// mask to use when formatting dates for jdbc

	private Vector theInputCurrentTimestampFormats = null;		// valid masks for formatting Oracle current_timestamps
	private String theOutputCurrentTimestampMask = null;		// mask for formatting Oracle current_timestamps for the loader
	private String theOutputCurrentTimestampMaskForJDBC = null;	// mask for formatting Oracle current_timestamps for jdbc
	/**
	 * Read from the ID bundle under theCurrentTimestampLiteralID, trimmed, and cached by
	 * getCurrentTimestampLiteral.
	 */
	private String theCurrentTimestampLiteral = null;			// value that represents the current timestamp

	// resource bundle constant file names
	private static final String thePropertyFileName = "com.ibm.wca.dbconnect.DbConnectionImplProperty";
	/**
	 * The ID bundle holds the driver name, masks and command patterns; the other two names point
	 * to one bundle used for messages and log text.
	 */
	private static final String theIdBundleName = "com.ibm.wca.dbconnect.DbConnectionImplIDProperty";
	private static final String theMessageBundleName = "com.ibm.wca.dbconnect.DbConnectionImplProperty";

	private static final String theCurrentTimestampLiteralID = "CurrentTimestampLiteral";

	// constants for operating modes
	private static final int theLoadMode = 0;
	private static final int theJDBCMode = 1;
	// constructor methods
	// PUBLIC
	public DbConnectionImpl()
	{
		// get resource bundle for id properties and for message properties
		initializeResourceBundles();

		// This constructor registers no driver and opens no connection, so theConnection stays
		// null until connect is called; create still works from such an instance because it builds
		// a new one.
		Object values[] = { "Oracle::DbConnection"};
		new LogMessage(this.getClass(), "Oracle.DbConnectionImpl", "LogMessage", thePropertyFileName, values);
	}

	// PUBLIC
	public DbConnectionImpl(String uri, String user, String password) throws Exception
	{
		String theConnectString = null;

		// get resource bundle for id properties and for message properties
		initializeResourceBundles();

		// initialize the JDBC driver manager if not already initialized
		initializeDriverManager();

		// The connect string is the ConnectStringID value followed by the caller's uri, so for
		// prefix P and uri U the driver gets PU; if the key is absent getIdString returns null and
		// new String throws NullPointerException.
		String theConnectionName = new String(getIdString("ConnectStringID"));
		theConnectString = theConnectionName + uri;

		theConnection = DriverManager.getConnection(theConnectString, user, password);
		// The level comes from the TransactionIsolationLevel key and defaults to read committed.
		theConnection.setTransactionIsolation(getTransactionIsolationLevel());

		// log that the connection had been created
		Object values[] = { theConnectString };
		new LogMessage(this.getClass(), "Oracle.DbConnectionImpl", "LogConnectionMessage", thePropertyFileName, values);

		// set the ownership flag so that destroy knows to call close
		theConnectionOwner = true;
	}

	// PUBLIC
	public DbConnectionImpl(Connection aConnection, String user, String password)
	{
		// get resource bundle for id properties and for message properties
		initializeResourceBundles();

		// initialize the JDBC driver manager if not already initialized
		initializeDriverManager();

		// The caller's connection is used as is and its isolation level is not touched; ownership
		// stays with the caller.
		theConnection = aConnection;

		// set the ownership flag so that destroy knows to call close
		theConnectionOwner = false;
	}

	// PUBLIC
	public void connect(String uri, String user, String password) throws Exception
	{
		String theConnectString = null;

		// initialize the JDBC driver manager if not already initialized
		initializeDriverManager();

		// get resource bundle for id properties and for message properties
		initializeResourceBundles();

		// Same steps as the three-argument constructor, but on an existing instance: theConnection
		// is reassigned and this instance is marked as owner.
		String theConnectionName = new String(getIdString("ConnectStringID"));

		theConnectString = theConnectionName + uri;

		theConnection = DriverManager.getConnection(theConnectString, user, password);
		theConnection.setTransactionIsolation(getTransactionIsolationLevel());

		// log that the connection had been created
		Object values[] = { theConnectString };
		new LogMessage(this.getClass(), "Oracle.DbConnectionImpl", "LogConnectionMessage", thePropertyFileName, values);

		// set the ownership flag so that destroy knows to call close
		theConnectionOwner = true;
	}

	// PUBLIC
	public DbConnection create(String uri, String user, String password) throws Exception
	{
		// trace the creation request, without revealing the password
		Object values[] = { uri, user, "********" };
		// The password is masked before tracing, so only the uri and user reach the trace text.
		new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::create", "LogCreateUsingURIMessage", thePropertyFileName, values);

		// Returns a new instance with its own bundles, driver flag and caches; this instance is
		// left unchanged.
		return new DbConnectionImpl(uri, user, password);
	}

	// PUBLIC
	public DbConnection create(Connection aConnection, String user, String password)
	{
		// trace the creation request, without revealing the password
		Object values[] = { user, "********" };
		new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::create", "LogCreateUsingConnectionMessage", thePropertyFileName, values);

		return new DbConnectionImpl(aConnection, user, password);
	}

	// PUBLIC
	public void destroy(DbConnection aConnection) throws Exception
	{
		// The ownership flag read here belongs to this instance, while the connection closed is
		// the one returned by the argument's getConnection.
		if (theConnectionOwner)
		{
			aConnection.getConnection().close();

			aConnection = null;
		}

		// if there are secondary connections that were opened from this one,
		// close them as well
		if (theSecondaryConnections != null)
		{
			// Secondary connections are closed whether or not this instance owns the primary; a
			// close that throws stops the loop and the exception propagates, so later entries stay
			// open.
			int count = theSecondaryConnections.size();
			for (int index = 0; index < count; index++)
			{
				((Connection) theSecondaryConnections.elementAt(index)).close();
			}
		}
	}

	// PUBLIC
	public Connection getConnection() throws Exception
	{
		return theConnection;
	}

	// PUBLIC
	public Connection getNewConnection(String uri, String user, String password) throws Exception
	{
		String theConnectString = null;

		// Uses the same connect-string rule as connect but registers no driver, so a driver
		// registered earlier by connect or the URI constructor is needed.
		String theConnectionName = new String(getIdString("ConnectStringID"));
		theConnectString = theConnectionName + uri;

		Connection secondaryConnection = DriverManager.getConnection(theConnectString, user, password);
		secondaryConnection.setTransactionIsolation(getTransactionIsolationLevel());

		if (theSecondaryConnections == null)
		{
			theSecondaryConnections = new Vector();
		}
		// Recorded so that destroy closes it together with the primary connection.
		theSecondaryConnections.addElement(secondaryConnection);

		return secondaryConnection;
	}

	// PUBLIC
	public boolean hasNativeLoad()
	{
		// Reports native bulk-load support; the commands for it come from getLoadDBCommand and
		// formatLoadCommand.
		return true;
	}

	// PUBLIC
	public boolean hasNativeUpdate()
	{
		return false;
	}

	// PUBLIC
	public void setCustomizerResource(String resourceName)
	{
		FileInputStream theCustomizerFile = null;

		// Lookup order: resourceName as a file path, else as a bundle base name; if that yields
		// nothing, the file MassLoadCustomizer.properties in the working directory, else the
		// MassLoadCustomizer bundle. When resourceName is null, an earlier custom bundle stays in
		// place and the defaults are not tried.
		if (resourceName != null)
		{
			try
			{
				 theCustomizerFile = new FileInputStream(resourceName);
			} catch (Exception e)
			{
				 theCustomizerFile = null;
			}
			// A file that opens but fails to parse is not retried as a bundle name; control falls
			// through to the default customizer.
			if(theCustomizerFile != null ) 
			{
				try
				{
					// Create Resource Bundle base on File
					theCustomIDBundle = new PropertyResourceBundle(theCustomizerFile);
					theCustomizerFile.close();
					Debug.print("Customization by CustomizerFile: " + resourceName);					
				} catch (Exception e)
				{
					theCustomIDBundle = null;
					try
					{
						theCustomizerFile.close();
					} catch (Exception ce)
					{
					}
					theCustomizerFile = null;
				}
			}
			else
			{
				try
				{
					// Create Resource Bundle base on Customizer Property
					theCustomIDBundle = ResourceBundle.getBundle(resourceName);
					Debug.print("Customization by Customizer Property: " + resourceName);
				} catch (Exception e)
				{
					theCustomIDBundle = null;
				}
			}
		}
		
		if (theCustomIDBundle == null)
		{
			try
			{
				 theCustomizerFile = new FileInputStream("MassLoadCustomizer.properties");
			} catch (Exception e)
			{
				 theCustomizerFile = null;
			}
			if(theCustomizerFile != null ) 
			{
				try
				{
					// Create Resource Bundle base on File
					theCustomIDBundle = new PropertyResourceBundle(theCustomizerFile);
					theCustomizerFile.close();
					Debug.print("Customization by Default CustomizerFile: MassLoadCustomizer.properties");
				} catch (Exception e)
				{
					theCustomIDBundle = null;
					try
					{
						theCustomizerFile.close();
					} catch (Exception ce)
					{
					}
					theCustomizerFile = null;
				}
			}
			else
			{
				try
				{
					// Create Resource Bundle base on Customizer Property
					theCustomIDBundle = ResourceBundle.getBundle("MassLoadCustomizer");	// e.g. to get value from /MassLoadCustomizer.properties
					Debug.print("Customization by Default Customizer Property: MassLoadCustomizer.properties");
				} catch (Exception e)
				{
					theCustomIDBundle = null;
				}
			}

		}
	}

	// PUBLIC
	public void setOperationMode(String mode)
	{
		Object values[] = { mode };
		new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::setOperationMode", "LogOperationMode", thePropertyFileName, values);

		// load and import pick the loader masks; cadelete, delete and sqlimport pick the JDBC
		// masks; any other string falls back to load, and a null mode throws NullPointerException
		// here after the trace.
		if (mode.equals("load"))
		{
			setOperationMode(theLoadMode);
		}
		else if (mode.equals("import"))
		{
			setOperationMode(theLoadMode);
		}
		else if (mode.equals("cadelete"))
		{
			setOperationMode(theJDBCMode);
		}
		else if (mode.equals("delete"))
		{
			setOperationMode(theJDBCMode);
		}
		else if (mode.equals("sqlimport"))
		{
			setOperationMode(theJDBCMode);
		}
		else
		{
			setOperationMode(theLoadMode);
		}
	}

	// PUBLIC
	public void setOperationMode(int mode)
	{
		Object values[] = { new Integer(mode) };
		new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::setOperationMode", "LogOperationMode", thePropertyFileName, values);

		// Stored without checking the range.
		theOperatingMode = mode;
	}

	// PUBLIC
	public String formatDate(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theOperatingMode == theLoadMode)
		{
			// The input is trimmed for formatting, but the trace and any error text show it
			// untrimmed; a null input throws NullPointerException.
			outputDate = formatDateForLoad(inputDate.trim());

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::formatDate", "LogFormattedDateString.Load", thePropertyFileName, values);
		}
		else if (theOperatingMode == theJDBCMode)
		{
			outputDate = formatDateForJDBC(inputDate.trim());

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::formatDate", "LogFormattedDateString.JDBC", thePropertyFileName, values);
		}
		else
		{
			outputDate = formatDateForLoad(inputDate.trim());

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::formatDate", "LogFormattedDateString.Default_Load", thePropertyFileName, values);
		}

		// A parse failure in formatDateWithMask comes back as null and is turned here into an
		// exception whose text is the ErrorFormatDate pattern filled with the input.
		if (outputDate == null)
		{
			Object values[] = { inputDate };
			String formatString = getMessageResourceValue("ErrorFormatDate");
			MessageFormat mf = new MessageFormat(formatString);
			throw new Exception(mf.format(values));
		}

		return outputDate;
	}

	// PUBLIC
	public String formatTimeStamp(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theOperatingMode == theLoadMode)
		{
			outputDate = formatTimeStampForLoad(inputDate.trim());

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::formatTimeStamp", "LogFormattedTimeStampString.Load", thePropertyFileName, values);
		}
		else if (theOperatingMode == theJDBCMode)
		{
			outputDate = formatTimeStampForJDBC(inputDate.trim());

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::formatTimeStamp", "LogFormattedTimeStampString.JDBC", thePropertyFileName, values);
		}
		else
		{
			// The fallback branch uses the load mask but writes no trace.
			outputDate = formatTimeStampForLoad(inputDate.trim());
		}

		// Unlike formatDate, a null result is handed back to the caller rather than turned into an
		// exception.
		return outputDate;
	}

	// PUBLIC
	public String formatTimeStampForLoad(String inputDate) throws Exception
	{
		String outputDate = null;

		// Looked up once and cached; if the key is absent, new String(null) throws, the exception
		// is swallowed and the mask stays null, so the lookup repeats on the next call.
		if (theTimeStampMaskForLoad == null)
		{
			try
			{
				theTimeStampMaskForLoad = new String(getIdString("TimeStampFormat.Load"));
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		// Load and JDBC output masks share one input-mask list, so both modes accept the same
		// input strings.
		outputDate = formatTimeStampWithMask(inputDate, theTimeStampMaskForLoad);

		return outputDate;
	}

	// PUBLIC
	public String formatTimeStampForJDBC(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theTimeStampMaskForJDBC == null)
		{
			try
			{
				theTimeStampMaskForJDBC = new String(getIdString("TimeStampFormat.JDBC"));
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		outputDate = formatTimeStampWithMask(inputDate, theTimeStampMaskForJDBC);

		return outputDate;
	}

	// PUBLIC
	public String formatTimeStampWithMask(String inputDate, String mask) throws Exception
	{
		String outputDate = null;

		TimeStampFormatter tsf = new TimeStampFormatter();

		// Only the exact empty string passes through unchanged; whitespace-only input reaches the
		// formatter unless the caller trims first, as formatTimeStamp does.
		if (inputDate.equals(""))
		{
			outputDate = new String(inputDate);
		}
		else
		{
			tsf.setOutputFormatMask(mask);
			tsf.setInputFormatMasks(getInputTimeStampMasks());

			try
			{
				// A parse failure is printed and becomes null, leaving the caller to decide
				// whether it is an error.
				outputDate = tsf.format(inputDate);
			} catch (Exception e)
			{
				outputDate = null;

				e.printStackTrace();
			}
		}

		return outputDate;
	}

	// PUBLIC
	public Vector getInputTimeStampMasks() throws Exception
	{
		String formatString = null;

		// Built once per instance and cached, so later customizer changes are not seen here.
		if (theInputTimeStampFormats == null)
		{
			// collect the input masks, starting with the output masks
			theInputTimeStampFormats = new Vector();

			// Both lookups share one try block: if either key is absent, new String throws before
			// any add, so neither output mask is added, while the numbered masks are still
			// collected.
			try
			{
				formatString = new String(getIdString("TimeStampFormat.Load"));

				String formatStringJDBC = new String(getIdString("TimeStampFormat.JDBC"));

				if (formatString != null)
				{
					theInputTimeStampFormats.addElement(formatString);
				}

				if (formatStringJDBC != null)
				{
					theInputTimeStampFormats.addElement(formatStringJDBC);
				}
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}

			// get rest format props
			int index = 0;
			Integer indexInt;
			Boolean goForth = new Boolean(true);
			// Reads InputTimeStampFormat.1, .2 and so on in order and stops at the first absent
			// number, so with keys 1, 2 and 4 only 1 and 2 are used.
			while (goForth.booleanValue())
			{
				index++;
				indexInt = new Integer(index);

				formatString = null;

				try
				{
					String formatName = "InputTimeStampFormat." + indexInt.toString();
					// getInputTimeStampFormat returns null instead of throwing, so the null branch
					// is what ends the loop.
					String tempString = getInputTimeStampFormat(formatName);

					if (tempString != null)
					{
						formatString = new String(tempString);
					}
					else
					{
						goForth = new Boolean(false);
					}
				} catch (MissingResourceException mre)
				{
					goForth = new Boolean(false);
					formatString = null;
				} catch (Exception e)
				{
					formatString = null;
				}

				if (formatString != null)
				{
					theInputTimeStampFormats.addElement(formatString);
				}
			}
		}

		return theInputTimeStampFormats;
	}

	// PUBLIC
	public String getInputTimeStampFormat(String resourceID)
	{
		String inputFormat = null;

		// try custom property file first
		inputFormat = getCustomResourceValue(resourceID);

		// The first non-null value wins among custom, message and ID bundles; null means none of
		// them has the key.
		if (inputFormat == null)
		{
			// if not found, then try Message Bundle
			inputFormat = getMessageResourceValue(resourceID);
		}

		if (inputFormat == null)
		{
			// if still not found, then try ID Bundle
			inputFormat = getIdResourceValue(resourceID);
		}

		return inputFormat;
	}

	// PUBLIC
	public String getDbVendorName()
	{
		// Two key spellings are tried before the Oracle default, and the result is cached on the
		// instance.
		if (theDbVendorName == null)
		{
			theDbVendorName = getIdString("DbVendorName");
			if (theDbVendorName == null)
			{
				theDbVendorName = getIdString("DBVendorName");
			}
			if (theDbVendorName == null)
			{
				theDbVendorName = "Oracle";
			}
		}

		return theDbVendorName;
	}

	// PUBLIC
	public String getDBConnectCommand(String[] values)
	{
		if (theDBConnectMessageFormat == null)
		{
			// Compiled once from the DBConnectCommand pattern; an absent key makes the
			// MessageFormat constructor throw NullPointerException on the first call.
			theDBConnectMessageFormat = new MessageFormat(getIdString("DBConnectCommand"));
		}

		// Placeholders take values in array order: for the pattern a{0}b{1} and values x and y the
		// result is axby.
		return theDBConnectMessageFormat.format(values);
	}

	// PUBLIC
	public String formatLoadCommand(String[] values)
	{
		if (theLoadTableMessageFormat == null)
		{
			// Same caching and placeholder rules as getDBConnectCommand, with the
			// DBLoadTableCommand pattern.
			theLoadTableMessageFormat = new MessageFormat(getIdString("DBLoadTableCommand"));
		}

		return theLoadTableMessageFormat.format(values);
	}

	// PUBLIC
	public String formatUpdateCommand(String[] values)
	{
		if (theUpdateTableMessageFormat == null)
		{
			theUpdateTableMessageFormat = new MessageFormat(getIdString("DBUpdateTableCommand"));
		}

		return theUpdateTableMessageFormat.format(values);
	}

	// PUBLIC
	public String getLoadDBCommand(String[] values)
	{
		if (theLoadDBMessageFormat == null)
		{
			theLoadDBMessageFormat = new MessageFormat(getIdString("DBLoadCommand"));
		}

		return theLoadDBMessageFormat.format(values);
	}

	// PUBLIC
	// no consistency checks are done for Oracle
	public void checkConsistency(boolean m)
	{
		return;
	}

	// PUBLIC
	public String formatCurrentTimestampString(String inputDate) throws Exception
	{
		String outputDate = null;

		// Mode selection mirrors formatDate, but the input is not trimmed here, and
		// formatCurrentTimestampWithMask rethrows parse errors instead of returning null.
		if (theOperatingMode == theLoadMode)
		{
			outputDate = formatCurrentTimestampForLoad(inputDate);

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl.formatCurrentTimestamp()", "LogFormattedCurrentTimestamp.Load", thePropertyFileName, values);
		}
		else if (theOperatingMode == theJDBCMode)
		{
			outputDate = formatCurrentTimestampForJDBC(inputDate);

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl.formatCurrentTimestamp()", "LogFormattedCurrentTimestamp.JDBC", thePropertyFileName, values);
		}
		else
		{
			outputDate = formatCurrentTimestampForLoad(inputDate);

			Object values[] = { inputDate, outputDate };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl.formatCurrentTimestamp()", "LogFormattedCurrentTimestamp.Load", thePropertyFileName, values);
		}

		// Parse failures have already been rethrown, so this only catches a null returned by the
		// formatter itself.
		if (outputDate == null)
		{
			Object values[] = { inputDate };
			String formatString = getMessageResourceValue("ErrorFormatTimestamp");
			MessageFormat mf = new MessageFormat(formatString);
			throw new Exception(mf.format(values));
		}

		return outputDate;
	}

	// PUBLIC
	// evaluates the expression against the timestamp table row of this instance
	public Timestamp getCurrentTimestamp(String timeStampExpression, boolean init) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		Timestamp theTimeStamp = null;
	
		String theSql;

	//	init=true ==> used to initialize the Timestamp table
		try
		{
			// Needs theConnection to be set; otherwise the NullPointerException raised here is not
			// caught by the SQLException handler below.
			stmt = theConnection.createStatement();
			// The instance hash code is the row key, so each instance reads and writes its own row
			// in the timestamp table.
			int theId = this.hashCode();

			Object values[] = { new Integer(theId).toString() };
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl.getTimeStamp()", "TimeStampInsId", thePropertyFileName, values);

			String theParameter = getCurrentTimestampLiteral();
			String theTimeStampTable = getIdResourceValue("TimestampTableName");
			String theKeyColumn = getIdResourceValue("TimestampIdColumn");
			String theValueColumn = getIdResourceValue("TimestampValueColumn");

			// With init true the row is set to the current timestamp literal, or inserted if no
			// row matched; with init false the value stored by an earlier init call is read.
			if( init == true ) {
				updateTimeStampTable(stmt, theId, theParameter, theTimeStampTable, theKeyColumn, theValueColumn);
			}

			theSql = "SELECT (";
			// replace the current timestamp literal by the stored value column
			int posCT = timeStampExpression.indexOf(theParameter);
			// The first occurrence of the literal is replaced by the value column: for literal L,
			// expression L + 1, table T, key column K, value column V and id 42 the query is
			// SELECT (V + 1) FROM T WHERE K=42. Without the literal, indexOf gives -1 and
			// substring throws StringIndexOutOfBoundsException.
			theSql += timeStampExpression.substring(0, posCT) +
			                           theValueColumn +
			                           timeStampExpression.substring(posCT +theParameter.length());
			theSql += ") FROM " + theTimeStampTable + " WHERE " + theKeyColumn + "=" + theId;
			rs = stmt.executeQuery(theSql);
			// No matching row leaves the result null, so a call with init true must come first for
			// this id.
			if (rs.next())
			{
				theTimeStamp = rs.getTimestamp(1);
			}
		} catch (SQLException se)
		{
			// SQL errors are rewrapped with only their message, dropping SQL state and vendor
			// code.
			throw new Exception(se.getMessage());
		} finally
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
			} catch (Exception exception2)
			{
				exception2.printStackTrace();
			}
		}

		return theTimeStamp;
	}

	// PUBLIC
	public boolean isCurrentTimestampString(String stringToTest)
	{
		boolean isCurrentTimestampString = false;

		// A substring test, so any text that contains the literal counts;
		// getCurrentTimestampLiteral throws if the literal key is absent.
		int i = stringToTest.indexOf(getCurrentTimestampLiteral());
		if (i > -1)
		{
			isCurrentTimestampString = true;
		}
		else
		{
			isCurrentTimestampString = false;
		}

		return isCurrentTimestampString;
	}

	// PUBLIC
	// Creates a temporary CLOB on an Oracle DB
	// holding the given data.
	//
	public Clob getCLOB(String theClobData, DbConnection theDbConn) throws Exception
	{
		CLOB myClob = null;

		// The CLOB is created on the argument's connection, which need not be this instance's.
		Connection theConn = theDbConn.getConnection();

		try {
		     // Created with caching on; the returned temporary LOB is freed here only on failure,
		     // otherwise it stays with the caller.
		     myClob = CLOB.createTemporary(theConn, true, CLOB.OLD_WRONG_DURATION_SESSION);

		myClob.open(CLOB.MODE_READWRITE);


		Writer theWriter = myClob.getCharacterOutputStream();
		String theString = theClobData;

		theWriter.write(theString);
		theWriter.flush();
		theWriter.close();

		// Closing after the writer is closed ends the read-write open started above.
		myClob.close();

		} catch (Exception e)
		{
			Object values[] = { e.getMessage() };
			new ErrorMessage( DbConnectionImpl.class,"getCLOB", "LogMessage", thePropertyFileName, values);
			// Freed before rethrowing so a failed write does not leave the temporary LOB
			// allocated.
			if (myClob != null)
			{
				myClob.freeTemporary();
			}
			throw e;
		}

		return myClob;
	}

	//////////////////////// PRIVATE ////////////////////////

	// PRIVATE
	private void initializeDriverManager()
	{
		// Runs again on every call until a registration succeeds.
		if (theDriverManagerInitialized == false)
		{
			// trace the build version
			new TraceMessage(this.getClass(), "Oracle.initializeDriverManager", "BuildVersion", theIdBundleName);

			try
			{
				String className = null;

				className = new String(getIdString("JDBCDriverName"));

				// Loads the class named by JDBCDriverName, instantiates it and registers it; an
				// absent key, unknown class or failing constructor is logged as
				// ErrorInitializingDriver.
				DriverManager.registerDriver((Driver) Class.forName(className).newInstance());

				theDriverManagerInitialized = true;
			} catch (Exception e)
			{
				Object values[] = { e.getMessage() };
				new ErrorMessage(DbConnectionImpl.class, "OracleDriverInitialize", "ErrorInitializingDriver", thePropertyFileName, values);

				theDriverManagerInitialized = false;
			} catch (UnsatisfiedLinkError ule)
			{
				// A missing native library raises an Error, not an Exception, so it needs its own
				// handler to be logged the same way.
				Object values[] = { ule.getMessage() };
				new ErrorMessage(DbConnectionImpl.class, "OracleDriverInitialize", "ErrorInitializingDriver", thePropertyFileName, values);

				theDriverManagerInitialized = false;
			}
		}
	}

	// PRIVATE
	private void initializeResourceBundles()
	{
		// A missing bundle becomes null, and every lookup helper checks for null, so its keys read
		// as absent instead of failing.
		theIDBundle = getResourceBundle(theIdBundleName);
		theMessageBundle = getResourceBundle(thePropertyFileName);

		if (theIDBundle == null)
		{
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::initializeResourceBundle", "ErrorInitializingResourceBundles", thePropertyFileName);
		}

	}

	// PRIVATE
	private ResourceBundle getResourceBundle(String bundleName)
	{
		ResourceBundle theBundle = null;

		try
		{
			// Uses the default locale, so a locale-specific variant of the bundle is picked when
			// present.
			theBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
		} catch (MissingResourceException mre)
		{
			theBundle = null;
		}

		if (theBundle == null)
		{
			new TraceMessage(this.getClass(), "Oracle.DbConnectionImpl::initializeResourceBundle", "LogInitializingResourceBundles", thePropertyFileName);
		}

		return theBundle;
	}

	// PRIVATE
	private String formatDateForLoad(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theDateMaskForLoad == null)
		{
			try
			{
				theDateMaskForLoad = new String(getIdString("DateFormat.Load"));
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		// Mirrors timestamp formatting, with the DateFormat masks and the date input list.
		outputDate = formatDateWithMask(inputDate, theDateMaskForLoad);

		return outputDate;
	}

	// PRIVATE
	private String formatDateForJDBC(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theDateMaskForJDBC == null)
		{
			try
			{
				theDateMaskForJDBC = new String(getIdString("DateFormat.JDBC"));
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		outputDate = formatDateWithMask(inputDate, theDateMaskForJDBC);

		return outputDate;
	}

	// PRIVATE
	private String formatDateWithMask(String inputDate, String mask) throws Exception
	{
		String outputDate = null;

		TimeStampFormatter tsf = new TimeStampFormatter();

		if (inputDate.equals(""))
		{
			outputDate = new String(inputDate);
		}
		else
		{
			tsf.setOutputFormatMask(mask);
			tsf.setInputFormatMasks(getInputDateMasks());

			try
			{
				outputDate = tsf.format(inputDate);
			} catch (Exception e)
			{
				outputDate = null;
				e.printStackTrace();
			}
		}

		return outputDate;
	}

	// PRIVATE
	private Vector getInputDateMasks() throws Exception
	{
		String formatString = null;

		if (theInputDateFormats == null)
		{
			// collect the input masks, starting with the output masks
			theInputDateFormats = new Vector();

			try
			{
				formatString = new String(getIdString("DateFormat.Load"));

				String formatStringJDBC = new String(getIdString("DateFormat.JDBC"));

				if (formatString != null)
				{
					theInputDateFormats.addElement(formatString);
				}

				if (formatStringJDBC != null)
				{
					theInputDateFormats.addElement(formatStringJDBC);
				}
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}

			// get rest format props
			int index = 0;
			Integer indexInt;
			Boolean goForth = new Boolean(true);
			while (goForth.booleanValue())
			{
				index++;
				indexInt = new Integer(index);

				formatString = null;

				try
				{
					String formatName = "InputDateFormat." + indexInt.toString();
					// Numbered date masks go through the same custom, message and ID bundle lookup
					// as the timestamp masks.
					String tempString = getInputTimeStampFormat(formatName);

					if (tempString != null)
					{
						formatString = new String(tempString);
					}
					else
					{
						goForth = new Boolean(false);
					}
				} catch (MissingResourceException mre)
				{
					goForth = new Boolean(false);
					formatString = null;
				} catch (Exception e)
				{
					formatString = null;
				}

				if (formatString != null)
				{
					theInputDateFormats.addElement(formatString);
				}
			}
		}

		return theInputDateFormats;
	}

	// PRIVATE
	private void updateTimeStampTable(Statement stmt, int theId, String theParameter, String theTimeStampTable, String theKeyColumn, String theValueColumn) throws SQLException
	{
		try
		{
			// Update first and insert only when no row matched, so repeated init calls keep one
			// row per id.
			if (doUpdateSQL(stmt, theId, theParameter, theTimeStampTable, theKeyColumn, theValueColumn) == false)
			{
				// row does not exist, needs to be inserted
				doInsertSQL(stmt, theId, theParameter, theTimeStampTable, theKeyColumn, theValueColumn);
			}
		} catch (SQLException se)
		{
			throw se;
		}
	}

	// PRIVATE
	private boolean doUpdateSQL(Statement stmt, int theId, String theParameter, String theTimeStampTable, String theKeyColumn, String theValueColumn) throws SQLException
	{
		int theCount = 0;

		// The literal goes into the SQL unquoted so the database evaluates it; for table T, value
		// column V, key column K, literal L and id 42 this reads UPDATE T SET (V) = (L) WHERE
		// K=42.
		String theUpdateSQL = "UPDATE " + theTimeStampTable + " SET (" + theValueColumn + ") = (" + theParameter + ") " + "WHERE " + theKeyColumn + "=" + theId;
		try
		{
			theCount = stmt.executeUpdate(theUpdateSQL);
			if (theCount > 0)
			{
				return true;
			}
		} catch (SQLException se)
		{
			throw se;
		}
		return false;
	}

	// PRIVATE
	private void doInsertSQL(Statement stmt, int theId, String theParameter, String theTimeStampTable, String theKeyColumn, String theValueColumn) throws SQLException
	{
		// Same pieces in insert form: INSERT INTO T (K, V) VALUES (42, L).
		String theInsertSQL = "INSERT INTO " + theTimeStampTable + " (" + theKeyColumn + ", " + theValueColumn + ")" + " VALUES (" + theId + ", " + theParameter + ")";
		try
		{
			stmt.executeUpdate(theInsertSQL);
		} catch (SQLException se)
		{
			throw se;
		}
	}

	// PRIVATE
	private String getIdString(String resourceId)
	{
		String theResource = null;

		// try custom property first
		theResource = getCustomResourceValue(resourceId);

		// if resource not found try default property file
		if (theResource == null)
		{
			// Only the custom and ID bundles are consulted here, not the message bundle as in
			// getInputTimeStampFormat.
			theResource = getIdResourceValue(resourceId);
		}

		return theResource;
	}

	// PRIVATE
	private String getCustomResourceValue(String resourceId)
	{
		String theResource = null;

		if (theCustomIDBundle != null)
		{
			try
			{
				// An absent key yields null so callers can fall back to the next bundle.
				theResource = theCustomIDBundle.getString(resourceId);
			} catch (MissingResourceException mre)
			{
				theResource = null;
			}
		}

		return theResource;
	}

	// PRIVATE
	private String getIdResourceValue(String resourceId)
	{
		String theResource = null;

		if (theIDBundle != null)
		{
			try
			{
				theResource = theIDBundle.getString(resourceId);
			} catch (MissingResourceException mre)
			{
				theResource = null;
			}
		}

		return theResource;
	}

	// PRIVATE
	private String getMessageResourceValue(String resourceId)
	{
		String theResource = null;

		if (theMessageBundle != null)
		{
			try
			{
				theResource = theMessageBundle.getString(resourceId);
			} catch (MissingResourceException mre)
			{
				theResource = null;
			}
		}

		return theResource;
	}

	// PRIVATE
	private String truncateMilliSeconds(String tSeconds)
	{
		String theTruncatedString = tSeconds;

		int  theIndex = tSeconds.lastIndexOf('.');
		Integer theMilliSeconds = new Integer( theTruncatedString.substring(theIndex+1));
		if( theMilliSeconds.intValue()  > 999)
		{
			theTruncatedString = theTruncatedString.substring(0,theIndex+1) +
			                     "000999";
		}

		return theTruncatedString;
	}

	// PRIVATE
	private int getTransactionIsolationLevel()
	{
		int theIsolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
		String theIsolationType = getIdString("TransactionIsolationLevel");
		// Compared by exact match: only SERIALIZABLE changes the result, and every other value, an
		// absent key included, gives read committed.
		final String tReadCommitted = "READ_COMMITED";
		final String tSerializable = "SERIALIZABLE";

		if( theIsolationType != null )
		{
			if( theIsolationType.equals(tReadCommitted) )
			{
				theIsolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
			}
			else if( theIsolationType.equals(tSerializable) )
			{
				theIsolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
			}
			else
			{
				theIsolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
			}
		}
		return theIsolationLevel;
	}

	// PRIVATE
	private String formatCurrentTimestampForLoad(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theOutputCurrentTimestampMask == null)
		{
			try
			{
				// Current-timestamp masks come from the ID bundle only, so a customizer cannot
				// override them; an absent key makes trim throw, the exception is swallowed and
				// the mask stays null.
				theOutputCurrentTimestampMask = new String(getIdResourceValue("CurrentTimestampFormat.Load").trim());
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		outputDate = formatCurrentTimestampWithMask(inputDate, theOutputCurrentTimestampMask);

		return outputDate;
	}

	// PRIVATE
	private String formatCurrentTimestampForJDBC(String inputDate) throws Exception
	{
		String outputDate = null;

		if (theOutputCurrentTimestampMaskForJDBC == null)
		{
			try
			{
				theOutputCurrentTimestampMaskForJDBC = new String(getIdResourceValue("CurrentTimestampFormat.JDBC").trim());
			} catch (MissingResourceException mre)
			{
			} catch (Exception e)
			{
			}
		}

		outputDate = formatCurrentTimestampWithMask(inputDate, theOutputCurrentTimestampMaskForJDBC);

		return outputDate;
	}

	// PRIVATE
	private String formatCurrentTimestampWithMask(String inputDate, String mask) throws Exception
	{
		String outputDate = null;

		CurrentTimestampFormatter ctsf = new CurrentTimestampFormatter();

		// Same empty-string pass-through as the date and timestamp formatters.
		if (inputDate.equals(""))
		{
			outputDate = new String(inputDate);
		}
		else
		{
			ctsf.setOutputFormatMask(mask);
			ctsf.setInputFormatMasks(getInputCurrentTimestampMasks());

			try
			{
				outputDate = ctsf.format(inputDate);
			} catch (Exception e)
			{
				outputDate = null;
				// Unlike the date and timestamp formatters, the failure reaches the caller.
				throw e;
			}
		}

		return outputDate;
	}

	// PRIVATE
	private void createInputCurrentTimestampMasks()
	{
		String formatString = null;

		// collect the input masks, starting with the output masks
		theInputCurrentTimestampFormats = new Vector();

		// Same scheme as getInputTimeStampMasks: both output masks first, neither if either key is
		// absent, then InputCurrentTimestampFormat.1, .2 and so on up to the first gap, all
		// trimmed and all from the ID bundle only.
		try
		{
			formatString = new String(getIdResourceValue("CurrentTimestampFormat.Load").trim());

			String formatStringJDBC = new String(getIdResourceValue("CurrentTimestampFormat.JDBC").trim());

			if (formatString != null)
			{
				theInputCurrentTimestampFormats.addElement(formatString);
			}

			if (formatStringJDBC != null)
			{
				theInputCurrentTimestampFormats.addElement(formatStringJDBC);
			}
		} catch (MissingResourceException mre)
		{
		} catch (Exception e)
		{
		}

		// get rest format props
		int index = 0;
		Integer indexInt;
		Boolean goForth = new Boolean(true);
		while (goForth.booleanValue())
		{
			index++;
			indexInt = new Integer(index);

			formatString = null;

			try
			{
				String formatName = "InputCurrentTimestampFormat." + indexInt.toString();
				String tempString = getIdResourceValue(formatName);

				if (tempString != null)
				{
					formatString = new String(tempString.trim());
				}
				else
				{
					goForth = new Boolean(false);
				}
			} catch (MissingResourceException mre)
			{
				goForth = new Boolean(false);
				formatString = null;
			} catch (Exception e)
			{
				formatString = null;
			}

			if (formatString != null)
			{
				theInputCurrentTimestampFormats.addElement(formatString);
			}
		}
	}

	// PRIVATE
	private Vector getInputCurrentTimestampMasks() throws Exception
	{
		// Built lazily so the vector is filled only once per instance.
		if (theInputCurrentTimestampFormats == null)
		{
			createInputCurrentTimestampMasks();
		}

		return theInputCurrentTimestampFormats;
	}

	// PRIVATE
	private String getCurrentTimestampLiteral()
	{
		if (theCurrentTimestampLiteral == null)
		{
			// An absent CurrentTimestampLiteral key makes trim throw NullPointerException, which
			// reaches callers of isCurrentTimestampString and getCurrentTimestamp.
			theCurrentTimestampLiteral = getIdResourceValue(theCurrentTimestampLiteralID).trim();
		}

		return theCurrentTimestampLiteral;
	}

}
