/*
 * Checks the pay-note report and the fare list of the fare controller against one November note of
 * PearlExport, added once for the class, next to an October note that the tests expect from the
 * sample data. Report rows carry one sum in RMB and one in other currencies, while the fare list
 * has one row per fare. Both actions take filters and an optional sort from the request.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FareComputeCtrl custNoteReport and custFareList: FareReportAct's lists of pay notes and of their fares. */
class FareReportTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /** A November pay note of PearlExport with fares in two currencies, beside the sample's October note. */
    @BeforeAll
    static void note() throws Exception {
        sql("INSERT INTO fms_pay_note (note_no, payer, pay_type, status, remarks, ship_name, ship_date, create_user, create_date)"
                + " VALUES ('OM261100901', 'PearlExport', 'M', '5', 'November', 'EverStar', DATE '2026-11-02', 'admin',"
                + " TIMESTAMP '2026-11-28 10:00:00')");
        // Three fares at status 2 on the note: O001 and O002 in RMB, and O001 again in USD.
        String fare = "INSERT INTO fms_fare_record (record_no, fare_cd, fare_value, money_type, payer, status, note_no)"
                + " VALUES (?, ?, ?, ?, 'PearlExport', '2', 'OM261100901')";
        sql(fare, 9001, "O001", 120, "RMB");
        sql(fare, 9002, "O002", 80, "RMB");
        sql(fare, 9003, "O001", 15, "USD");
    }

    @Test
    void custNoteReportSumsEachNoteInRmbAndInOtherCurrencies() throws Exception {
        login("admin");
        String b = get(CTRL + "custNoteReport&payer=PearlExport").body();
        assertTrue(b.contains("<h1>FareReport</h1>"), b);
        // The RMB sum is 120 + 80 = 200, and the USD fare gives 15 in the other-currency column.
        assertEquals(List.of("2026-11-02 00:00:00.0|EverStar|OM261100901||November|200|15"), rows(b, "payList"));
        // by creation date: only the sample's October note
        b = get(CTRL + "custNoteReport&start_date=2026-10-01&end_date=2026-10-31").body();
        // Filtering by creation date instead of payer finds only the October note, with 0 in other
        // currencies.
        assertEquals(List.of("||OM261000001||October lashing|200|0"), rows(b, "payList"));
    }

    @Test
    void custFareListListsTheFaresOfTheNotes() throws Exception {
        login("admin");
        // Only the start of the November note number is given and it still matches; with fare_cd
        // O001 the list holds fares 9001 and 9003.
        String b = get(CTRL + "custFareList&note_no=OM2611&fare_cd=O001").body();
        List<String> list = rows(b, "payList");
        assertEquals(2, list.size(), b);
        assertTrue(list.stream().anyMatch(r -> r.startsWith("2026-11-02 00:00:00.0|EverStar|9001|") && r.contains("|O001|120|")), b);
        assertTrue(list.stream().anyMatch(r -> r.startsWith("2026-11-02 00:00:00.0|EverStar|9003|") && r.contains("|O001|15|")
                && r.contains("|USD|PearlExport|")), b);
        // The status filter goes by the note's status 5, since these fares themselves are at
        // status 2.
        assertEquals(4, rows(get(CTRL + "custFareList&status=5").body(), "payList").size());
        assertEquals(1, rows(get(CTRL + "custFareList&status=5&pay_type=M&fare_cd=O002&payer=Huanan").body(), "payList").size());
    }

    @Test
    void aSortThatIsNoColumnListLeavesTheListsInTheirOrder() throws Exception {
        login("admin");
        // ship name is not a column list, so the sort is dropped and the rows keep their default
        // order, October note first.
        String b = get(CTRL + "custNoteReport&status=5&orderBy=" + enc("ship name")).body();
        assertEquals(List.of("||OM261000001||October lashing|200|0", "2026-11-02 00:00:00.0|EverStar|OM261100901||November|200|15"),
                rows(b, "payList"), b);
        b = get(CTRL + "custFareList&status=5&orderBy=" + enc("ship name")).body();
        assertEquals(4, rows(b, "payList").size(), b);
        // a column list still sorts
        b = get(CTRL + "custNoteReport&status=5&orderBy=" + enc("p.note_no desc")).body();
        // A descending sort on note number puts the November note first.
        assertTrue(rows(b, "payList").get(0).contains("|OM261100901|"), b);
    }
}
