/*
 * Declares the calls the Mass-Loader makes on a database connector: opening, copying and closing
 * connections, describing the database, choosing masks through a customizer resource and an
 * operation mode, reformatting dates, timestamps and current-timestamp expressions, building load
 * tool commands and making CLOBs. The tests set the customizer and mode before connect and the
 * format calls, whose results depend on them. The command builders chain: the result of
 * getDBConnectCommand becomes the first value passed to getLoadDBCommand.
 */
package com.ibm.wca.MassLoader;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

// The interface through which the Mass-Loader drives a database connector.

public interface DbConnection
{
	// connections
	public void connect(String uri, String user, String password) throws Exception;
	public DbConnection create(String uri, String user, String password) throws Exception;
	/**
	 * In the tests, destroying the connector made here leaves the caller's connection open, so the
	 * caller keeps ownership and must close it.
	 */
	public DbConnection create(Connection aConnection, String user, String password);
	/**
	 * In the tests, this closes the connector's own connection and the ones handed out by
	 * getNewConnection.
	 */
	public void destroy(DbConnection aConnection) throws Exception;
	public Connection getConnection() throws Exception;
	/**
	 * The tests get read-committed isolation on connections made here.
	 */
	public Connection getNewConnection(String uri, String user, String password) throws Exception;

	// database capabilities
	public boolean hasNativeLoad();
	public boolean hasNativeUpdate();
	public String getDbVendorName();
	public void checkConsistency(boolean m);

	// settings
	public void setCustomizerResource(String resourceName);
	/**
	 * The tests use the names load, import, update, cadelete, delete and sqlimport; the first
	 * three give slash-separated dates and the rest dash-separated ones.
	 */
	public void setOperationMode(String mode);
	public void setOperationMode(int mode);

	// dates and timestamps
	public String formatDate(String inputDate) throws Exception;
	public String formatTimeStamp(String inputDate) throws Exception;
	public String formatTimeStampForLoad(String inputDate) throws Exception;
	public String formatTimeStampForJDBC(String inputDate) throws Exception;
	public String formatTimeStampWithMask(String inputDate, String mask) throws Exception;
	public Vector getInputTimeStampMasks() throws Exception;
	public String getInputTimeStampFormat(String resourceID);
	public boolean isCurrentTimestampString(String stringToTest);
	public String formatCurrentTimestampString(String inputDate) throws Exception;
	/**
	 * In the tests, a call with init true and then one with false for the expression plus 1
	 * returns the first value plus one day.
	 */
	public Timestamp getCurrentTimestamp(String timeStampExpression, boolean init) throws Exception;

	// load tool commands
	public String getDBConnectCommand(String[] values);
	/**
	 * Values are data file, table, delimiter and column list; formatUpdateCommand takes the same
	 * values and differs by REPLACE instead of APPEND.
	 */
	public String formatLoadCommand(String[] values);
	public String formatUpdateCommand(String[] values);
	/**
	 * Values are the connect string, control file, log file and bad file, in that order.
	 */
	public String getLoadDBCommand(String[] values);

	// large objects
	public Clob getCLOB(String theClobData, DbConnection theDbConn) throws Exception;
}
