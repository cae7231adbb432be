/*
 * Drives the FareComputeCtrl query actions over HTTP and checks the HTML tables they render. Each
 * test first inserts pay notes and fare records with SQL through note and fare, then logs in and
 * fetches a plain action and its _for_CS twin. tableHtml cuts the named table out of the page, and
 * rows counts its data rows. The row counts show that the plain actions read the staff tables,
 * while the twins also read the _customer tables. Some assertions name OM261000001 and other rows
 * that no test here inserts, so they rely on those rows already being in the database.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The FareComputeCtrl queries of pay notes, their fares, proxies and EIRs. */
class PayNoteQueryTest extends WebTestBase {
    /**
     * Each test appends the action name to this prefix and then its own parameters, each starting
     * with &.
     */
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /**
     * The table name is concatenated into the SQL, so callers pass one of the fixed note tables;
     * only the four values are bound as parameters. Pay type and creation time are the same for
     * every note.
     */
    static void note(String table, String noteNo, String payer, String status, String user) throws Exception {
        sql("INSERT INTO " + table + " (note_no, payer, pay_type, status, create_user, create_date)"
                + " VALUES (?, ?, 'M', ?, ?, TIMESTAMP '2026-11-28 10:00:00')", noteNo, payer, status, user);
    }

    /**
     * Every fare lies on manifest MI26110001 with RMB and payer HuananTrading, whatever the payer
     * of its note, and is tied to that note through noteNo.
     */
    static void fare(String table, int recordNo, String noteNo, String fareCd, int value, String status) throws Exception {
        sql("INSERT INTO " + table + " (record_no, manifest_no, fare_cd, fare_value, money_type, payer, status, note_no)"
                + " VALUES (?, 'MI26110001', ?, ?, 'RMB', 'HuananTrading', ?, ?)", recordNo, fareCd, value, status, noteNo);
    }

    /**
     * Counts data rows by splitting on the row-and-first-cell marker. With limit -1 an empty piece
     * after a final marker is kept, so n rows give n+1 pieces; for example two rows split into 3
     * pieces and return 2. Only rows whose first cell is a td are counted.
     */
    static int rows(String table) {
        return table.split("<tr><td>", -1).length - 1;
    }

    @Test
    void queryPayNoteListsTheStaffNotesOfAPayer() throws Exception {
        note("fms_pay_note", "OM261100001", "FoshanTransport", "2", "admin");
        fare("fms_fare_record", 101, "OM261100001", "O001", 30, "3");
        note("fms_pay_note", "OM261100002", "FoshanTransport", "C", "admin");
        note("fms_pay_note", "OM261100003", "FoshanTransport", "1", "cust");
        note("fms_pay_note_customer", "OM261100004", "FoshanTransport", "5", "admin");
        fare("fms_fare_record_customer", 102, "OM261100004", "O002", 70, "2");
        login("admin");

        // Of the three notes in fms_pay_note, only OM261100001 is listed. OM261100002 (status C)
        // and OM261100003 (status 1, created by cust) are not, and OM261100004 sits in the
        // customer table.
        String b = get(CTRL + "queryPayNote&page=1&payer=FoshanTransport").body();
        String list = tableHtml(b, "payList");
        assertEquals(1, rows(list), b);
        assertTrue(list.contains("<td>OM261100001</td>"), b);

        // The CS twin lists notes from both tables, so 001 and 004 appear. payerDB gives one row
        // per payer and note status with its summed fares: 30.00 for status 2 and 70.00 for status
        // 5. fare_sum adds them up to 100.00.
        b = get(CTRL + "queryPayNote_for_CS&page=1&payer=FoshanTransport").body();
        list = tableHtml(b, "payList_for_CS");
        assertEquals(2, rows(list), b);
        assertTrue(list.contains("<td>OM261100001</td>") && list.contains("<td>OM261100004</td>"), b);
        String payers = tableHtml(b, "payerDB");
        assertTrue(payers.contains("<td>FoshanTransport</td><td>2</td><td>30.00</td>"), b);
        assertTrue(payers.contains("<td>FoshanTransport</td><td>5</td><td>70.00</td>"), b);
        assertTrue(b.contains("fare_sum: 100.00"), b);
    }

