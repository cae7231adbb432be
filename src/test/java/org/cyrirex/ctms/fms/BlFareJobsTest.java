/*
 * Tests the BlFareCtrl fare platform of bill BLI001: opening it, computing and recomputing fares,
 * recomputing EIR fares, and saving a manual fare from its expression. It also holds static
 * helpers that the other fare test classes import. resetFares restores the sample fare state,
 * fares reads BLI001's records, pick turns rows into sorted space-joined strings, and table parses
 * one HTML table of a page into rows. Most jobs come in two forms: a business one that writes
 * fms_fare_record and f_status, and a _for_CS one that writes fms_fare_record_customer and
 * cf_status. The tests check that the two stay apart.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BlFareCtrl jobs on the fare platform of a bill: open, compute, recompute, manual fares. */
class BlFareJobsTest extends WebTestBase {

    @BeforeEach
    void signIn() throws Exception {
        // resetFares comes first, because earlier tests in any class may have written fares or
        // status flags.
        resetFares();
        login("admin");
    }

    @Test
    void platformPagesOpen() throws Exception {
        // Without an action_flag the controller opens the business platform page. The flag "cs"
        // opens the customer-service one.
        assertTrue(get("/BlFareCtrl").body().contains("<h1>BlFarePlat</h1>"));
        assertTrue(get("/BlFareCtrl?action_flag=cs").body().contains("<h1>BlFarePlat_for_CS</h1>"));
    }

    @Test
    void getBlFaresComputesOnceAndShows() throws Exception {
        String body = get("/BlFareCtrl?action_flag=getBlFares&bl_no=BLI001").body();
        List<String> recorded = pick(fares("fms_fare_record"), "fare_cd", "container_no", "fare_value", "payer");
        // 11 fares: per bill, per container (G001 at HuananTrading's 90%), per EIR (the hired driver's company pays)
        assertEquals(11, recorded.size());
        assertTrue(recorded.containsAll(List.of("G001 TGHU1000002 270.00 HuananTrading", "O001  30.00 HuananTrading",
                "Z001 TGHU1000001 100.00 HuananTrading", "Q003 TGHU1000001 20.00 FoshanTransport")), recorded.toString());
        // The page's fareList must hold exactly the records just written, compared as sorted
        // record_no/fare_cd/payer strings.
        assertEquals(pick(fares("fms_fare_record"), "record_no", "fare_cd", "payer"),
                pick(table(body, "fareList"), "record_no", "fare_cd", "payer"));
        // Bill f_status 1 marks the business fares as computed. The repeated getBlFares that
        // follows must leave the records unchanged.
        assertEquals("1", sql("SELECT f_status FROM bms_bill_lading WHERE bl_no='BLI001'").get(0).get("f_status"));
        get("/BlFareCtrl?action_flag=getBlFares&bl_no=BLI001");
        assertEquals(recorded, pick(fares("fms_fare_record"), "fare_cd", "container_no", "fare_value", "payer"));

        body = get("/BlFareCtrl?action_flag=getBlFares_for_CS&bl_no=BLI001").body();
        List<String> cs = List.of("G001 TGHU1000001 180.00", "G001 TGHU1000002 270.00", "G002  50.00",
                "Q001 TGHU1000001 350.00", "Q005 TGHU1000001 10.00");
        // The expected cs list is in pick's sorted order. The empty container of G002 shows as a
        // double space.
        assertEquals(cs, pick(fares("fms_fare_record_customer"), "fare_cd", "container_no", "fare_value"));
        // the customer-service fares and, for an import bill, the business ones marked (业务)
        assertEquals(16, table(body, "fareList").size());
        // Page values print without decimals, so 350.00 is shown as 350.
        assertTrue(pick(table(body, "fareList"), "fare_name", "fare_value").contains("车辆运输费 350"), body);
        get("/BlFareCtrl?action_flag=getBlFares_for_CS&bl_no=BLI001");
        assertEquals(cs, pick(fares("fms_fare_record_customer"), "fare_cd", "container_no", "fare_value"));
        // After the customer-service run, the bill's cf_status is 1. The repeated call above did
        // not change the five records.
        assertEquals("1", sql("SELECT cf_status FROM bms_bill_lading WHERE bl_no='BLI001'").get(0).get("cf_status"));
    }

