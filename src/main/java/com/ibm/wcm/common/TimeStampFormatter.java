/*
 * Turns a timestamp string in any of several accepted shapes into one output shape. The masks are
 * set first; format then tries each input mask in order through formatWithMask, which a subclass
 * can override to change how masks read and write while keeping the first-fit loop and the error
 * when nothing fits.
 */
package com.ibm.wcm.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

// Reformats a timestamp: the first input mask that reads the whole input gives the value,
// which is written with the output mask. Masks are SimpleDateFormat patterns.

public class TimeStampFormatter
{
	private String theOutputFormatMask = null;		// mask that writes the value
	private Vector theInputFormatMasks = null;		// masks that may read the input, in order

	// PUBLIC
	public void setOutputFormatMask(String aMask)
	{
		theOutputFormatMask = aMask;
	}

	// PUBLIC
	public void setInputFormatMasks(Vector aMasks)
	{
		theInputFormatMasks = aMasks;
	}

	// PUBLIC
	public String format(String anInput) throws Exception
	{
		// setInputFormatMasks must be called first: while the vector is still null, size() throws
		// NullPointerException, and an empty vector goes straight to the exception below.
		for (int index = 0; index < theInputFormatMasks.size(); index++)
		{
			// The first mask that reads the whole input wins, so mask order decides between masks
			// that both fit.
			String theOutput = formatWithMask(anInput, (String) theInputFormatMasks.elementAt(index), theOutputFormatMask);
			if (theOutput != null)
			{
				return theOutput;
			}
		}

		throw new Exception("No input mask fits: " + anInput);
	}

	// PROTECTED
	// returns null when the mask does not read the whole input
	protected String formatWithMask(String anInput, String anInputMask, String anOutputMask)
	{
		SimpleDateFormat theInputFormat = new SimpleDateFormat(anInputMask);
		// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// into a later date.
		theInputFormat.setLenient(false);

		ParsePosition thePosition = new ParsePosition(0);
		Date theDate = theInputFormat.parse(anInput, thePosition);
		// parse with a ParsePosition stops at the first unread character without failing, so this
		// index check is what rejects a mask like yyyy-MM-dd that reads only the date part of an
		// input that also has a time.
		if (theDate == null || thePosition.getIndex() != anInput.length())
		{
			return null;
		}

		// Both formats use the default locale and time zone, so the value is not shifted between
		// reading and writing.
		return new SimpleDateFormat(anOutputMask).format(theDate);
	}
}
