/*
 * Writes one message at FINER level through LogMessage; the four-argument form passes null values,
 * so the bundle text is written without MessageFormat processing.
 */
package com.ibm.wca.MassLoader.Logging;

import java.util.logging.Level;

// A trace message, written like a LogMessage at trace level (hidden by default).

public class TraceMessage extends LogMessage
{
	// PUBLIC
	public TraceMessage(Class aClass, String where, String messageKey, String bundleName, Object[] values)
	{
		super(Level.FINER, aClass, where, messageKey, bundleName, values);
	}

	// PUBLIC
	public TraceMessage(Class aClass, String where, String messageKey, String bundleName)
	{
		this(aClass, where, messageKey, bundleName, null);
	}
}