    @Test
    void customerServiceFirstLeavesTheBusinessFaresToCompute() throws Exception {
        get("/BlFareCtrl?action_flag=getBlFares_for_CS&bl_no=BLI001");
        // Computing the customer-service fares first leaves the business flag at 0. The business
        // fares are therefore still computed afterwards: 11 records.
        assertEquals("0", sql("SELECT f_status FROM bms_bill_lading WHERE bl_no='BLI001'").get(0).get("f_status"));
        get("/BlFareCtrl?action_flag=getBlFares&bl_no=BLI001");
        assertEquals(11, fares("fms_fare_record").size());
    }

    @Test
    void recomputeOneFareTypeForAPayer() throws Exception {
        // After the reset there is no G fare yet. A recompute of type G for PearlExport writes
        // only the three G fares, all charged to that payer.
        String body = get("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=PearlExport").body();
        List<String> g = List.of("G001 TGHU1000001 200.00 PearlExport", "G001 TGHU1000002 300.00 PearlExport",
                "G002  50.00 PearlExport");
        assertEquals(g, pick(fares("fms_fare_record"), "fare_cd", "container_no", "fare_value", "payer"));
        assertEquals(List.of("G001 200", "G001 300", "G002 50"), pick(table(body, "fareList"), "fare_cd", "fare_value"));
        // a billed fare of that type blocks the recompute
        sql("UPDATE fms_fare_record SET status='2' WHERE fare_cd='G002' AND bl_no='BLI001;'");
        body = get("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=HuananTrading").body();
        // With a billed G002 present, the recompute is refused with this message. The PearlExport
        // G fares stay as they were, including their payer.
        assertTrue(body.contains("不能重新核算"), body);
        assertEquals(g, pick(fares("fms_fare_record"), "fare_cd", "container_no", "fare_value", "payer"));

        // The customer-service recompute works on its own table, so the billed business G002 does
        // not block it.
        body = get("/BlFareCtrl?action_flag=recompute_for_CS&bl_no=BLI001&fare_type=G&payer=PearlExport").body();
        assertEquals(g, pick(fares("fms_fare_record_customer"), "fare_cd", "container_no", "fare_value", "payer"));
        assertTrue(pick(table(body, "fareList"), "fare_name", "fare_value", "payer").contains("柜成本费 300 PearlExport"), body);
    }

    @Test
    void aFailedRecomputeKeepsTheFares() throws Exception {
        get("/BlFareCtrl?action_flag=getBlFares&bl_no=BLI001");
        get("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=PearlExport");
        // After a full compute and a G recompute there are still 11 records, and every G fare now
        // has PearlExport as payer.
        List<String> kept = pick(fares("fms_fare_record"), "record_no", "fare_cd", "payer");
        assertEquals(11, kept.size());
        assertTrue(kept.stream().filter(f -> f.contains(" G00")).allMatch(f -> f.endsWith("PearlExport")), kept.toString());
        // no contract is valid on the bill's date: the recompute fails and the fares stay
        sql("UPDATE bms_manifest_hd SET ar_date=DATE '2028-11-02' WHERE manifest_no='MI26110001'");
        // The try/finally puts ar_date back even when the assertion fails. resetFares does not
        // restore that column, so later tests would otherwise run with no valid contract.
        try {
            String body = get("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=PearlExport").body();
            assertTrue(body.contains("errmsg: err161"), body);
        } finally {
            sql("UPDATE bms_manifest_hd SET ar_date=DATE '2026-11-02' WHERE manifest_no='MI26110001'");
        }
        // Record numbers and payers are unchanged, so the failed recompute removed nothing before
        // failing.
        assertEquals(kept, pick(fares("fms_fare_record"), "record_no", "fare_cd", "payer"));
    }

