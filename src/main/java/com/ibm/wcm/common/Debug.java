/*
 * Writes debug text at FINE level to one logger named after Debug, shared by every caller.
 */
package com.ibm.wcm.common;

import java.util.logging.Logger;

// Debug output, written at debug level.

public class Debug
{
	// PUBLIC
	public static void print(String text)
	{
		Logger.getLogger(Debug.class.getName()).fine(text);
	}
}