    @Test
    void custNoteListShowsBalancedNotesFromTheBackupTables() throws Exception {
        note("fms_pay_note", "OM261100011", "PearlExport", "4", "admin");
        sql("UPDATE fms_pay_note SET ship_date = DATE '2026-11-01' WHERE note_no = 'OM261100011'");
        fare("fms_fare_record_bak", 111, "OM261100011", "O001", 30, "5");
        note("fms_pay_note_customer", "OM261100012", "PearlExport", "4", "admin");
        fare("fms_fare_record_customer_bak", 112, "OM261100012", "O002", 50, "5");
        login("admin");

        // statuses 4 and 5: the balanced note (shipped 2026-11-01) comes before OM261000001 (no ship date)
        String b = get(CTRL + "custNoteList&status=" + enc("4','5")).body();
        // The status value is the text 4','5, URL-encoded with its inner quotes, and it selects
        // notes of both statuses.
        String list = tableHtml(b, "payList");
        assertEquals(2, rows(list), b);
        // The order is checked by index: the balanced note must be found, and OM261000001 must
        // come after it.
        int balanced = list.indexOf("<td>OM261100011</td>");
        assertTrue(balanced > 0 && list.indexOf("<td>OM261000001</td>") > balanced, b);
        // The fare of OM261100011 exists only in fms_fare_record_bak, so this cell, its fare name
        // next to the value 30, shows that the backup table is read.
        assertTrue(list.contains("<td>单证费</td><td>30</td>"), b);

        // With status 4 the CS twin lists both balanced notes, one from each note table. Each note
        // has the fare name from its own backup table ahead of its note number.
        b = get(CTRL + "custNoteList_for_CS&status=4").body();
        list = tableHtml(b, "payList_for_CS");
        assertEquals(2, rows(list), b);
        assertTrue(list.contains("<td>杂费(客服)</td><td>OM261100012</td>"), b);
        assertTrue(list.contains("<td>单证费(业务)</td><td>OM261100011</td>"), b);
    }

    @Test
    void payNoteQueriesTakeAQuoteInThePayerAndTheUsers() throws Exception {
        note("fms_pay_note", "OM261100051", "O'Brien Freight", "2", "admin");
        fare("fms_fare_record", 151, "OM261100051", "O001", 30, "3");
        note("fms_pay_note_customer", "OM261100052", "O'Brien Freight", "2", "admin");
        login("admin");

        // Both the payer and the second of the comma-separated users contain a single quote. The
        // queries must still find this payer's notes: 1 staff note, 2 for the CS twin, and
        // custNoteList returns OM261100051.
        String q = "&page=1&payer=" + enc("O'Brien Freight") + "&user_type=0&user=" + enc("admin,O'Neil");
        String list = tableHtml(get(CTRL + "queryPayNote" + q).body(), "payList");
        assertEquals(1, rows(list), list);
        list = tableHtml(get(CTRL + "queryPayNote_for_CS" + q).body(), "payList_for_CS");
        assertEquals(2, rows(list), list);
        list = tableHtml(get(CTRL + "custNoteList" + q).body(), "payList");
        assertEquals(1, rows(list), list);
        assertTrue(list.contains("<td>OM261100051</td>"), list);
    }

    @Test
    void queryPayNoteKeepsItsOrderForASortThatIsNoColumnList() throws Exception {
        for (int i = 0; i < 16; i++) // more than a page: the CS twin sorts only then
            note("fms_pay_note_customer", "OM2611002" + (10 + i), "ShenzhenBox", "1", "admin");
        login("admin");
        // The orderBy value contains a space, so it is no plain column name, yet each query must
        // still return its rows.
        String sort = "&orderBy=" + enc("ship name");
        String list = tableHtml(get(CTRL + "queryPayNote&page=1&status=5" + sort).body(), "payList");
        // status=5 with no payer still lists OM261000001.
        assertTrue(list.contains("<td>OM261000001</td>"), list);
        list = tableHtml(get(CTRL + "queryPayNote_for_CS&page=1&payer=ShenzhenBox" + sort).body(), "payList_for_CS");
        // Sixteen ShenzhenBox notes are more than a page, and the first page returns 15 of them.
        assertEquals(15, rows(list), list);
    }