    @Test
    void recomputeCVRecomputesTheEirFares() throws Exception {
        get("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001");
        // Q003 is overwritten with 999. The second recomputeCV must restore 20 and 24, so this
        // action recomputes even EIRs already marked as computed.
        sql("UPDATE fms_fare_record SET fare_value=999 WHERE fare_cd='Q003'");
        String body = get("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001").body();
        List<String> eir = List.of("D001 E26110001 48.00 HuananTrading", "Q003 E26110001 20.00 FoshanTransport",
                "Q003 E26110002 24.00 HuananTrading", "Q005 E26110001 10.00 FoshanTransport",
                "Q005 E26110002 10.00 HuananTrading");
        assertEquals(eir, pick(fares("fms_fare_record"), "fare_cd", "voucher_no", "fare_value", "payer"));
        assertTrue(pick(table(body, "fareList"), "fare_cd", "voucher_no", "fare_value").contains("Q003 E26110002 24"), body);
        // E26110003 belongs to the export bill, so recomputing BLI001 leaves its f_status at 0.
        assertEquals(List.of("E26110001 1", "E26110002 1", "E26110003 0"),
                pick(sql("SELECT req_no,f_status FROM yms_equipment_receipt"), "req_no", "f_status"));

        get("/BlFareCtrl?action_flag=recomputeCV_for_CS&bl_no=BLI001");
        // Every customer-service value is spoiled. The recompute must write 350 and 10 again.
        sql("UPDATE fms_fare_record_customer SET fare_value=999");
        body = get("/BlFareCtrl?action_flag=recomputeCV_for_CS&bl_no=BLI001").body();
        List<String> cs = List.of("Q001 E26110001 350.00 HuananTrading", "Q005 E26110001 10.00 HuananTrading");
        assertEquals(cs, pick(fares("fms_fare_record_customer"), "fare_cd", "voucher_no", "fare_value", "payer"));
        assertTrue(pick(table(body, "fareList"), "fare_name", "fare_value").contains("车辆运输费 350"), body);
        assertEquals("1", sql("SELECT cf_status FROM yms_equipment_receipt WHERE req_no='E26110001'").get(0).get("cf_status"));
    }

    @Test
    void saveFareEvaluatesTheExpressionWithTheGivenValues() throws Exception {
        // Record 901, with expression $V{E}*6+5 and condition "days $V{E}", goes into both tables
        // with status '0' and user 'clerk'.
        for (String t : List.of("fms_fare_record", "fms_fare_record_customer"))
            sql("INSERT INTO " + t + " (record_no, bl_no, manifest_no, fare_cd, fare_exp, condition, money_type, payer,"
                    + " user_id, status) VALUES (901, 'BLI001;', 'MI26110001', 'O002', '$V{E}*6+5', 'days $V{E}', 'RMB',"
                    + " 'HuananTrading', 'clerk', '0')");
        // With exp_parameter $V{E}=10 the value is 10*6+5=65. The condition becomes "days 10", the
        // status becomes '1', and user_id becomes the signed-in admin.
        Resp r = get("/BlFareCtrl?action_flag=saveFare&bl_no=BLI001&record_no=901&exp_parameter=" + enc("$V{E}=10"));
        assertEquals(List.of("65.00 days 10 1 admin"), pick(sql("SELECT * FROM fms_fare_record WHERE record_no=901"),
                "fare_value", "condition", "status", "user_id"));
        assertTrue(pick(table(follow(r, "getBlFares&bl_no=BLI001"), "fareList"), "record_no", "fare_value").contains("901 65"));

        // The same record in the customer table gets $V{E}=4, which gives 4*6+5=29.
        r = get("/BlFareCtrl?action_flag=saveFare_for_CS&bl_no=BLI001&record_no=901&exp_parameter=" + enc("$V{E}=4"));
        assertEquals(List.of("29.00 days 4 1 admin"), pick(sql("SELECT * FROM fms_fare_record_customer WHERE record_no=901"),
                "fare_value", "condition", "status", "user_id"));
        assertTrue(pick(table(follow(r, "getBlFares_for_CS&bl_no=BLI001"), "fareList"), "record_no", "fare_value")
                .contains("901 29"));
    }

