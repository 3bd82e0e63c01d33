/*
 * Writes one message at SEVERE level, through the bundle lookup and formatting of LogMessage, as
 * soon as it is constructed.
 */
package com.ibm.wca.MassLoader.Logging;

import java.util.logging.Level;

// An error message, written like a LogMessage at error level.

public class ErrorMessage extends LogMessage
{
	// PUBLIC
	public ErrorMessage(Class aClass, String where, String messageKey, String bundleName, Object[] values)
	{
		super(Level.SEVERE, aClass, where, messageKey, bundleName, values);
	}
}