    @Test
    void openPayNoteShowsTheNoteWithItsFares() throws Exception {
        note("fms_pay_note_customer", "OM261100021", "HuananTrading", "2", "admin");
        fare("fms_fare_record_customer", 121, "OM261100021", "O002", 60, "3");
        fare("fms_fare_record", 122, "OM261100021", "O001", 30, "3");
        login("admin");

        // openPayNote shows the note and its one fare, the lashing row with code O002 and value
        // 200.
        String b = get(CTRL + "openPayNote&note_no=OM261000001").body();
        assertTrue(tableHtml(b, "payNote").contains("<td>OM261000001</td>"), b);
        String fares = tableHtml(b, "confirmFares");
        assertEquals(1, rows(fares), b);
        assertTrue(fares.contains("<td>lashing 2 x 100</td><td>O002</td><td>200</td>"), b);

        // For the CS note the fares come from both fms_fare_record_customer (60) and
        // fms_fare_record (30), so there are two rows, told apart by their name suffixes.
        b = get(CTRL + "openPayNote_for_CS&note_no=OM261100021").body();
        assertTrue(tableHtml(b, "payNote_for_CS").contains("<td>OM261100021</td>"), b);
        fares = tableHtml(b, "confirmFares_for_CS");
        assertEquals(2, rows(fares), b);
        assertTrue(fares.contains("<td>杂费(客服)</td>") && fares.contains("<td>单证费(业务)</td>"), b);
    }

    @Test
    void lookFareDtShowsTheFaresOfANote() throws Exception {
        note("fms_pay_note", "OM261100031", "PearlExport", "4", "admin");
        fare("fms_fare_record_bak", 131, "OM261100031", "O001", 30, "5");
        note("fms_pay_note_customer", "OM261100032", "PearlExport", "1", "admin");
        fare("fms_fare_record_customer", 132, "OM261100032", "O002", 40, "3");
        fare("fms_fare_record", 133, "OM261100032", "O001", 30, "3");
        login("admin");

        // a balanced note: its fares come from the backup table, with the ship of their manifest
        String b = get(CTRL + "lookFareDt&note_no=OM261100031").body();
        // fareCounts pairs each fare code with its name. The ship name EverStar is not part of the
        // inserted fare, so the listing takes it from the manifest rows already in the database.
        assertTrue(tableHtml(b, "fareCounts").contains("<td>O001</td><td>单证费</td>"), b);
        String fares = tableHtml(b, "fareList");
        assertEquals(1, rows(fares), b);
        assertTrue(fares.contains("<tr><td>131</td>") && fares.contains("<td>EverStar</td>"), b);

        // For a note not yet balanced, the CS twin reads the live tables: record 132 from
        // fms_fare_record_customer and 133 from fms_fare_record.
        b = get(CTRL + "lookFareDt_for_CS&note_no=OM261100032").body();
        assertTrue(tableHtml(b, "payNote_for_CS").contains("<td>OM261100032</td>"), b);
        fares = tableHtml(b, "fareList");
        assertEquals(2, rows(fares), b);
        assertTrue(fares.contains("<tr><td>132</td>") && fares.contains("<tr><td>133</td>"), b);
    }

