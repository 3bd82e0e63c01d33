/*
 * Keeps the first-fit loop over input masks from TimeStampFormatter but reads and writes
 * expressions with MessageFormat instead of SimpleDateFormat.
 */
package com.ibm.wcm.common;

import java.text.MessageFormat;
import java.text.ParsePosition;

// Reformats a current-timestamp expression. Masks are MessageFormat patterns whose {0}
// holds the rest of the expression, e.g. CURRENT TIMESTAMP{0} reads CURRENT TIMESTAMP + 1
// and CURRENT_TIMESTAMP{0} writes it as CURRENT_TIMESTAMP + 1.

public class CurrentTimestampFormatter extends TimeStampFormatter
{
	// PROTECTED
	// returns null when the mask does not read the whole input
	protected String formatWithMask(String anInput, String anInputMask, String anOutputMask)
	{
		ParsePosition thePosition = new ParsePosition(0);
		// parse returns null when a literal part of the mask does not match from the start, for
		// example SYSDATE{0} against 1 + SYSDATE.
		Object[] theValues = new MessageFormat(anInputMask).parse(anInput, thePosition);
		if (theValues == null || thePosition.getIndex() != anInput.length())
		{
			return null;
		}

		// A single quote in a mask is MessageFormat quoting; for SYSDATE read by SYSDATE{0}, {0}
		// is empty and CURRENT_TIMESTAMP{0} writes just CURRENT_TIMESTAMP.
		return MessageFormat.format(anOutputMask, theValues);
	}
}
