/*
 * Tests the ship fares of berth call B26110001: listing calls by ship and date, computing a call's
 * fares, tallying confirmed fares onto it, recomputing, and saving a fare whose expression waits
 * for a value. reset runs before each test. It deletes every fare that has a berth_in, clears the
 * fare status and confirmation of every berth call, and sets every ship's net tonnage to 5000, so
 * each test starts from an uncomputed call. fares, berth and fareText read the results back. The
 * FareComputeCtrl saveFare jobs are checked on the same call.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ShipFareCtrl: the berth calls of a ship, the ship fares of a call, and the manual ship fare. */
class ShipFareTest extends WebTestBase {
    private static final String SHIP = "/ShipFareCtrl?action_flag=";
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /** Puts the berth call B26110001 back to not computed, with the sample ship's tonnage. */
    @BeforeEach
    void reset() throws Exception {
        // Ship fares are the records with a berth_in, so these deletes drop computed ship fares
        // from both tables and leave other fares alone.
        sql("DELETE FROM fms_fare_record WHERE berth_in IS NOT NULL");
        sql("DELETE FROM fms_fare_record_customer WHERE berth_in IS NOT NULL");
        // With f_status back at '0' the next getShipFares computes. After computing, the call is
        // at 1, and a second open only tallies.
        sql("UPDATE bms_berth_act SET f_status='0', fare_text=NULL, confirm_user=NULL, confirm_date=NULL");
        sql("UPDATE gen_ship SET net_ton=5000");
    }

