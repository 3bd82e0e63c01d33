/*
 * Checks the connector through its interface alone: how the operation mode and a customizer file
 * choose date and timestamp masks, how current-timestamp expressions are recognised and rewritten,
 * the load tool commands built from their templates, and who closes which connection. Tests that
 * connect use an H2 database in Oracle mode whose INIT script runs from the classpath; the
 * formatting tests never connect.
 */
package com.ibm.wca.dbconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.wca.MassLoader.DbConnection;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbConnectionImplTest
{
	@Rule
	public TemporaryFolder theFolder = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance per test method, so the mode and customizer set in one test
	 * do not carry over to another.
	 */
	private DbConnection theConnector = new DbConnectionImpl();

	// the stand-in database: H2 in Oracle mode, reached through the customizer in stubs/
	private static final String theUri = "massload;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:com/ibm/wca/dbconnect/TimestampTable.sql'";

	@Test
	public void operationModeNameChoosesTheDateMask() throws Exception
	{
		// Each pair is a mode name and the date it should write for the same input; load, import
		// and update share the slash form.
		String[][] theModes = { { "load", "2026/12/15" }, { "import", "2026/12/15" }, { "cadelete", "2026-12-15" },
			{ "delete", "2026-12-15" }, { "sqlimport", "2026-12-15" }, { "update", "2026/12/15" } };
		for (String[] theMode : theModes)
		{
			theConnector.setOperationMode(theMode[0]);
			// The input has surrounding spaces, which the connector accepts; the mode name is the
			// failure message.
			assertEquals(theMode[0], theMode[1], theConnector.formatDate(" 12/15/2026 "));
		}
	}

	@Test
	public void formatTimeStampByTheModeMaskOrNull() throws Exception
	{
		// No mode is set yet, so this shows the default: the slash form with milliseconds added as
		// .000.
		assertEquals("2026/12/15 10:30:05.000", theConnector.formatTimeStamp("2026-12-15 10:30:05"));
		theConnector.setOperationMode("delete");
		// In delete mode the dash-and-dot input form is read and its milliseconds are kept.
		assertEquals("2026-12-15 10:30:05.250", theConnector.formatTimeStamp("2026-12-15-10.30.05.250"));
		// Unlike formatDate, an unreadable timestamp gives null rather than an exception.
		assertNull(theConnector.formatTimeStamp("15 December 2026"));
	}

	@Test
	public void currentTimestampExpressions() throws Exception
	{
		assertTrue(theConnector.isCurrentTimestampString("CURRENT_TIMESTAMP - 2"));
		assertFalse(theConnector.isCurrentTimestampString("SYSDATE"));
		assertEquals("CURRENT_TIMESTAMP + 1", theConnector.formatCurrentTimestampString("CURRENT TIMESTAMP + 1"));
		theConnector.setOperationMode("sqlimport");
		assertEquals("CURRENT_TIMESTAMP", theConnector.formatCurrentTimestampString("SYSDATE"));
	}

	@Test
	public void customizerFileOverridesOneSetting() throws Exception
	{
		File theFile = theFolder.newFile("custom.properties");
		// The file overrides only the load date mask; the other settings still come from the
		// bundle.
		Files.write(theFile.toPath(), "DateFormat.Load=dd-MM-yyyy\n".getBytes());
		theConnector.setCustomizerResource(theFile.getPath());

		assertEquals("15-12-2026", theConnector.formatDate("2026-12-15"));
		theConnector.setOperationMode("delete");
		// The overridden mask is also accepted as an input form in delete mode.
		assertEquals("2026-12-15", theConnector.formatDate("15-12-2026"));
	}

	@Test
	public void loadCommandsFromTheTemplates()
	{
		assertEquals("scott/tiger@orcl", theConnector.getDBConnectCommand(new String[] { "scott", "tiger", "orcl" }));
		assertEquals("sqlldr userid=scott/tiger@orcl control=t.ctl log=t.log bad=t.bad",
			theConnector.getLoadDBCommand(new String[] { "scott/tiger@orcl", "t.ctl", "t.log", "t.bad" }));
		String[] theTable = { "t.dat", "ORDERS", "|", "ID, CREATED DATE" };
		assertEquals("LOAD DATA INFILE 't.dat' APPEND INTO TABLE ORDERS FIELDS TERMINATED BY '|' DATE FORMAT \"YYYY/MM/DD\" "
			+ "TIMESTAMP FORMAT \"YYYY/MM/DD HH24:MI:SS.FF3\" (ID, CREATED DATE)", theConnector.formatLoadCommand(theTable));
		// The update command differs from the load command by REPLACE in place of APPEND.
		assertTrue(theConnector.formatUpdateCommand(theTable).startsWith("LOAD DATA INFILE 't.dat' REPLACE INTO TABLE ORDERS "));
	}

	@Test
	public void describesTheDatabase()
	{
		assertEquals("Oracle", theConnector.getDbVendorName());
		assertTrue(theConnector.hasNativeLoad());
		assertFalse(theConnector.hasNativeUpdate());
	}

	@Test
	public void unknownFormsAreErrorsAndEmptyValuesStayEmpty() throws Exception
	{
		try
		{
			theConnector.formatDate("2026-13-45");
			fail();
		} catch (Exception e)
		{
			// Dates fail with their own message; expressions fail with the message from
			// TimeStampFormatter below.
			assertEquals("The date 2026-13-45 fits no accepted date mask", e.getMessage());
		}
		try
		{
			theConnector.formatCurrentTimestampString("NOW()");
			fail();
		} catch (Exception e)
		{
			assertEquals("No input mask fits: NOW()", e.getMessage());
		}
		// Empty input comes back empty instead of failing the mask search.
		assertEquals("", theConnector.formatDate(""));
		assertEquals("", theConnector.formatTimeStamp(""));
		assertEquals("", theConnector.formatCurrentTimestampString(""));
	}

	@Test
	public void connectsThroughTheCustomizerAndDestroyClosesItsConnections() throws Exception
	{
		theConnector.setCustomizerResource("stubs/MassLoadCustomizer.properties");
		theConnector.connect(theUri, "sa", "");
		Connection theSecondary = theConnector.getNewConnection(theUri, "sa", "");
		// Connections from getNewConnection use read-committed isolation.
		assertEquals(Connection.TRANSACTION_READ_COMMITTED, theSecondary.getTransactionIsolation());

		// destroy closes the secondary connection as well as the main one.
		theConnector.destroy(theConnector);
		assertTrue(theConnector.getConnection().isClosed());
		assertTrue(theSecondary.isClosed());
	}

	@Test
	public void createFromUriConnectsWithTheOracleSettings() throws Exception
	{
		try
		{
			theConnector.create("localhost:1/FREEPDB1", "scott", "tiger");
			fail();
		} catch (SQLException e)
		{
			// the Oracle thin driver finds no listener on the port of the uri
			assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-12541"));
		}
	}

	@Test
	public void createFromAConnectionLeavesItOpen() throws Exception
	{
		// The test opens its own H2 connection to the same database by adding the jdbc:h2:mem:
		// prefix itself.
		Connection theCallersConnection = DriverManager.getConnection("jdbc:h2:mem:" + theUri, "sa", "");
		DbConnection theCreated = theConnector.create(theCallersConnection, "sa", "");
		assertEquals(theCallersConnection, theCreated.getConnection());

		theCreated.destroy(theCreated);
		// The connection stays open because the caller owns it, so the test closes it itself.
		assertFalse(theCallersConnection.isClosed());
		theCallersConnection.close();
	}

	@Test
	public void currentTimestampOfTheStoredRow() throws Exception
	{
		// no such customizer: falls back to the MassLoadCustomizer bundle, the stand-in's
		theConnector.setCustomizerResource("NoSuchCustomizer");
		theConnector.connect(theUri, "sa", "");

		Timestamp theStored = theConnector.getCurrentTimestamp("CURRENT_TIMESTAMP", true);
		// false is passed the second time; the result is one day after the first value, so both
		// calls read the same stored row.
		Timestamp theNextDay = theConnector.getCurrentTimestamp("CURRENT_TIMESTAMP + 1", false);
		assertEquals(theStored.toLocalDateTime().plusDays(1), theNextDay.toLocalDateTime());
		theConnector.destroy(theConnector);
	}

	@Test
	public void clobNeedsAnOracleConnection() throws Exception
	{
		DbConnection theCreated = theConnector.create(DriverManager.getConnection("jdbc:h2:mem:clob", "sa", ""), "sa", "");
		try
		{
			theConnector.getCLOB("text", theCreated);
			fail();
		} catch (ClassCastException e)
		{
			assertTrue(e.getMessage().contains("oracle.jdbc.OracleConnection"));
		}
		// destroy is not called on the created connector, so its connection is closed directly.
		theCreated.getConnection().close();
	}
}
