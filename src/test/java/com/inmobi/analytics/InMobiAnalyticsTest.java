/*
 * Robolectric tests of the analytics library against a local server whose ReportCollector records
 * every upload. The first test turns repeated session start and end calls into an ordered list of
 * event types and compares their session ids. The second calls the private parseAction by
 * reflection on an XML snippet to check how entities are decoded. The tests share
 * ReportCollector's static lists, so each one drains or clears them first.
 */
package com.inmobi.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.Context;

import com.inmobi.analytics.container.IMAnalyticsActionPrivate;
import com.inmobi.analytics.net.AnalyticsNetwork;
import com.inmobi.commons.InMobi;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;
import localserver.ReportCollector;
import mobi.dorvaza.ru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InMobiAnalyticsTest {

	/**
	 * As the conversation screen calls it: start on create and again on resume, end on pause and
	 * again on destroy, then a new start. The repeats are ignored and the events arrive in order.
	 */
	@Test
	public void sessionStartAndEndAreUploadedAsEvents() throws Exception {
		LocalServer.start();
		Context context = RuntimeEnvironment.getApplication();
		InMobi.initialize(context, context.getString(R.string.inmobi_property_id));
		// An earlier test's conversation screen may have left a session open: end it and let its
		// events arrive first.
		InMobiAnalytics.endSession();
		// Polls every 500 ms until two reads across one sleep give the same count, meaning the
		// earlier uploads have settled. The -1 start forces at least one read.
		for (int size = -1; size != ReportCollector.events.size(); Thread.sleep(500)) {
			size = ReportCollector.events.size();
		}
		ReportCollector.events.clear();
		InMobiAnalytics.startSession(context);
		// The second start and the second end must have no effect; the expected uploads are ss,
		// es, ss.
		InMobiAnalytics.startSession(context);
		InMobiAnalytics.endSession();
		InMobiAnalytics.endSession();
		InMobiAnalytics.startSession(context);

		// Waits at most 100 × 100 ms, about ten seconds, for three events. If fewer arrive, the
		// comparison below fails and shows the types that were seen.
		for (int i = 0; i < 100 && ReportCollector.events.size() < 3; i++) {
			Thread.sleep(100);
		}
		List<Object> types = new ArrayList<Object>();
		for (Map<String, Object> event : ReportCollector.events) {
			types.add(event.get("type"));
		}
		assertEquals(Arrays.asList("ss", "es", "ss"), types);
		List<Map<String, Object>> events = ReportCollector.events;
		// The first start and the end share one session id; the later start opens a session with a
		// different id.
		assertEquals(events.get(0).get("sessionId"), events.get(1).get("sessionId"));
		assertNotEquals(events.get(0).get("sessionId"), events.get(2).get("sessionId"));
		assertEquals("local-analytics-app", events.get(0).get("app_id"));
	}

	/** An action's tracking URL and network id keep their escaped ampersands. */
	@Test
	public void anActionsUrlsKeepTheirQueryStrings() throws Exception {
		// parseAction is private and takes a BufferedReader, so it is looked up by reflection and
		// opened with setAccessible.
		Method parse = AnalyticsNetwork.class.getDeclaredMethod("parseAction", BufferedReader.class);
		parse.setAccessible(true);
		IMAnalyticsActionPrivate action = (IMAnalyticsActionPrivate) parse.invoke(
				new AnalyticsNetwork(Robolectric.buildActivity(Activity.class).get()),
				new BufferedReader(new StringReader("<action type=\"ad\"><param key=\"nwid\">a&amp;b</param>"
						+ "<i>http://t/i?slot=7&amp;kind=i</i></action>")));
		// The XML entity is decoded, so "a&amp;b" comes back as "a&b", and the URL's query
		// likewise.
		assertEquals("a&b", action.getNetworkId());
		assertEquals("http://t/i?slot=7&kind=i", action.getIUrl());
	}
}
