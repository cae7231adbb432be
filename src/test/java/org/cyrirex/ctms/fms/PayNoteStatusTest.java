/*
 * Moves pay notes and their fare records through the FareComputeCtrl status jobs and checks the
 * database after each request. Each test seeds a note in fms_pay_note and one in
 * fms_pay_note_customer, often with a fare in the matching record table. It then logs in and runs
 * the plain job and its _for_CS twin. Jobs called without note_no act on the note opened by the
 * openPayNote or openPayNote_for_CS request just before them, so that request must come first. row
 * and status read results back, and each page is checked for the info or error code it reports.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

/** The FareComputeCtrl jobs that move a pay note (and its fares) from one status to another. */
class PayNoteStatusTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /**
     * Every note has payer HuananTrading and the remark December; cancelPayNote appends to that
     * remark.
     */
    static void note(String table, String noteNo, String status) throws Exception {
        sql("INSERT INTO " + table + " (note_no, payer, pay_type, status, remarks, create_user, create_date)"
                + " VALUES (?, 'HuananTrading', 'M', ?, 'December', 'admin', TIMESTAMP '2026-12-01 10:00:00')", noteNo, status);
    }

    /**
     * Every fare is O001 worth 80 RMB, the amount that later shows up in a cancelled note's
     * remark.
     */
    static void fare(String table, int recordNo, String noteNo, String status) throws Exception {
        sql("INSERT INTO " + table + " (record_no, fare_cd, fare_value, money_type, payer, status, note_no)"
                + " VALUES (?, 'O001', 80, 'RMB', 'HuananTrading', ?, ?)", recordNo, status, noteNo);
    }

    /**
     * Returns the first matching row, or null when none matches, so tests can assert that a fare
     * has left a table.
     */
    static Map<String, Object> row(String table, String key, Object value) throws Exception {
        var rows = sql("SELECT * FROM " + table + " WHERE " + key + " = ?", value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Throws a NullPointerException when no row matches; use row where absence is expected.
     */
    static String status(String table, String key, Object value) throws Exception {
        return (String) row(table, key, value).get("status");
    }

    @Test
    void waitConfirmSubmitsTheOpenedNote() throws Exception {
        note("fms_pay_note", "OM261200001", "1");
        note("fms_pay_note_customer", "OM261200002", "1");
        login("admin");

        get(CTRL + "openPayNote&note_no=OM261200001");
        // waitConfirm has no note_no and acts on the note opened just before. It moves that note
        // from 1 to 5 and stamps submit_user and submit_date.
        assertTrue(get(CTRL + "waitConfirm").body().contains("infomsg: inf203"));
        Map<String, Object> n = row("fms_pay_note", "note_no", "OM261200001");
        assertEquals("5", n.get("status"));
        assertEquals("admin", n.get("submit_user"));
        assertNotNull(n.get("submit_date"));

        get(CTRL + "openPayNote_for_CS&note_no=OM261200002");
        assertTrue(get(CTRL + "waitConfirm_for_CS").body().contains("infomsg: inf203"));
        n = row("fms_pay_note_customer", "note_no", "OM261200002");
        assertEquals("5", n.get("status"));
        assertEquals("admin", n.get("submit_user"));
    }

    @Test
    void confirmPayNoteMarksThePaymentAndUnconfirmPayNoteTakesItBack() throws Exception {
        note("fms_pay_note", "OM261200011", "5");
        fare("fms_fare_record", 211, "OM261200011", "2");
        note("fms_pay_note_customer", "OM261200012", "5");
        fare("fms_fare_record_customer", 212, "OM261200012", "2");
        login("admin");

        // confirm_status=2 on a note in status 5 sets the note to 2 and its fare from 2 to 3. The
        // reply echoes the note number as retVal.
        String b = get(CTRL + "confirmPayNote&note_no=OM261200011&confirm_status=2").body();
        assertTrue(b.contains("infomsg: inf207") && b.contains("retVal: OM261200011"), b);
        assertEquals("2", status("fms_pay_note", "note_no", "OM261200011"));
        assertEquals("3", status("fms_fare_record", "record_no", 211));
        // A second confirm with the same status is refused with err109.
        b = get(CTRL + "confirmPayNote&note_no=OM261200011&confirm_status=2").body();
        assertTrue(b.contains("errmsg: err109"), b);

        get(CTRL + "openPayNote&note_no=OM261200011");
        // unconfirmPayNote on the reopened note renders the FarePayNote page and sets the note
        // back to 0 and its fare back to 2.
        b = get(CTRL + "unconfirmPayNote").body();
        assertTrue(b.contains("<h1>FarePayNote</h1>") && b.contains("infomsg: inf202"), b);
        assertEquals("0", status("fms_pay_note", "note_no", "OM261200011"));
        assertEquals("2", status("fms_fare_record", "record_no", 211));

        // The CS twin makes the same moves on the _customer tables.
        assertTrue(get(CTRL + "confirmPayNote_for_CS&note_no=OM261200012&confirm_status=2").body().contains("infomsg: inf207"));
        assertEquals("2", status("fms_pay_note_customer", "note_no", "OM261200012"));
        assertEquals("3", status("fms_fare_record_customer", "record_no", 212));
        get(CTRL + "openPayNote_for_CS&note_no=OM261200012");
        assertTrue(get(CTRL + "unconfirmPayNote_for_CS").body().contains("infomsg: inf202"));
        assertEquals("0", status("fms_pay_note_customer", "note_no", "OM261200012"));
        assertEquals("2", status("fms_fare_record_customer", "record_no", 212));
    }

    @Test
    void confirmPayNoteNeedsThePayConfirmOrBalanceRight() throws Exception {
        note("fms_pay_note", "OM261200061", "5");
        note("fms_pay_note_customer", "OM261200062", "3");
        login("clerk");

        // As clerk both confirms answer err104, and neither note leaves its seeded status of 5 or
        // 3.
        assertTrue(get(CTRL + "confirmPayNote&note_no=OM261200061&confirm_status=2").body().contains("errmsg: err104"));
        assertEquals("5", status("fms_pay_note", "note_no", "OM261200061"));
        assertTrue(get(CTRL + "confirmPayNote_for_CS&note_no=OM261200062&confirm_status=4").body().contains("errmsg: err104"));
        assertEquals("3", status("fms_pay_note_customer", "note_no", "OM261200062"));
    }

    @Test
    void confirmPayNoteBalancesIntoTheBackupAndUnLockPayNoteBringsTheFaresBack() throws Exception {
        note("fms_pay_note", "OM261200021", "3");
        fare("fms_fare_record", 221, "OM261200021", "4");
        note("fms_pay_note_customer", "OM261200022", "3");
        fare("fms_fare_record_customer", 222, "OM261200022", "4");
        login("admin");

        // confirm_status=4 on a note in status 3 sets the note to 4 and balance_user to admin. Its
        // fare moves from fms_fare_record to fms_fare_record_bak with status 5.
        assertTrue(get(CTRL + "confirmPayNote&note_no=OM261200021&confirm_status=4").body().contains("infomsg: inf209"));
        Map<String, Object> n = row("fms_pay_note", "note_no", "OM261200021");
        assertEquals("4", n.get("status"));
        assertEquals("admin", n.get("balance_user"));
        assertNull(row("fms_fare_record", "record_no", 221));
        assertEquals("5", status("fms_fare_record_bak", "record_no", 221));

        get(CTRL + "openPayNote&note_no=OM261200021");
        // unLockPayNote reverses the balance: the note goes to 0, the fare is back in the live
        // table at status 2, and its backup row is gone.
        assertTrue(get(CTRL + "unLockPayNote").body().contains("infomsg: inf200"));
        assertEquals("0", status("fms_pay_note", "note_no", "OM261200021"));
        assertEquals("2", status("fms_fare_record", "record_no", 221));
        assertNull(row("fms_fare_record_bak", "record_no", 221));

        // The CS twin balances and unlocks the same way through fms_fare_record_customer and its
        // _bak table.
        assertTrue(get(CTRL + "confirmPayNote_for_CS&note_no=OM261200022&confirm_status=4").body().contains("infomsg: inf209"));
        assertEquals("4", status("fms_pay_note_customer", "note_no", "OM261200022"));
        assertNull(row("fms_fare_record_customer", "record_no", 222));
        assertEquals("5", status("fms_fare_record_customer_bak", "record_no", 222));
        get(CTRL + "openPayNote_for_CS&note_no=OM261200022");
        assertTrue(get(CTRL + "unLockPayNote_for_CS").body().contains("infomsg: inf200"));
        assertEquals("0", status("fms_pay_note_customer", "note_no", "OM261200022"));
        assertEquals("2", status("fms_fare_record_customer", "record_no", 222));
        assertNull(row("fms_fare_record_customer_bak", "record_no", 222));
    }

    @Test
    void cancelPayNoteFreesItsFaresAndACancelledNoteCannotBeConfirmed() throws Exception {
        note("fms_pay_note", "OM261200031", "1");
        fare("fms_fare_record", 231, "OM261200031", "3");
        note("fms_pay_note_customer", "OM261200032", "1");
        fare("fms_fare_record_customer", 232, "OM261200032", "3");
        login("admin");

        get(CTRL + "openPayNote&note_no=OM261200031");
        // cancelPayNote sets the opened note to C and appends a fare summary to its remarks. It
        // frees the fare back to status 0 with no note_no, and the reply echoes the note number.
        String b = get(CTRL + "cancelPayNote").body();
        assertTrue(b.contains("infomsg: inf201") && b.contains("retVal: OM261200031"), b);
        Map<String, Object> n = row("fms_pay_note", "note_no", "OM261200031");
        assertEquals("C", n.get("status"));
        // The old remark December stays first, followed by a label and each fare name with its
        // amount, here 80.
        assertTrue(((String) n.get("remarks")).startsWith("December 费用代码:金额 - 单证费:80"), (String) n.get("remarks"));
        Map<String, Object> f = row("fms_fare_record", "record_no", 231);
        assertEquals("0", f.get("status"));
        assertNull(f.get("note_no"));
        // A note in status C is refused by confirmPayNote with err219 and stays C.
        assertTrue(get(CTRL + "confirmPayNote&note_no=OM261200031&confirm_status=2").body().contains("errmsg: err219"));
        assertEquals("C", status("fms_pay_note", "note_no", "OM261200031"));

        get(CTRL + "openPayNote_for_CS&note_no=OM261200032");
        assertTrue(get(CTRL + "cancelPayNote_for_CS").body().contains("infomsg: inf201"));
        assertEquals("C", status("fms_pay_note_customer", "note_no", "OM261200032"));
        f = row("fms_fare_record_customer", "record_no", 232);
        assertEquals("0", f.get("status"));
        assertNull(f.get("note_no"));
    }

    @Test
    void customerFeedbackStampsTheNoteAndListsTheCustomersNotes() throws Exception {
        note("fms_pay_note", "OM261200041", "5");
        note("fms_pay_note_customer", "OM261200042", "5");
        login("cust");

        // As cust, customerFeedback stores feed_remarks, feedback_user and feedback_date, then
        // renders the customer note list, which includes this note.
        String b = get(CTRL + "customerFeedback&note_no=OM261200041&status=5&feed_remarks=paid").body();
        assertTrue(b.contains("<h1>CustomerPayNoteList</h1>") && b.contains("infomsg: inf203"), b);
        assertTrue(b.contains("<td>OM261200041</td>"), b);
        Map<String, Object> n = row("fms_pay_note", "note_no", "OM261200041");
        assertEquals("paid", n.get("feed_remarks"));
        assertEquals("cust", n.get("feedback_user"));
        assertNotNull(n.get("feedback_date"));

        // The remark contains a space, so it is sent encoded and must be stored as paid too.
        b = get(CTRL + "customerFeedback_for_CS&note_no=OM261200042&status=5&feed_remarks=" + enc("paid too")).body();
        assertTrue(b.contains("<h1>CustomerPayNoteList_for_CS</h1>") && b.contains("infomsg: inf203"), b);
        n = row("fms_pay_note_customer", "note_no", "OM261200042");
        assertEquals("paid too", n.get("feed_remarks"));
        assertEquals("cust", n.get("feedback_user"));
        assertNotNull(n.get("feedback_date"));
    }

    @Test
    void billPrintShowsTheOpenedNote() throws Exception {
        note("fms_pay_note_customer", "OM261200051", "1");
        fare("fms_fare_record_customer", 251, "OM261200051", "3");
        login("admin");

        get(CTRL + "openPayNote&note_no=OM261000001");
        // billPrint has no note_no and prints the note opened last in the session: OM261000001
        // with its lashing fare of 200.
        String b = get(CTRL + "billPrint").body();
        assertTrue(b.contains("<h1>FareBillPrint</h1>") && b.contains("<td>OM261000001</td>"), b);
        assertTrue(b.contains("<td>lashing 2 x 100</td><td>O002</td><td>200</td>"), b);

        get(CTRL + "openPayNote_for_CS&note_no=OM261200051");
        // Record 251 shows with its CS fare name, so the CS bill reads the fares from
        // fms_fare_record_customer.
        b = get(CTRL + "billPrint_for_CS").body();
        assertTrue(b.contains("<h1>FareBillPrint_for_CS</h1>") && b.contains("<td>OM261200051</td>"), b);
        assertTrue(b.contains("<tr><td>251</td>") && b.contains("<td>单证费(客服)</td>"), b);
    }
}
