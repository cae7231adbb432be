/*
 * Tests the BlFareCtrl pop-up lists of manifests and bills, and the end-of-fares action that
 * closes a bill. It also checks FareComputeCtrl's bill list and its rights check. The finish test
 * runs once on the business f_status and once on the customer-service cf_status. It checks the
 * bill's and the manifest's state together through states, which combines both into one sorted
 * list. The pop-up tests depend on the query kept in the session between requests, and on the
 * signed-in user's company.
 */
package org.cyrirex.ctms.fms;

import static org.cyrirex.ctms.fms.BlFareJobsTest.pick;
import static org.cyrirex.ctms.fms.BlFareJobsTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BlFareCtrl jobs on the manifest and bill pop-up lists, and the end of a bill's fares. */
class BlManifestJobsTest extends WebTestBase {

    @BeforeEach
    void signIn() throws Exception {
        BlFareJobsTest.resetFares();
        login("admin");
    }

    @Test
    void blFareFinishSetsBillAndManifestStatus() throws Exception {
        // Both passes start from the reset states. Each pass touches only its own status column,
        // so the first pass does not affect the second.
        for (String status : List.of("f_status", "cf_status")) {
            String flag = status.equals("f_status") ? "blFareFinish" : "blFareFinish_for_CS";
            String list = status.equals("f_status") ? "blList" : "blList_for_CS";
            // The manifest is set to 1 first, meaning its fares are computed. Finishing BLI001
            // then leaves the manifest at 2 while BLI002 is open, and finishing both takes it to
            // 3.
            sql("UPDATE bms_manifest_hd SET " + status + "='1' WHERE manifest_no='MI26110001'");
            String body = get("/BlFareCtrl?action_flag=" + flag + "&bl_no=BLI001&manifest_no=MI26110001").body();
            // inf206 is the info message returned after finishing. The list on the page already
            // shows the bill at state 3.
            assertTrue(body.contains("infomsg: inf206"), body);
            assertTrue(pick(table(body, list), "bl_no", status).contains("BLI001 3"), body);
            // BLI002 is not finished yet: the manifest waits for it
            assertEquals(List.of("BLI001 3", "BLI002 0", "MI26110001 2"), states(status));
            get("/BlFareCtrl?action_flag=" + flag + "&bl_no=BLI002&manifest_no=MI26110001");
            assertEquals(List.of("BLI001 3", "BLI002 3", "MI26110001 3"), states(status));
        }
    }

    private static List<String> states(String status) throws Exception {
        // The UNION puts each bill and the manifest into one key/state list. Sorted by pick, the
        // bill rows come before "MI26110001".
        return pick(sql("SELECT bl_no AS k, " + status + " AS s FROM bms_bill_lading WHERE manifest_no='MI26110001'"
                + " UNION SELECT manifest_no, " + status + " FROM bms_manifest_hd WHERE manifest_no='MI26110001'"), "k", "s");
    }

    @Test
    void manifestPopListAndQuery() throws Exception {
        String body = get("/BlFareCtrl?action_flag=manifestPopList").body();
        // Opening the list with no criteria gives a start date of the first day of the previous
        // month.
        assertTrue(body.contains("st_date1=" + LocalDate.now().minusMonths(1).withDayOfMonth(1)), body);
        // The manifest number works as a prefix: MI26 finds MI26110001.
        body = get("/BlFareCtrl?action_flag=manifestPopList&manifest_no=MI26").body();
        assertEquals(List.of("MI26110001 EverStar"), pick(table(body, "manifestList"), "manifest_no", "ship_name"));
        // Filtering on export type E and f_status 0 keeps only ME26110001.
        body = get("/BlFareCtrl?action_flag=manifestPopQuery&manifest_type=E&f_status=0").body();
        assertEquals(List.of("ME26110001"), pick(table(body, "manifestList"), "manifest_no"));
        // the query is kept in the session for the next list without a manifest number
        body = get("/BlFareCtrl?action_flag=manifestPopList").body();
        assertEquals(List.of("ME26110001"), pick(table(body, "manifestList"), "manifest_no"));

        body = get("/BlFareCtrl?action_flag=manifestPopList_for_CS&manifest_no=ME").body();
        assertEquals(List.of("ME26110001"), pick(table(body, "manifestList_for_CS"), "manifest_no"));
        // cf_status is set to 3, so the customer-service query on ship S001 and cf_status 3
        // matches the import manifest only.
        sql("UPDATE bms_manifest_hd SET cf_status='3' WHERE manifest_no='MI26110001'");
        body = get("/BlFareCtrl?action_flag=manifestPopQuery_for_CS&ship_id=S001&cf_status=3").body();
        assertEquals(List.of("MI26110001"), pick(table(body, "manifestList_for_CS"), "manifest_no"));
        body = get("/BlFareCtrl?action_flag=manifestPopList_for_CS").body();
        // As in the business list, the customer-service query is kept in the session for the next
        // list.
        assertEquals(List.of("MI26110001"), pick(table(body, "manifestList_for_CS"), "manifest_no"));

        // a customer sees only the manifests with a bill of its company
        login("cust");
        // The query sets no criteria, so the only filter left is the signed-in customer's company.
        body = get("/BlFareCtrl?action_flag=manifestPopQuery").body();
        assertEquals(List.of("MI26110001"), pick(table(body, "manifestList"), "manifest_no"));
    }

    @Test
    void blPopListShowsTheManifestsBills() throws Exception {
        String body = get("/BlFareCtrl?action_flag=blPopList&manifest_no=MI26110001").body();
        assertEquals(List.of("BLI001", "BLI002"), pick(table(body, "blList"), "bl_no"));
        // customer service: only bills with an EIR bearing the container cost or a hired driver
        body = get("/BlFareCtrl?action_flag=blPopList_for_CS&manifest_no=MI26110001").body();
        assertEquals(List.of("BLI001"), pick(table(body, "blList_for_CS"), "bl_no"));
    }

    @Test
    void listBLShowsTheManifestsBills() throws Exception {
        // listBL belongs to FareComputeCtrl, not BlFareCtrl, but uses the same table ids as the
        // bill pop-up.
        String body = get("/FareComputeCtrl?action_flag=listBL&manifest_no=ME26110001").body();
        assertTrue(body.contains("<h1>FareComputerBLList</h1>"), body);
        assertEquals(List.of("BLE001 ME26110001"), pick(table(body, "blList"), "bl_no", "manifest_no"));
        body = get("/FareComputeCtrl?action_flag=listBL_for_CS&manifest_no=ME26110001").body();
        assertEquals(List.of("BLE001 ME26110001"), pick(table(body, "blList_for_CS"), "bl_no", "manifest_no"));

        // clerk lacks the right these lists require. Both flags answer err104.
        login("clerk");
        assertTrue(get("/FareComputeCtrl?action_flag=listBL&manifest_no=ME26110001").body().contains("errmsg: err104"));
        assertTrue(get("/FareComputeCtrl?action_flag=listBL_for_CS&manifest_no=ME26110001").body().contains("errmsg: err104"));
    }
}
