/*
 * Checks the two formatters directly, without a connector: which input mask wins, how a mask that
 * reads only part of the input is passed over, how the rest of a current-timestamp expression is
 * carried into the output, and the exception when no mask fits. A helper sets the output mask
 * first and then the input masks in order.
 */
package com.ibm.wcm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class FormatterTest
{
	@Test
	public void timeStampFormatterTakesTheFirstMaskThatReadsTheWholeInput() throws Exception
	{
		// dd.MM.yyyy is the output mask; the other four are input masks, tried in order.
		TimeStampFormatter tsf = formatter(new TimeStampFormatter(), "dd.MM.yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-dd-MM");

		// yyyy-MM-dd reads only a part of the first input and is passed over
		assertEquals("15.12.2026", tsf.format("2026-12-15 10:30"));
		// the first and the last mask fit the second input: the first wins
		assertEquals("05.12.2026", tsf.format("2026-12-05"));
		// Month 13 fits no mask, since non-lenient parsing rejects it.
		assertNoMaskFits(tsf, "2026-13-45");
	}

	@Test
	public void currentTimestampFormatterKeepsTheRestOfTheExpression() throws Exception
	{
		TimeStampFormatter ctsf = formatter(new CurrentTimestampFormatter(), "CURRENT_TIMESTAMP{0}", "CURRENT TIMESTAMP{0}", "SYSDATE{0}");

		assertEquals("CURRENT_TIMESTAMP + 1", ctsf.format("CURRENT TIMESTAMP + 1"));
		assertEquals("CURRENT_TIMESTAMP", ctsf.format("SYSDATE"));
		// Every mask here starts with a literal, which must match at the start of the input, so
		// SYSDATE in the middle is not read.
		assertNoMaskFits(ctsf, "1 + SYSDATE");
	}

	private TimeStampFormatter formatter(TimeStampFormatter aFormatter, String anOutputMask, String... anInputMasks)
	{
		aFormatter.setOutputFormatMask(anOutputMask);
		// The input masks are copied into a Vector because setInputFormatMasks takes one.
		aFormatter.setInputFormatMasks(new Vector(Arrays.asList(anInputMasks)));
		return aFormatter;
	}

	private void assertNoMaskFits(TimeStampFormatter aFormatter, String anInput)
	{
		try
		{
			aFormatter.format(anInput);
			fail("formatted " + anInput);
		} catch (Exception e)
		{
			// format names the unreadable input in its message.
			assertEquals("No input mask fits: " + anInput, e.getMessage());
		}
	}
}
