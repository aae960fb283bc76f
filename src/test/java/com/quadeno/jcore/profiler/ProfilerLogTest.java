/*
 * Exercises the profiler log. Timed steps are dumped as console and HTML tables in start order,
 * while a disabled log, an empty id or an end without a start records nothing.
 */
package com.quadeno.jcore.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilerLogTest {
	@Test
	public void dumpsTimedStepsInStartOrder() throws Exception {
		ProfilerLog log = ProfilerLog.getInstance("dumps");
		log.doStartLog("first");
		log.doStartLog("second", true, 7);
		Thread.sleep(20);
		log.doEndLog("first");
		log.doEndLog("second");

		String[] lines = log.dumpLogConsole().split("\n");
		// Three leading lines come before the two step rows; each row holds the index, the label
		// and the milliseconds, separated by tabs.
		assertEquals(5, lines.length);
		assertTrue(lines[3].startsWith("1\tfirst\t"));
		assertTrue(lines[4].startsWith("2\tsecond(log to scribe - 7 )\t"));
		for (int i = 3; i < 5; i++) {
			// Both steps stayed open through the 20 ms sleep, so each elapsed value is at least
			// 20.
			assertTrue(lines[i], Double.parseDouble(lines[i].split("\t")[2]) >= 20);
		}
		String html = log.dumpLogHtml();
		assertTrue(html.contains("<td align=\"center\">1</td><td align=\"left\">first</td>"));
		assertTrue(html.contains("<td align=\"center\">2</td><td align=\"left\">second(log to scribe - 7 )</td>"));
	}

	@Test
	public void recordsOnlyWhatTheRulesAllow() {
		ProfilerLog off = ProfilerLog.getInstance("off", false);
		off.doStartLog("step");
		off.doEndLog("step");
		assertEquals("", off.dumpLogConsole());
		assertEquals("", off.dumpLogHtml());

		ProfilerLog log = ProfilerLog.getInstance("rules");
		log.doStartLog("");
		log.doEndLog("never started");
		assertTrue(log.getLogList().isEmpty());
		log.doStartLog("step");
		assertEquals(1, log.getLogList().size());
		log.clear();
		assertEquals("", log.dumpLogConsole());
	}
}
