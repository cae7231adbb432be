/*
 * Drives the BlFareCtrl actions over HTTP against the sample data, and checks the results. The
 * actions tested list and compute the fares of a bill's EIRs, list proxy requests and move them to
 * another bill, and compute container storage. Each test starts from the fare state restored by
 * BlFareJobsTest.resetFares, with admin signed in. Results are read both from rendered tables,
 * through table and pick, and from the fare-record tables, through fares and sql. Because pick
 * sorts its output, every expected list is written in sorted order, not in page order.
 */
package org.cyrirex.ctms.fms;

import static org.cyrirex.ctms.fms.BlFareJobsTest.fares;
import static org.cyrirex.ctms.fms.BlFareJobsTest.pick;
import static org.cyrirex.ctms.fms.BlFareJobsTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BlFareCtrl jobs on the EIRs, proxies and containers of a bill. */
class BlEirProxyJobsTest extends WebTestBase {

    /**
     * The reset runs before login, so no fare written by an earlier test can change what this test
     * sees.
     */
    @BeforeEach
    void signIn() throws Exception {
        BlFareJobsTest.resetFares();
        login("admin");
    }

    @Test
    void eirListAndComputeEirFares() throws Exception {
        String body = get("/BlFareCtrl?action_flag=eirList&bl_no=BLI001&manifest_no=MI26110001").body();
        // E26110002 has no destination. pick renders the null as an empty string, which leaves the
        // trailing space in "E26110002 ".
        assertEquals(List.of("E26110001 Foshan Nanhai", "E26110002 "), pick(table(body, "eirList"), "req_no", "dest"));
        body = get("/BlFareCtrl?action_flag=eirList&bl_no=BLE001&manifest_no=ME26110001").body();
        // The export bill BLE001 under manifest ME26110001 has a single EIR, checked here by its
        // pass-in time.
        assertEquals(List.of("E26110003 2026-11-10 08:30:00.0"), pick(table(body, "eirList"), "req_no", "pass_in_time"));
        // only the EIRs bearing the container cost or with a hired driver
        body = get("/BlFareCtrl?action_flag=eirList_for_CS&bl_no=BLI001&manifest_no=MI26110001").body();
        assertEquals(List.of("E26110001"), pick(table(body, "eirList_for_CS"), "req_no"));

        // No eirchk parameter is sent here. Both compute actions must answer err112 and must not
        // produce an expmsg, so an empty selection is rejected before any computation.
        for (String flag : List.of("computeEirFares", "computeEirFares_for_CS")) {
            body = get("/BlFareCtrl?action_flag=" + flag + "&bl_no=BLI001&manifest_no=MI26110001&payer=PearlExport").body();
            assertTrue(body.contains("errmsg: err112") && !body.contains("expmsg"), body);
        }
        body = get("/BlFareCtrl?action_flag=computeEirFares&bl_no=BLI001&manifest_no=MI26110001"
                + "&eirchk=E26110001&eirchk=E26110002&payer=PearlExport").body();
        // D001 stays with HuananTrading, while each EIR fare (Q003, Q005) goes to the PearlExport
        // payer given in the request. Values keep two decimals in the record table.
        assertEquals(List.of("D001 E26110001 48.00 HuananTrading", "Q003 E26110001 20.00 PearlExport",
                "Q003 E26110002 30.00 PearlExport", "Q005 E26110001 10.00 PearlExport", "Q005 E26110002 10.00 PearlExport"),
                pick(fares("fms_fare_record"), "fare_cd", "voucher_no", "fare_value", "payer"));
        // Both selected EIRs carry f_status 1 afterwards, marking their business fares as
        // computed.
        assertEquals(List.of("E26110001 1", "E26110002 1"), pick(table(body, "eirList"), "req_no", "f_status"));

        // Only E26110001 is selected here. It is also the only EIR in the customer-service list
        // above.
        body = get("/BlFareCtrl?action_flag=computeEirFares_for_CS&bl_no=BLI001&manifest_no=MI26110001"
                + "&eirchk=E26110001&payer=PearlExport").body();
        // The customer-service run writes to fms_fare_record_customer, a table separate from the
        // business records checked above. It leaves only Q001 and Q005 for the one EIR.
        assertEquals(List.of("Q001 E26110001 350.00 PearlExport", "Q005 E26110001 10.00 PearlExport"),
                pick(fares("fms_fare_record_customer"), "fare_cd", "voucher_no", "fare_value", "payer"));
        // The customer-service flag is cf_status, kept apart from the business f_status.
        assertEquals(List.of("E26110001 1"), pick(table(body, "eirList_for_CS"), "req_no", "cf_status"));
    }

