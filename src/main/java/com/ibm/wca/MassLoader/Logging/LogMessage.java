/*
 * Builds and writes one log record inside its constructor: the level check, bundle lookup,
 * placeholder filling and write all finish before the object is returned, and the object keeps no
 * state. Subclasses choose the level through the protected constructor.
 */
package com.ibm.wca.MassLoader.Logging;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

// A log message: building one writes the text of the message key, read from the named
// resource bundle and filled with the values, to the logger of the class, at info level.

public class LogMessage
{
	// PUBLIC
	public LogMessage(Class aClass, String where, String messageKey, String bundleName, Object[] values)
	{
		this(Level.INFO, aClass, where, messageKey, bundleName, values);
	}

	// PROTECTED
	protected LogMessage(Level aLevel, Class aClass, String where, String messageKey, String bundleName, Object[] values)
	{
		// The logger is named after the caller's class, so levels can be set per class.
		Logger theLogger = Logger.getLogger(aClass.getName());
		// The bundle lookup and formatting run only when the level is enabled.
		if (theLogger.isLoggable(aLevel))
		{
			String theText = messageKey;
			try
			{
				// getBundle also throws MissingResourceException when the bundle itself cannot be
				// found, so a missing bundle falls back to the key too.
				theText = ResourceBundle.getBundle(bundleName).getString(messageKey);
			} catch (MissingResourceException mre)
			{
				// no text for the key: the key itself is written
			}
			// With null values the text is written as read, so braces and single quotes stay
			// literal; with values, MessageFormat treats a single quote as quoting.
			if (values != null)
			{
				theText = MessageFormat.format(theText, values);
			}
			theLogger.logp(aLevel, aClass.getName(), where, theText);
		}
	}
}
