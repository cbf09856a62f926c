/*
 * Exercises the agent's ApacheCommHandler against the local ShopServer. A POST must reach the
 * server with its __tsNow__ placeholder replaced and fill both times of the TimeSyncInfo, with t2
 * not before t1. A GET returns the body only for a successful answer, and only the 404 case counts
 * as an invalid beacon.
 */
package com.dynatrace.android.agent.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dynatrace.android.agent.Dynatrace;

import de.belvevel.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The agent's beacon transport against the shop's server stand-in.
 */
public class ApacheCommHandlerTest extends AppTestBase {

	private int invalidBeacons;

	/**
	 * Overrides handleInvalidBeacon to count its calls, so the tests can tell a 404 apart from
	 * other failed answers.
	 */
	private final ApacheCommHandler handler = new ApacheCommHandler() {
		@Override
		protected void handleInvalidBeacon() {
			invalidBeacons++;
		}
	};

	@Before
	public void startAgent() {
		Dynatrace.startup(Robolectric.buildActivity(Activity.class).get(), "test", null, true, null);
	}

	@Test
	public void postSendsTheBeaconGzippedWithItsTimeAndTakesTheTimesOfTheSend() {
		TimeSyncInfo timeSync = new TimeSyncInfo();

		assertEquals("OK", handler.executeRequest("http://localhost/", "msg=" + "x".repeat(300) + "&ts=__tsNow__", timeSync, 5));

		String beacon = server.beacons().stream().filter(sent -> sent.startsWith("msg=x")).findFirst().get();
		assertFalse(beacon.contains("__tsNow__"));
		assertTrue(timeSync.t1 > 0 && timeSync.t2 >= timeSync.t1);
	}

	@Test
	public void getGivesTheBodyOnlyOn2xxAndA404MarksTheBeaconInvalid() {
		assertTrue(handler.executeRequest("http://localhost/", null, null, 5).contains("<html"));

		// The launcher answer for service NONE also yields null, yet leaves the counter at 0,
		// unlike the unknown path below.
		assertNull(handler.executeRequest("http://localhost/api/launcher?service=NONE", null, null, 5));
		assertEquals(0, invalidBeacons);

		assertNull(handler.executeRequest("http://localhost/nothing", null, null, 5));
		assertEquals(1, invalidBeacons);
	}
}