    @Test
    void eirFareListShowsTheBillsEirFaresOfTheManifest() throws Exception {
        // Record 903 belongs to the requested manifest and record 904 to ME26110001. Both use the
        // stored bill form 'BLI001;', which carries a trailing semicolon.
        sql("INSERT INTO fms_fare_record (record_no, bl_no, manifest_no, voucher_no, fare_cd, fare_value, payer, status)"
                + " VALUES (903, 'BLI001;', 'MI26110001', 'E26110001', 'Q005', 10, 'HuananTrading', '0')");
        sql("INSERT INTO fms_fare_record (record_no, bl_no, manifest_no, voucher_no, fare_cd, fare_value, payer, status)"
                + " VALUES (904, 'BLI001;', 'ME26110001', 'E26110002', 'Q005', 10, 'HuananTrading', '0')");
        String body = get("/BlFareCtrl?action_flag=eirFareList&bl_no=BLI001&manifest_no=MI26110001").body();
        assertTrue(body.contains("<h1>BlEirFareList</h1>"), body);
        // Only 903 is listed, so the list filters by manifest as well as by bill. The dest column
        // is filled from the EIR.
        assertEquals(List.of("903 E26110001 Q005 Foshan Nanhai"), pick(table(body, "fareList"), "record_no", "req_no", "fare_cd", "dest"));
    }

    @Test
    void proxyListAndProxyBlNo() throws Exception {
        // The proxy list also prints the bill's container list as ct_Lst.
        String body = get("/BlFareCtrl?action_flag=proxyList&bl_no=BLI001").body();
        assertEquals(List.of("P26110001 BLI001"), pick(table(body, "proxyList"), "req_no", "bl_no"));
        assertTrue(body.contains("ct_Lst: TGHU1000002"), body);
        body = get("/BlFareCtrl?action_flag=proxyList_for_CS&bl_no=BLI001").body();
        assertTrue(body.contains("<h1>BlProxyList_for_CS</h1>"), body);
        assertEquals(List.of("P26110001 BLI001"), pick(table(body, "proxyList"), "req_no", "bl_no"));
        assertTrue(body.contains("ct_Lst: TGHU1000002"), body);

        // proxyBlNo moves proxy P26110001 to bill BLI002. It then renders the proxy list of the
        // new bill, as the next assertions check.
        body = get("/BlFareCtrl?action_flag=proxyBlNo&bl_no=BLI002&proxy_no=P26110001").body();
        assertEquals("BLI002", sql("SELECT bl_no FROM bms_proxy_req WHERE req_no='P26110001'").get(0).get("bl_no"));
        assertTrue(body.contains("<h1>BlProxyList</h1>"), body);
        assertEquals(List.of("P26110001 BLI002"), pick(table(body, "proxyList"), "req_no", "bl_no"));

        // Without proxy_no the action fails with err112. The database keeps the earlier move to
        // BLI002.
        body = get("/BlFareCtrl?action_flag=proxyBlNo&bl_no=BLI001").body();
        assertTrue(body.contains("errmsg: err112"), body);
        assertEquals("BLI002", sql("SELECT bl_no FROM bms_proxy_req WHERE req_no='P26110001'").get(0).get("bl_no"));
    }

    @Test
    void computeCtCyFareThenCtList() throws Exception {
        Resp r = get("/BlFareCtrl?action_flag=computeCtCyFare&bl_no=BLI001&payer=HuananTrading"
                + "&container_no=TGHU1000001&container_no=TGHU1000002");
        // computeCtCyFare renders no page. It answers with a 302 redirect to ctList for the same
        // bill.
        assertEquals(302, r.status());
        assertTrue(r.location().endsWith("/BlFareCtrl?action_flag=ctList&bl_no=BLI001"), r.location());
        // import storage of the discount contract (50%): 10 days, 3 free, 8 or 16 a day
        assertEquals(List.of("D002 TGHU1000001 28.00 50.0 HuananTrading", "D002 TGHU1000002 56.00 50.0 HuananTrading"),
                pick(fares("fms_fare_record"), "fare_cd", "container_no", "fare_value", "discount", "payer"));
        // Each expected value is 7 charged days (10 less 3 free) at 8 or 16 a day, halved by the
        // discount: 7*8*0.5=28 and 7*16*0.5=56. ctList prints the values without decimals.
        String body = get("/BlFareCtrl?action_flag=ctList&bl_no=BLI001").body();
        assertEquals(List.of("TGHU1000001 D002 28", "TGHU1000002 D002 56"), pick(table(body, "fareList"), "container_no", "fare_cd", "fare_value"));

        // a storage fare already charged under another manifest stays
        sql("INSERT INTO fms_fare_record (record_no, bl_no, manifest_no, container_no, fare_cd, fare_value, payer, status)"
                + " VALUES (905, 'BLI001;', 'MI26100001', 'TGHU1000001', 'D002', 40, 'HuananTrading', '2')");
        get("/BlFareCtrl?action_flag=computeCtCyFare&bl_no=BLI001&payer=HuananTrading&container_no=TGHU1000001");
        // Record 905 has status '2' and another manifest. It must still be there, exactly once,
        // after storage is recomputed for the same container.
        assertEquals(1, sql("SELECT * FROM fms_fare_record WHERE record_no=905").size());

        // a bulk bill has no container storage
        body = get("/BlFareCtrl?action_flag=computeCtCyFare&bl_no=BLI002&payer=PearlExport&container_no=TGHU1000001").body();
        // err216 rejects the bulk bill BLI002 for container storage.
        assertTrue(body.contains("errmsg: err216"), body);
    }
}
