/*
 * Tests the FareComputeCtrl jobs that work on single fare records: preparing a new fare, opening
 * one, saving one per container, turning one fare into a pay note, listing the codes for a new
 * note, cancelling, changing the payer, and computing EIR fares. Most tests log in as admin, call
 * a plain job and its _for_CS twin, and check the rendered tables or the rows in fms_fare_record
 * and fms_fare_record_customer. fare seeds records at status 1, record reads one back, and noteNo
 * takes the generated note number from a page.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The FareComputeCtrl jobs on single fare records: new, open, save, confirm, cancel, change payer, EIR fares. */
class SingleFareTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /**
     * Seeds a 30 RMB O001 fare for HuananTrading at status 1, with no note_no.
     */
    static void fare(String table, int recordNo) throws Exception {
        sql("INSERT INTO " + table + " (record_no, fare_cd, fare_value, money_type, payer, status)"
                + " VALUES (?, 'O001', 30, 'RMB', 'HuananTrading', '1')", recordNo);
    }

    /**
     * Throws IndexOutOfBoundsException when no row has that number.
     */
    static Map<String, Object> record(String table, int recordNo) throws Exception {
        return sql("SELECT * FROM " + table + " WHERE record_no = ?", recordNo).get(0);
    }

    /**
     * Takes the first noteNo: OM followed by nine digits, and fails the test when none is found.
     */
    static String noteNo(String body) {
        Matcher m = Pattern.compile("noteNo: (OM\\d{9})").matcher(body);
        assertTrue(m.find(), body);
        return m.group(1);
    }

    @Test
    void singleNewPreparesAFareWithTheCurrenciesAndFareCodes() throws Exception {
        login("admin");
        // With two container_no values, the first fills fareRecord with condition F;20;GP;, bill
        // BLI001; and the manifest. The second is packed into multiContainer as number|condition|.
        String b = get(CTRL + "singleNew&bl_no=BLI001&container_no=TGHU1000001&container_no=TGHU1000002").body();
        assertTrue(tableHtml(b, "moneyUnit").contains("<td>RMB</td>"), b);
        String rec = tableHtml(b, "fareRecord");
        assertTrue(rec.contains("<td>TGHU1000001</td><td>F;20;GP;</td><td>BLI001;</td><td>MI26110001</td>"), b);
        assertTrue(b.contains("multiContainer: TGHU1000002|F;40;GP;|"), b);
        String codes = tableHtml(b, "fareLst");
        // For this request the code list has Z001 but not D001. Further down, the CS twin has Q001
        // but not Q003.
        assertTrue(codes.contains("<td>Z001</td>") && !codes.contains("<td>D001</td>"), b);

        // The CS twin takes the EIR number E26110001 as voucher_no and shows it as the first cell
        // of its record.
        b = get(CTRL + "singleNew_for_CS&voucher_no=E26110001").body();
        assertTrue(tableHtml(b, "fareRecord_for_CS").contains("<tr><td>E26110001</td>"), b);
        codes = tableHtml(b, "fareLst_for_CS");
        assertTrue(codes.contains("<td>Q001</td>") && !codes.contains("<td>Q003</td>"), b);
    }

    @Test
    void singleOpenShowsARecord() throws Exception {
        fare("fms_fare_record_customer", 301);
        login("admin");
        // Record 1 is not inserted here. It opens on the FareSingleNew page with currency USD and
        // the lashing fare of 200.
        String b = get(CTRL + "singleOpen&record_no=1").body();
        assertTrue(b.contains("<h1>FareSingleNew</h1>") && tableHtml(b, "moneyUnit").contains("<td>USD</td>"), b);
        assertTrue(tableHtml(b, "fareRecord").contains("<td>lashing 2 x 100</td><td>O002</td><td>200</td>"), b);

        b = get(CTRL + "singleOpen_for_CS&record_no=301").body();
        String rec = tableHtml(b, "fareRecord_for_CS");
        assertTrue(rec.contains("<tr><td>301</td>") && rec.contains("<td>单证费(客服)</td>"), b);
    }

    @Test
    void singleNewSaveRecordsTheFareForEachContainer() throws Exception {
        login("admin");
        // One request saves one row per container: TGHU1000001 from container_no and condition,
        // and TGHU1000002 from multiContainer. Each row gets the value 45, status 1, user admin
        // and bill BLI001;.
        String b = get(CTRL + "singleNewSave&manifest_no=MI26110001&bl_no=" + enc("BLI001;") + "&container_no=TGHU1000001"
                + "&condition=" + enc("F;20;GP;") + "&fare_cd=O001&fare_value=45&money_type=RMB&payer=HuananTrading"
                + "&fare_date=2026-11-20&multiContainer=" + enc("TGHU1000002|F;40;GP;|")).body();
        assertTrue(b.contains("infomsg: inf100"), b);
        List<Map<String, Object>> rows = sql("SELECT * FROM fms_fare_record WHERE fare_value = 45 ORDER BY container_no");
        assertEquals(2, rows.size());
        assertEquals("TGHU1000001", rows.get(0).get("container_no"));
        // Ordered by container_no, TGHU1000002 comes second, and its condition comes from the
        // multiContainer entry.
        assertEquals("F;40;GP;", rows.get(1).get("condition"));
        for (Map<String, Object> r : rows) {
            assertEquals("1", r.get("status"));
            assertEquals("admin", r.get("user_id"));
            assertEquals("BLI001;", r.get("bl_no"));
        }

        // Given a note_no, the CS save stores one record at status 2 instead of 1.
        b = get(CTRL + "singleNewSave_for_CS&note_no=OM261000001&fare_cd=O002&fare_value=15&money_type=RMB"
                + "&payer=HuananTrading&fare_date=2026-11-20").body();
        assertTrue(b.contains("infomsg: inf100"), b);
        rows = sql("SELECT * FROM fms_fare_record_customer WHERE note_no = 'OM261000001'");
        assertEquals(1, rows.size());
        assertEquals("2", rows.get(0).get("status"));
        assertEquals("O002", rows.get(0).get("fare_cd"));
    }

    @Test
    void singleConfirmSaveMakesAPayNoteOfOneFare() throws Exception {
        login("admin");
        String form = "&fare_cd=O002&fare_value=120&money_type=RMB&qty=2&condition=lashing&payer=PearlExport&pay_type=M&remarks=Dec";
        // The form carries qty 2, condition lashing and pay type M. singleConfirmSave creates a
        // note at status 0 for the payer and a fare of 120 at status 2 tied to it, then shows the
        // FarePayNote page.
        String b = get(CTRL + "singleConfirmSave" + form).body();
        assertTrue(b.contains("<h1>FarePayNote</h1>") && b.contains("infomsg: inf100"), b);
        String noteNo = noteNo(b);
        Map<String, Object> note = sql("SELECT * FROM fms_pay_note WHERE note_no = ?", noteNo).get(0);
        assertEquals("0", note.get("status"));
        assertEquals("PearlExport", note.get("payer"));
        assertEquals("admin", note.get("create_user"));
        Map<String, Object> fare = sql("SELECT * FROM fms_fare_record WHERE note_no = ?", noteNo).get(0);
        assertEquals("2", fare.get("status"));
        assertEquals(120, ((Number) fare.get("fare_value")).intValue());
        assertTrue(tableHtml(b, "confirmFares").contains("<td>lashing</td><td>O002</td><td>120</td>"), b);

        // The same form through the CS twin creates a second, different note, this time in the
        // _customer tables.
        b = get(CTRL + "singleConfirmSave_for_CS" + form).body();
        String csNote = noteNo(b);
        assertFalse(csNote.equals(noteNo));
        assertEquals("0", sql("SELECT status FROM fms_pay_note_customer WHERE note_no = ?", csNote).get(0).get("status"));
        assertEquals("2", sql("SELECT status FROM fms_fare_record_customer WHERE note_no = ?", csNote).get(0).get("status"));
        assertTrue(tableHtml(b, "confirmFares_for_CS").contains("<td>杂费(客服)</td>"), b);
    }

    @Test
    void newPayNoteListsTheCurrenciesAndAllFareCodes() throws Exception {
        login("admin");
        String b = get(CTRL + "newPayNote").body();
        assertTrue(b.contains("<h1>FarePayNoteNew</h1>") && tableHtml(b, "moneyUnit").contains("<td>HKD</td>"), b);
        String codes = tableHtml(b, "fareLst");
        // Split on <tr><td> with limit -1, 17 pieces mean 16 codes, running from D001 to Z002.
        assertEquals(16, codes.split("<tr><td>", -1).length - 1, b);
        assertTrue(codes.contains("<tr><td>D001</td>") && codes.contains("<tr><td>Z002</td>"), b);
    }

    @Test
    void cancelFaresCancelsTheCheckedRecords() throws Exception {
        for (int r : new int[] {401, 402, 403})
            fare("fms_fare_record", r);
        fare("fms_fare_record_customer", 404);
        login("admin");

        // Two record_no values cancel 401 and 402. Each goes to C with confirm_time and user_id
        // set, retVal shows 401, and 403 stays at 1.
        String b = get(CTRL + "cancelFares&record_no=401&record_no=402").body();
        assertTrue(b.contains("infomsg: inf100") && b.contains("retVal: 401"), b);
        for (int r : new int[] {401, 402}) {
            Map<String, Object> f = record("fms_fare_record", r);
            assertEquals("C", f.get("status"));
            assertNotNull(f.get("confirm_time"));
            assertEquals("admin", f.get("user_id"));
        }
        assertEquals("1", record("fms_fare_record", 403).get("status"));

        // In the customer table, 404 goes to C and has no note_no.
        assertTrue(get(CTRL + "cancelFares_for_CS&record_no=404").body().contains("infomsg: inf100"));
        assertEquals("C", record("fms_fare_record_customer", 404).get("status"));
        assertNull(record("fms_fare_record_customer", 404).get("note_no"));
    }

    @Test
    void changePayerMovesTheCheckedRecordsToAnotherPayer() throws Exception {
        fare("fms_fare_record", 411);
        fare("fms_fare_record", 412);
        fare("fms_fare_record_customer", 413);
        login("admin");

        // The payer with a quote is stored as given on 411 only; 412 keeps HuananTrading.
        assertTrue(get(CTRL + "changePayer&payer=" + enc("O'Hara Freight") + "&record_no=411").body().contains("infomsg: inf100"));
        assertEquals("O'Hara Freight", record("fms_fare_record", 411).get("payer"));
        assertEquals("HuananTrading", record("fms_fare_record", 412).get("payer"));

        assertTrue(get(CTRL + "changePayer_for_CS&payer=PearlExport&record_no=413").body().contains("infomsg: inf100"));
        assertEquals("PearlExport", record("fms_fare_record_customer", 413).get("payer"));
    }

    @Test
    void computeEirFaresComputesTheCheckedEirsAndListsThem() throws Exception {
        login("admin");
        // eirchk names the EIR to compute. The reply is the EirQuery page listing E26110001 again,
        // and the EIR's f_status becomes 1.
        String b = get(CTRL + "computeEirFares&eirchk=E26110001&payer=HuananTrading&req_no=E26110001").body();
        assertTrue(b.contains("<h1>EirQuery</h1>") && tableHtml(b, "eirList").contains("<tr><td>E26110001</td>"), b);
        assertEquals("1", sql("SELECT f_status FROM yms_equipment_receipt WHERE req_no = 'E26110001'").get(0).get("f_status"));
        // the vehicle fares of the customer's contract: Q003 20 at 80 percent, Q005 10
        List<Map<String, Object>> fares = sql("SELECT fare_cd, fare_value, payer FROM fms_fare_record"
                + " WHERE voucher_no = 'E26110001' AND fare_cd LIKE 'Q%' ORDER BY fare_cd");
        assertEquals(2, fares.size(), fares.toString());
        assertEquals("Q003", fares.get(0).get("fare_cd"));
        // Q003 is 80 percent of 20, so 16; Q005 is 10. Both are compared as int values.
        assertEquals(16, ((Number) fares.get(0).get("fare_value")).intValue());
        assertEquals(10, ((Number) fares.get(1).get("fare_value")).intValue());
        // The payer given in the request is written onto the computed fares.
        assertEquals("HuananTrading", fares.get(1).get("payer"));
    }
}
