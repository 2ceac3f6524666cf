/*
 * Checks the two rules directly, without the activity: which addresses Site.resolve accepts, and
 * how AlertPlan.from cleans a data message and decides whether it may ring.
 */
package com.pelverix.garuda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: which addresses are ours, and how a data message is planned. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Site site = new Site(BuildConfig.SITE_URL);

    @Test
    public void resolveKeepsOnlyOurOriginAndBasePath() {
        // A relative path under the base resolves to a full address. An absolute one with the same
        // host in any case, and the explicit default port 443, is kept as written.
        assertEquals("https://www.vendor.example/garuda/me/x?a=1",
                site.resolve("/garuda/me/x?a=1"));
        assertEquals("https://WWW.vendor.example:443/garuda",
                site.resolve("https://WWW.vendor.example:443/garuda"));
        // Rejected: another host, another port, a lookalike prefix "/garudax", dot segments, a
        // scheme-relative address and a path over 2048 characters.
        assertNull(site.resolve("https://other.example/garuda/me"));
        assertNull(site.resolve("https://www.vendor.example:8443/garuda/me"));
        assertNull(site.resolve("/garudax/me"));
        assertNull(site.resolve("/garuda/../admin"));
        assertNull(site.resolve("//www.vendor.example/garuda/me"));
        assertNull(site.resolve("/garuda/" + "a".repeat(2048)));
    }

    @Test
    public void planCleansTheMessage() {
        // Each field is cleaned on its own: an unknown kind becomes "other", 90 ring seconds cap
        // at 60, an invalid tag becomes "alert", and a foreign url becomes home.
        AlertPlan plan = AlertPlan.from(Map.of("kind", "weird", "mode", "ring", "ring", "90",
                "tag", "bad tag!", "url", "https://other.example/"), site);
        assertEquals("other", plan.kind);
        assertEquals(60, plan.ringSeconds);
        assertEquals("alert", plan.tag);
        assertEquals(site.home(), plan.url);
        // Negative ring seconds, or no mode of ring, never ring.
        assertFalse(AlertPlan.from(Map.of("mode", "ring", "ring", "-5"), site).shouldRing(0));
        assertFalse(AlertPlan.from(Map.of("ring", "20"), site).shouldRing(0));
    }

    @Test
    public void staleAlertsDoNotRing() {
        AlertPlan plan = AlertPlan.from(Map.of("mode", "ring", "at", "1000"), site);
        // The window is inclusive: with at=1000, a now of exactly 1000 + FRESH_MS still rings, and
        // one ms later does not.
        assertTrue(plan.shouldRing(1000 + AlertPlan.FRESH_MS));
        assertFalse(plan.shouldRing(1001 + AlertPlan.FRESH_MS));
    }
}