    /** Follows the redirect r to BlFareCtrl with the given flag and query; the body of the page. */
    private String follow(Resp r, String flagAndQuery) throws Exception {
        // saveFare must answer with a redirect, not with a page.
        assertEquals(302, r.status());
        URI to = URI.create(r.location());
        // The raw path and query are compared, so any percent-encoding in the redirect target has
        // to match the expected text exactly.
        assertEquals("/BlFareCtrl?action_flag=" + flagAndQuery, to.getRawPath() + "?" + to.getRawQuery());
        return get(to.getRawPath() + "?" + to.getRawQuery()).body();
    }

    /** The fare records of BLI001 in a fare-record table. */
    static List<Map<String, Object>> fares(String table) throws Exception {
        // The fare tables store the bill number with a trailing semicolon, so the match is on
        // 'BLI001;' and not on 'BLI001'.
        return sql("SELECT * FROM " + table + " WHERE bl_no='BLI001;'");
    }

    /** Puts the fares and the fare states of bills, manifests, EIRs and the proxy back to the sample data's. */
    static void resetFares() throws Exception {
        // Record 1 belongs to the sample data and is the only business fare kept. Every
        // customer-service fare is deleted.
        sql("DELETE FROM fms_fare_record WHERE record_no<>1");
        sql("DELETE FROM fms_fare_record_customer");
        for (String t : List.of("bms_bill_lading", "bms_manifest_hd", "yms_equipment_receipt"))
            sql("UPDATE " + t + " SET f_status='0', cf_status='0'");
        // This undoes proxyBlNo, which other tests use to move the proxy to BLI002.
        sql("UPDATE bms_proxy_req SET bl_no='BLI001', f_status='0'");
    }

    /** The given columns of each row, joined by a space (null as ""), sorted. */
    static List<String> pick(List<? extends Map<String, ?>> rows, String... columns) {
        List<String> out = new ArrayList<>();
        for (Map<String, ?> row : rows) {
            List<String> values = new ArrayList<>();
            for (String c : columns)
                values.add(row.get(c) == null ? "" : String.valueOf(row.get(c)));
            out.add(String.join(" ", values));
        }
        // Sorting in natural order makes comparisons independent of row order in the database or
        // on the page. Duplicate rows are kept.
        out.sort(null);
        return out;
    }

    /** The rows of the table with the given id on a page, by lower-case column name. */
    static List<Map<String, String>> table(String body, String id) {
        // The opening tag is matched by its id attribute. A missing table fails the test and
        // prints the whole page.
        int at = body.indexOf("<table id=\"" + id + "\"");
        assertTrue(at >= 0, "no table " + id + " in " + body);
        // Splitting on "<tr>" leaves, in order, the text before the first row, the header row, and
        // then the data rows. This is why headers come from trs[1] and data starts at index 2.
        String[] trs = body.substring(at, body.indexOf("</table>", at)).split("<tr>");
        List<String> names = cells(trs[1], "th");
        List<Map<String, String>> rows = new ArrayList<>();
        for (int i = 2; i < trs.length; i++) {
            List<String> values = cells(trs[i], "td");
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < names.size(); c++)
                row.put(names.get(c).toLowerCase(), values.get(c));
            rows.add(row);
        }
        return rows;
    }

    private static List<String> cells(String tr, String tag) {
        List<String> out = new ArrayList<>();
        // The pattern is non-greedy, so each cell's text ends at its own closing tag. Cells with
        // attributes are not matched, and because "." stops at line terminators, a cell spanning
        // lines is skipped.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(tr);
        while (m.find())
            out.add(m.group(1));
        return out;
    }
}