    /** The fares of the berth call in a fare-record table, as fare_cd:fare_exp:fare_value:status, sorted. */
    private static List<String> fares(String table) throws Exception {
        // Ordering by fare_cd then fare_exp fixes the list order, so S02:1*15 comes before
        // S02:2*15 and whole lists can be compared.
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : sql("SELECT * FROM " + table + " WHERE berth_in='B26110001' ORDER BY fare_cd, fare_exp"))
            out.add(r.get("fare_cd") + ":" + r.get("fare_exp") + ":" + r.get("fare_value") + ":" + r.get("status"));
        return out;
    }

    private static Map<String, Object> berth() throws Exception {
        return sql("SELECT * FROM bms_berth_act WHERE berth_in='B26110001'").get(0);
    }

    /**
     * fare_text is read as any Number and converted, so it compares with doubles such as 2045.0.
     */
    private static double fareText() throws Exception {
        return ((Number) berth().get("fare_text")).doubleValue();
    }

    @Test
    void shipFareQueryListsTheCallsOfAShipByDate() throws Exception {
        // Without login the request redirects to /login, and the call stays at 0, so nothing was
        // computed.
        Resp r = get(SHIP + "getShipFares&berth_in=B26110001");
        assertEquals(302, r.status());
        assertTrue(r.location().endsWith("/login"), r.location());
        assertEquals("0", berth().get("f_status"));

        login("admin");
        // the berth calls that came in today
        sql("INSERT INTO bms_berth_act (berth_in, ship_id, in_date, f_status) VALUES ('B-TODAY', 'S001', CURRENT_TIMESTAMP, '0')");
        // ShipFareCtrl without an action lists the calls that came in today, so B-TODAY shows and
        // B26110001 does not. The row is deleted right after so later queries are not affected.
        String b = get("/ShipFareCtrl").body();
        assertTrue(b.contains("<h1>ShipFareQuery</h1>") && b.contains("<td>B-TODAY</td>") && !b.contains("B26110001"), b);
        sql("DELETE FROM bms_berth_act WHERE berth_in='B-TODAY'");
        // A date range covering the call lists it with ship S001 and the ship name EverStar.
        b = get(SHIP + "shipFareQuery&ship_id=S001&from_date=2026-11-01&to_date=2026-11-30").body();
        assertTrue(b.contains("<tr><td>B26110001</td><td>S001</td>") && b.contains("<td>EverStar</td></tr>"), b);
        // a from_date alone is that day; a to_date alone is every day up to it
        assertTrue(get(SHIP + "shipFareQuery&ship_id=S001&from_date=2026-11-02").body().contains("<td>B26110001</td>"));
        assertFalse(get(SHIP + "shipFareQuery&ship_id=S001&to_date=2026-11-01").body().contains("<td>B26110001</td>"));
        // without dates every call of the ship
        assertTrue(get(SHIP + "shipFareQuery&ship_id=S001").body().contains("<td>B26110001</td>"));
    }

    @Test
    void getShipFaresComputesOnceThenTalliesAndRecomputeRedoes() throws Exception {
        login("admin");
        // getShipFares without berth_in answers err112, and recompute of an unknown call answers
        // err110.
        assertTrue(get(SHIP + "getShipFares").body().contains("errmsg: err112"));
        assertTrue(get(SHIP + "recompute&berth_in=B26119999").body().contains("errmsg: err110"));
        String b = get(SHIP + "getShipFares&berth_in=B26110001").body();
        // port dues on the net tonnage, the containers of the in and of the out manifest, mooring
        List<String> computed = List.of("S01:5000*0.3:1500.00:0", "S02:1*15:15.00:0", "S02:2*15:30.00:0", "S03:500:500.00:0");
        // Four fares at status 0: 5000 tons times 0.3 gives 1500.00; 15 per container for 1 and 2
        // containers gives 15.00 and 30.00; and 500 is fixed.
        assertEquals(computed, fares("fms_fare_record"));
        assertTrue(b.contains("<td>S01</td><td>1500</td><td>5000*0.3</td>") && b.contains("<td>船舶港务费</td>"), b);
        // Computing moves the call from 0 to 1.
        assertEquals("1", berth().get("f_status"));

        // opening again computes nothing; it tallies the confirmed fares on the call
        sql("UPDATE fms_fare_record SET status='3' WHERE berth_in='B26110001'");
        get(SHIP + "getShipFares&berth_in=B26110001");
        // The regex 0$ turns each trailing status 0 into 3. The lists match, so no fare was added
        // or recomputed.
        assertEquals(computed.stream().map(f -> f.replaceAll("0$", "3")).toList(), fares("fms_fare_record"));
        // With every fare at 3 the call goes to 3, fare_text holds 1500+15+30+500 = 2045, and
        // confirm_user is set.
        assertEquals(List.of("3", 2045.0, "admin"), List.of(berth().get("f_status"), fareText(), berth().get("confirm_user")));
        // With S03 back at 1 the call goes to 2 and the tally drops by 500 to 1545, so only
        // status-3 fares are summed.
        sql("UPDATE fms_fare_record SET status='1' WHERE fare_cd='S03' AND berth_in='B26110001'");
        get(SHIP + "getShipFares&berth_in=B26110001");
        assertEquals("2", berth().get("f_status"));
        assertEquals(1545.0, fareText());
        // a total in the hundreds of thousands keeps its cents
        sql("UPDATE fms_fare_record SET status='3', fare_value=CASE fare_cd WHEN 'S03' THEN 300000.07 ELSE 0 END"
                + " WHERE berth_in='B26110001'");
        get(SHIP + "getShipFares&berth_in=B26110001");
        // Only S03 carries a value, so the tally must come back as exactly 300000.07.
        assertEquals(300000.07, fareText());

        // a call in confirmation is not recomputed; back at status 1 it is, with the ship's new tonnage
        assertTrue(get(SHIP + "recompute&berth_in=B26110001").body().contains("errmsg: err209"));
        // The refused recompute leaves the four fares in place.
        assertEquals(4, fares("fms_fare_record").size());
        sql("UPDATE bms_berth_act SET f_status='1'");
        sql("UPDATE gen_ship SET net_ton=6000");
        // With the call back at 1 and 6000 tons, S01 becomes 6000*0.3 = 1800.00, and the other
        // fares repeat with status 0.
        b = get(SHIP + "recompute&berth_in=B26110001").body();
        assertEquals(List.of("S01:6000*0.3:1800.00:0", "S02:1*15:15.00:0", "S02:2*15:30.00:0", "S03:500:500.00:0"),
                fares("fms_fare_record"));
        assertTrue(b.contains("<td>S01</td><td>1800</td>") && !b.contains("errmsg"), b);
    }

    @Test
    void aCallWithoutAnInboundManifestHasOnlyTheOutboundManifestFare() throws Exception {
        login("admin");
        // This call has only an out_manifest, so S02 appears once, as 1*15, instead of the pair
        // the full call gets.
        sql("INSERT INTO bms_berth_act (berth_in, ship_id, in_date, out_manifest, f_status)"
                + " VALUES ('B26110002', 'S001', TIMESTAMP '2026-11-19 06:00:00', 'ME26110001', '0')");
        try {
            get(SHIP + "getShipFares&berth_in=B26110002");
            assertEquals(List.of("S01 5000*0.3", "S02 1*15", "S03 500"), BlFareJobsTest.pick(
                    sql("SELECT * FROM fms_fare_record WHERE berth_in='B26110002'"), "fare_cd", "fare_exp"));
        } finally {
            // The extra call is removed even when an assertion fails, because reset only updates
            // berth calls and would leave it in place for later tests.
            sql("DELETE FROM bms_berth_act WHERE berth_in='B26110002'");
        }
    }

    @Test
    void saveFareEvaluatesAShipFareWithTheGivenValues() throws Exception {
        login("admin");
        // With net_ton NULL, S01 is stored with the expression $V{7}*0.3 and no fare_value.
        sql("UPDATE gen_ship SET net_ton=NULL");
        get(SHIP + "getShipFares&berth_in=B26110001");
        // without a net tonnage the port dues keep their placeholder until a user gives the value
        Object s01 = sql("SELECT record_no FROM fms_fare_record WHERE fare_cd='S01' AND fare_exp='$V{7}*0.3'"
                + " AND fare_value IS NULL").get(0).get("record_no");
        // exp_parameter $V{7}=4000 fills the placeholder. 4000*0.3 = 1200, the expression is saved
        // as 4000*0.3, and the fare moves to status 1.
        String b = get(SHIP + "saveFare&berth_in=B26110001&record_no=" + s01 + "&exp_parameter=" + enc("$V{7}=4000")).body();
        assertTrue(b.contains("infomsg: inf112") && b.contains("<td>S01</td><td>1200</td><td>4000*0.3</td>"), b);
        assertTrue(fares("fms_fare_record").contains("S01:4000*0.3:1200.00:1"));

        // the same manual step through FareComputeCtrl, and its customer-service twin
        for (String t : List.of("fms_fare_record", "fms_fare_record_customer"))
            sql("INSERT INTO " + t + " (record_no, berth_in, fare_cd, fare_exp, money_type, payer, status)"
                    + " VALUES (9101, 'B26110001', 'S02', '$V{8}*0.2', 'RMB', 'EverStar', '0')");
        // The same record number 9101 is inserted into both tables so that both the plain and the
        // CS saveFare find it. Without exp_parameter the job answers err112.
        assertTrue(get(CTRL + "saveFare&record_no=9101").body().contains("errmsg: err112"));
        // A value for $V{7} leaves $V{8} unfilled. The error carries the unresolved expression
        // with the & HTML-escaped, and the record stays unvalued at status 0.
        b = get(CTRL + "saveFare&record_no=9101&exp_parameter=" + enc("$V{7}=1")).body();
        assertTrue(b.contains("errmsg: err164&amp;($V{8}*0.2)"), b);
        assertTrue(fares("fms_fare_record").contains("S02:$V{8}*0.2:null:0"));
        // backAction writes & as @and@ so that it fits inside one parameter. The job redirects to
        // it with & restored, after saving 8000*0.2 = 1600.00.
        Resp r = get(CTRL + "saveFare&record_no=9101&exp_parameter=" + enc("$V{8}=8000")
                + "&backAction=" + enc("ShipFareCtrl?action_flag=getShipFares@and@berth_in=B26110001"));
        assertEquals(302, r.status());
        assertTrue(r.location().endsWith("/ShipFareCtrl?action_flag=getShipFares&berth_in=B26110001"), r.location());
        assertTrue(fares("fms_fare_record").contains("S02:8000*0.2:1600.00:1"));
        // The CS twin changes only fms_fare_record_customer: 100*0.2 = 20.00 at status 1.
        assertTrue(get(CTRL + "saveFare_for_CS&record_no=9101&exp_parameter=" + enc("$V{8}=100")).body().contains("infomsg: inf112"));
        assertEquals(List.of("S02:100*0.2:20.00:1"), fares("fms_fare_record_customer"));
    }
}
