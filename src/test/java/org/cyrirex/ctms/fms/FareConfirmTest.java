/*
 * Drives the pay-note confirmation actions of the fare controller over HTTP and checks both the
 * pages they render and the rows they leave in the database. Each test inserts fares of its own,
 * opens a confirm page that draws a note number and lists the checked fares, then calls a
 * follow-up action with no parameters, so the two calls must come in that order within one login.
 * After doConfirmFares the note has status 1 and its fares status 3. After savePayNote the note
 * has status 0 and its fares status 2. The helpers read those rows back as short strings for the
 * assertions.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** FareComputeCtrl confirm*, then doConfirmFares / savePayNote (+ _for_CS); each test on fare records of its own. */
class FareConfirmTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";
    /**
     * Ship name and date as the confirm page renders them for manifest MI26110001; the written
     * note keeps only the part before the bar in ship_name.
     */
    private static final String SHIP = "EverStar/V2611I|2026-11-03 00:00:00.0";

    /**
     * Inserts one unsettled fare at status 0 with no note number, on manifest MI26110001, in RMB
     * and recorded by admin; table chooses the business or the customer-service fare table, and a
     * null voucher or container leaves that column empty.
     */
    private static void fare(String table, int no, String bl, String ct, String voucher, String cd, int value, String payer)
            throws Exception {
        sql("INSERT INTO " + table + " (record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,fare_date,"
                + "money_type,payer,user_id,record_time,status) VALUES (?,?,'MI26110001',?,?,?,?,DATE '2026-11-25','RMB',?,"
                + "'admin',SYSDATE,'0')", no, bl, ct, voucher, cd, value, payer);
    }

    /** The note number the confirm page shows, checked to be the last one drawn for import notes. */
    private static String noteNo(String body, String table) throws Exception {
        assertEquals(1, rows(body, table).size(), body);
        // The note number is the first bar-separated field of the page's only row of that list.
        String noteNo = rows(body, table).get(0).split("\\|")[0];
        // Import notes are keyed by IM plus the current two-digit year and month, so the expected
        // key follows the clock, not the fixtures' fare dates.
        String key = "IM" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"));
        Object seq = sql("SELECT seq_value FROM ctms_code_seq WHERE seq_key=?", "payNote_" + key).get(0).get("seq_value");
        // With seq_value 7 the expected number is the key followed by 00007; the padding is five
        // digits wide.
        assertEquals(key + String.format("%05d", ((Number) seq).longValue()), noteNo);
        return noteNo;
    }

    /** "status/note_no" of each record. */
    private static List<String> states(String table, int... recordNos) throws Exception {
        List<String> out = new ArrayList<>();
        for (int no : recordNos) {
            // get(0) fails the test if the record is missing; a null note_no concatenates as the
            // text null, hence expectations such as 0/null.
            Map<String, Object> r = sql("SELECT status, note_no FROM " + table + " WHERE record_no=?", no).get(0);
            out.add(r.get("status") + "/" + r.get("note_no"));
        }
        return out;
    }

    /** "status|payer|bl_no|ship_name|create_user" of a pay note, or "none". */
    private static String note(String table, String noteNo) throws Exception {
        List<Map<String, Object>> l = sql("SELECT * FROM " + table + " WHERE note_no=?", noteNo);
        // An empty result gives none rather than an exception, which lets a test assert that a
        // confirm page alone wrote no note.
        Map<String, Object> r = l.isEmpty() ? null : l.get(0);
        return r == null ? "none" : r.get("status") + "|" + r.get("payer") + "|" + r.get("bl_no") + "|" + r.get("ship_name") + "|"
                + r.get("create_user");
    }

    @Test
    void confirmFaresThenDoConfirmFaresMakesAConfirmedPayNote() throws Exception {
        fare("fms_fare_record", 4001, "BLI001;", "TGHU1000001", null, "G001", 180, "HuananTrading");
        fare("fms_fare_record", 4002, "BLI001;", null, null, "O001", 30, "HuananTrading");
        login("admin");
        // no manifest_no: the manifest is the one of the pay note's bill
        String body = get(CTRL + "confirmFares&farechk=4001&farechk=4002&payer=HuananTrading&bl_no=BLI001&pay_type=M&remarks=Nov").body();
        String noteNo = noteNo(body, "payNote");
        // One note row: number, payer, the requested bill, pay type, remarks, the ship text, then
        // the cargo with its first container.
        assertEquals(List.of(noteNo + "|HuananTrading|BLI001|M|Nov|" + SHIP + "|FURNITURE/TGHU1000001..."), rows(body, "payNote"));
        // Both checked records, 4001 and 4002, are listed for confirmation.
        assertEquals(2, rows(body, "confirmFares").size(), body);
        assertEquals("none", note("fms_pay_note", noteNo));

        // No parameters: this action works on the note and fares that the confirm page above
        // prepared, so it must follow it in the same login.
        body = get(CTRL + "doConfirmFares").body();
        assertTrue(body.contains("infomsg: inf200") && body.contains("retVal: OK"), body);
        // Status 1 marks the confirmed note, ship_name keeps only the ship part of SHIP, and
        // create_user is the logged-in admin.
        assertEquals("1|HuananTrading|BLI001|EverStar/V2611I|admin", note("fms_pay_note", noteNo));
        // Both fares move to status 3 and carry the new note number.
        assertEquals(List.of("3/" + noteNo, "3/" + noteNo), states("fms_fare_record", 4001, 4002));

        // customer service: one customer-service record and one business record (YW_) on one note
        fare("fms_fare_record_customer", 4001, "BLI001;", "TGHU1000001", "E26110001", "Q001", 350, "HuananTrading");
        fare("fms_fare_record", 4003, "BLI001;", "TGHU1000002", "E26110002", "Q003", 24, "HuananTrading");
        // A plain farechk id names a customer-service record and a YW_ prefix a business one, so
        // 4001 here is the customer-service row, not the business fare confirmed above.
        body = get(CTRL + "confirmFares_for_CS&farechk=4001&farechk=YW_4003&payer=HuananTrading&bl_no=BLI001&pay_type=M").body();
        String csNo = noteNo(body, "payNote_for_CS");
        assertEquals(2, rows(body, "confirmFares_for_CS").size(), body);

        body = get(CTRL + "doConfirmFares_for_CS").body();
        assertTrue(body.contains("infomsg: inf200"), body);
        assertEquals("1|HuananTrading|BLI001|EverStar/V2611I|admin", note("fms_pay_note_customer", csNo));
        // The same number is written to the business note table as well, because this note also
        // holds the business fare 4003.
        assertEquals("1|HuananTrading|BLI001|EverStar/V2611I|admin", note("fms_pay_note", csNo));
        assertEquals(List.of("3/" + csNo), states("fms_fare_record_customer", 4001));
        assertEquals(List.of("3/" + csNo), states("fms_fare_record", 4003));
    }

    @Test
    void confirmCustFaresThenSavePayNoteKeepsTheNoteOpen() throws Exception {
        fare("fms_fare_record", 4011, "BLI002;", null, null, "Z002", 96, "PearlExport");
        fare("fms_fare_record", 4012, "BLI002;", null, null, "O001", 30, "PearlExport");
        fare("fms_fare_record_customer", 4011, "BLI002;", null, null, "G002", 50, "PearlExport");
        login("admin");
        // the fares of the payer on the manifest, of the codes checked on the page
        String sel = "&manifest_no=MI26110001&payer=PearlExport&user_flag=Y&pay_type=M";
        // Only fares of checked codes are taken: Z002 selects 4011 and leaves the O001 fare 4012
        // out.
        String body = get(CTRL + "confirmCustFares" + sel + "&farechk=Z002").body();
        String noteNo = noteNo(body, "payNote");
        assertEquals(List.of(noteNo + "|PearlExport|M||" + SHIP), rows(body, "payNote"));
        assertEquals(1, rows(body, "confirmFares").size(), body);

        body = get(CTRL + "savePayNote").body();
        // inf103 is the save message, as against inf200 for a confirmation.
        assertTrue(body.contains("infomsg: inf103") && body.contains("retVal: OK"), body);
        // Saving leaves the note open at status 0, and with no bill in the request bl_no stays
        // null.
        assertEquals("0|PearlExport|null|EverStar/V2611I|admin", note("fms_pay_note", noteNo));
        // The saved fare goes to status 2 under the note; the unchecked 4012 keeps status 0 and no
        // note.
        assertEquals(List.of("2/" + noteNo, "0/null"), states("fms_fare_record", 4011, 4012));

        // The customer-service page checks code and value pairs, here G002 with value 50.
        body = get(CTRL + "confirmCustFares_for_CS" + sel + "&farechk=G002/50").body();
        String csNo = noteNo(body, "payNote_for_CS");
        assertEquals(1, rows(body, "confirmFares_for_CS").size(), body);

        body = get(CTRL + "savePayNote_for_CS").body();
        assertTrue(body.contains("infomsg: inf103"), body);
        assertEquals("0|PearlExport|null|EverStar/V2611I|admin", note("fms_pay_note_customer", csNo));
        assertEquals("none", note("fms_pay_note", csNo)); // no business fare was checked
        assertEquals(List.of("2/" + csNo), states("fms_fare_record_customer", 4011));
    }

    @Test
    void confirmWithoutManifestOrBerthNamesTheNoteAfterTheDateRange() throws Exception {
        fare("fms_fare_record", 4031, "BLI001;", null, null, "O001", 30, "HuananTrading");
        fare("fms_fare_record_customer", 4031, "BLI001;", null, null, "G002", 50, "HuananTrading");
        login("admin");
        String range = "&payer=HuananTrading&pay_type=M&start_date=2026-11-01&end_date=2026-11-30";
        // Without a manifest or berth the note key begins with MM instead of IM.
        String key = "MM" + LocalDate.now().format(DateTimeFormatter.ofPattern("yyMM"));
        String body = get(CTRL + "confirmFares&farechk=4031" + range).body();
        List<String> note = rows(body, "payNote");
        assertTrue(note.size() == 1 && note.get(0).startsWith(key), body);
        // The ship field holds the requested date range, and the ship date is the range's end.
        assertTrue(note.get(0).endsWith("|HuananTrading||M||2026-11-01 ~ 2026-11-30|2026-11-30 00:00:00.0"), body);

        body = get(CTRL + "confirmFares_for_CS&farechk=4031" + range).body();
        note = rows(body, "payNote_for_CS");
        assertTrue(note.size() == 1 && note.get(0).startsWith(key), body);
        assertTrue(note.get(0).endsWith("|HuananTrading||M||2026-11-01 ~ 2026-11-30|2026-11-30 00:00:00.0"), body);
    }

    @Test
    void confirmCustFaresOfIoTypeOTakesTheFaresWithoutManifest() throws Exception {
        fare("fms_fare_record", 4041, "BLI002;", null, null, "O001", 30, "PearlExport");
        // Nulling the manifest leaves 4041 findable only by the outbound selection below.
        sql("UPDATE fms_fare_record SET manifest_no=NULL WHERE record_no=4041");
        login("admin");
        String body = get(CTRL + "confirmCustFares&payer=PearlExport&io_type=O&pay_type=M&start_date=2026-11-01"
                + "&end_date=2026-11-30&farechk=O001").body();
        List<String> fares = rows(body, "confirmFares");
        // The listed row has an empty manifest field after the bill.
        assertTrue(fares.size() == 1 && fares.get(0).startsWith("4041|BLI002;||"), body);
    }

    @Test
    void confirmInVoucherPreparesANoteForTheVoucherFares() throws Exception {
        fare("fms_fare_record", 4021, "BLI001;", "TGHU1000002", "E26110002", "Q005", 10, "HuananTrading");
        login("admin");
        String body = get(CTRL + "confirmInVoucher&voucher_no=E26110002&farechk=4021&manifest_no=MI26110001"
                + "&payer=HuananTrading&pay_type=M").body();
        // The page names the voucher and tells the client to open another page.
        assertTrue(body.contains("backAction: openOther") && body.contains("voucherNo: E26110002"), body);
        String noteNo = noteNo(body, "payNote");
        assertEquals(List.of(noteNo + "|HuananTrading|M||" + SHIP), rows(body, "payNote"));
        List<String> fares = rows(body, "confirmFares");
        assertTrue(fares.size() == 1 && fares.get(0).startsWith("4021|BLI001;|MI26110001|TGHU1000002|E26110002|"), body);
        // the confirm page only prepares: the note is written by doConfirmFares or savePayNote
        assertEquals(List.of("0/null"), states("fms_fare_record", 4021));
        assertEquals("none", note("fms_pay_note", noteNo));
    }
}