    @Test
    void customerPayListShowsTheSubmittedNotesOfTheCustomersCompany() throws Exception {
        note("fms_pay_note", "OM261100041", "PearlExport", "5", "admin");
        note("fms_pay_note", "OM261100042", "HuananTrading", "1", "admin");
        note("fms_pay_note_customer", "OM261100043", "HuananTrading", "5", "admin");
        login("cust");

        // Logged in as cust, OM261000001 is shown, while OM261100041 (PearlExport), OM261100042
        // (status 1) and OM261100043 (customer table) are all absent.
        String list = tableHtml(get(CTRL + "customerPayList").body(), "payList");
        assertTrue(list.contains("<td>OM261000001</td>"), list);
        assertFalse(list.contains("OM261100041") || list.contains("OM261100042") || list.contains("OM261100043"), list);

        // The CS twin adds OM261100043, the status-5 HuananTrading note in the customer table, and
        // still leaves out the other two.
        list = tableHtml(get(CTRL + "customerPayList_for_CS").body(), "payList_for_CS");
        assertTrue(list.contains("<td>OM261000001</td>") && list.contains("<td>OM261100043</td>"), list);
        assertFalse(list.contains("OM261100041") || list.contains("OM261100042"), list);
    }

    @Test
    void proxyQueryFindsTheProxiesOfAContainer() throws Exception {
        login("admin");
        // req_no is sent empty, which leaves container_no as the filter. TGHU1000002 matches proxy
        // P26110001, and TGHU1000001 matches none.
        String list = tableHtml(get(CTRL + "proxyQuery&page=1&req_no=&container_no=TGHU1000002").body(), "proxyList");
        assertEquals(1, rows(list), list);
        assertTrue(list.contains("<tr><td>P26110001</td>"), list);
        assertEquals(0, rows(tableHtml(get(CTRL + "proxyQuery&page=1&req_no=&container_no=TGHU1000001").body(), "proxyList")));
    }

    @Test
    void eirQueryFiltersTheFareStatusAndTheCsTwinTheCsFareStatus() throws Exception {
        // The two EIRs get opposite flags. So f_status=1 picks E26110001 in eirQuery but E26110002
        // in the CS twin, which means the twin tests cf_status under the same parameter name.
        sql("UPDATE yms_equipment_receipt SET f_status = '1', cf_status = '0' WHERE req_no = 'E26110001'");
        sql("UPDATE yms_equipment_receipt SET f_status = '0', cf_status = '1' WHERE req_no = 'E26110002'");
        login("admin");

        String list = tableHtml(get(CTRL + "eirQuery&page=1&req_no=&bl_no=BLI001&f_status=1").body(), "eirList");
        assertEquals(1, rows(list), list);
        assertTrue(list.contains("<tr><td>E26110001</td>"), list);

        list = tableHtml(get(CTRL + "eirQuery_for_CS&page=1&req_no=&bl_no=BLI001&f_status=1").body(), "eirList_for_CS");
        assertEquals(1, rows(list), list);
        assertTrue(list.contains("<tr><td>E26110002</td>"), list);
    }

    @Test
    void proxyAndEirQueriesTakeACompanyOfFewerThanSevenCharacters() throws Exception {
        login("admin");
        // C01 has three characters. The company filter must still find P26110001, and both EIRs of
        // BLI001 in each EIR query.
        String list = tableHtml(get(CTRL + "proxyQuery&page=1&req_no=&company=C01").body(), "proxyList");
        assertTrue(list.contains("<tr><td>P26110001</td>"), list);
        list = tableHtml(get(CTRL + "eirQuery&page=1&req_no=&bl_no=BLI001&company=C01").body(), "eirList");
        assertEquals(2, rows(list), list);
        list = tableHtml(get(CTRL + "eirQuery_for_CS&page=1&req_no=&bl_no=BLI001&company=C01").body(), "eirList_for_CS");
        assertEquals(2, rows(list), list);
    }

    @Test
    void eirQueryTakesAQuoteInTheCarrier() throws Exception {
        // The doubled quote stores O'Brien Haulage. Querying with just O'Brien must find
        // E26110003, so the filter accepts a leading part of the name.
        sql("UPDATE yms_equipment_receipt SET v_company = 'O''Brien Haulage' WHERE req_no = 'E26110003'");
        login("admin");
        String list = tableHtml(get(CTRL + "eirQuery&page=1&req_no=&v_company=" + enc("O'Brien")).body(), "eirList");
        assertEquals(1, rows(list), list);
        assertTrue(list.contains("<tr><td>E26110003</td>"), list);
    }
}
