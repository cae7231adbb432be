/*
 * Checks that a request to the fare controller before login is redirected to /login, and that
 * after logging in as admin the same path answers 200 with its BlFarePlat heading.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoginFlowTest extends WebTestBase {
    @Test
    void controllerNeedsSignInThenShowsItsPage() throws Exception {
        // The same path is fetched before and after login, so the session set by login is the only
        // change behind the switch from 302 to 200.
        Resp r = get("/BlFareCtrl");
        assertEquals(302, r.status());
        assertTrue(r.location().endsWith("/login"), r.location());

        assertEquals(200, login("admin").status());
        r = get("/BlFareCtrl");
        assertEquals(200, r.status());
        assertTrue(r.body().contains("<h1>BlFarePlat</h1>"), r.body());
    }
}
