// Example: does the part of the Mass-Loader (which is not rebuilt here) and no more. It creates the
// Oracle connector and drives it through DbConnection, on the stand-in database that
// stubs/MassLoadCustomizer.properties names (H2 in Oracle mode, in process).
// Arguments: mode date timestamp current-timestamp-expression

import com.ibm.wca.MassLoader.DbConnection;
import com.ibm.wca.dbconnect.DbConnectionImpl;

public class LoaderExample
{
	private static final String theUri = "massload;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:com/ibm/wca/dbconnect/TimestampTable.sql'";

	public static void main(String[] args) throws Exception
	{
		// DbConnectionImpl is the only concrete type named; everything afterwards goes through the
		// interface.
		DbConnection theConnector = new DbConnectionImpl();
		// Set before connect, as every test that connects does.
		theConnector.setCustomizerResource("stubs/MassLoadCustomizer.properties");
		theConnector.connect(theUri, "sa", "");
		// At least four arguments are needed, or args[0] through args[3] throw
		// ArrayIndexOutOfBoundsException; the mode is set before formatting because it chooses the
		// date and timestamp masks.
		theConnector.setOperationMode(args[0]);

		System.out.println("database: " + theConnector.getDbVendorName());
		System.out.println("date: " + theConnector.formatDate(args[1]));
		System.out.println("timestamp: " + theConnector.formatTimeStamp(args[2]));
		// The rewritten expression, not the raw argument, is passed to getCurrentTimestamp.
		String theExpression = theConnector.formatCurrentTimestampString(args[3]);
		System.out.println("current timestamp: " + theExpression);
		System.out.println("evaluated: " + theConnector.getCurrentTimestamp(theExpression, true));

		// This connect string becomes the first of the four values passed to getLoadDBCommand.
		String theConnect = theConnector.getDBConnectCommand(new String[] { "scott", "tiger", "orcl" });
		// Data file, table, delimiter and column list, shared by the load and update commands.
		String[] theTable = { "orders.dat", "ORDERS", "|", "ID, CREATED DATE" };
		System.out.println("connect command: " + theConnect);
		System.out.println("load command: " + theConnector.getLoadDBCommand(new String[] { theConnect, "orders.ctl", "orders.log", "orders.bad" }));
		System.out.println("load table: " + theConnector.formatLoadCommand(theTable));
		System.out.println("update table: " + theConnector.formatUpdateCommand(theTable));

		// This connection is closed along with the main one by destroy, as the tests show.
		System.out.println("secondary connection: " + theConnector.getNewConnection(theUri, "sa", "").getMetaData().getURL());
		try
		{
			// On an H2 connection getCLOB throws ClassCastException in the tests, so the catch
			// lets the example still reach destroy.
			System.out.println("CLOB: " + theConnector.getCLOB(args[3], theConnector).length());
		} catch (Exception e)
		{
			System.out.println("CLOB: " + e);
		}
		theConnector.destroy(theConnector);
		// After destroy the connection object is still returned, only closed.
		System.out.println("closed: " + theConnector.getConnection().isClosed());
	}
}
