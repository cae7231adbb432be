/*
 * Checks the fare rules behind fare computation: the prices FareStandard loads for the STANDARD
 * contract, how a withdrawn discount contract applies by its last change, free storage days,
 * customer-service fares charged per container, and sums kept apart per currency. Most tests
 * change fixture rows, recompute through a BlFareCtrl or FareComputeCtrl action and read
 * fms_fare_record back through records. Tests that alter sample rows restore them in a finally
 * block so that later tests see the sample data unchanged.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** Fare rules: the STANDARD list of FareStandard, discount contracts, free storage days, sums per currency. */
class FareRulesTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /** The records of a query, each as the given columns joined by ':', sorted. */
    private static List<String> records(String query, String... columns) throws Exception {
        // Builds each row as the named columns joined by colons; String.valueOf turns a null
        // column into the text null.
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : sql(query)) {
            List<String> v = new ArrayList<>();
            for (String c : columns)
                v.add(String.valueOf(r.get(c)));
            out.add(String.join(":", v));
        }
        // Sorting in natural order makes the result independent of the order in which the query
        // returns rows.
        out.sort(null);
        return out;
    }

    @Test
    void fareStandardMainPrintsTheStandardScFareOfAFull20FootGp() throws Exception {
        // Keeps the current URL and output stream so the finally block can put both back even if
        // main throws.
        String url = System.getProperty("ctms.db.url");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Points the configuration at a fresh in-memory H2 database in Oracle mode, built from the
        // schema and sample scripts on first connection; the escaped semicolon separates the two
        // RUNSCRIPT commands inside H2's INIT setting.
        System.setProperty("ctms.db.url", "jdbc:h2:mem:fsmain;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;INIT=RUNSCRIPT FROM"
                + " 'src/main/resources/ctms/schema.sql' CHARSET 'UTF-8'\\;RUNSCRIPT FROM 'stubs/sample-data.sql' CHARSET 'UTF-8'");
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            FareStandard.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setProperty("ctms.db.url", url);
        }
        // The one printed value is the full 20-foot GP fare, 150.0, which the next test also looks
        // up.
        assertEquals("150.0", printed.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    void fareStandardTakesTheItemOfTheContainersConditionOfTheSameSize() {
        FareStandard std = new FareStandard();
        // init(null) loads the standard fares, and the lookups below need it first.
        std.init(null);
        assertEquals(150.0, std.getContainerFare("SC", "F", "20", "GP").getFareValue());
        assertEquals(220.0, std.getContainerFare("SC", "F", "40", "GP").getFareValue());
        // E;20;; is an empty 20' of any type; nothing of another size or type stands in
        assertEquals(80.0, std.getContainerFare("SC", "E", "20", "RF").getFareValue());
        assertNull(std.getContainerFare("SC", "E", "40", "GP"));
        assertNull(std.getContainerFare("SC", "F", "20", "RF"));
        assertNull(std.getContainerFare("SC", "F", "45", "GP"));
    }

    @Test
    void fareStandardKeepsLoadingAfterARowWithoutConditionInAConditionedCode() throws Exception {
        // a ship fare for ship A and one row left without a condition
        sql("INSERT INTO fms_fare_a_dt (seq, contract_no, fare_cd, fare_value, condition, money_type, unit_value)"
                + " VALUES ('SS1', 'STANDARD', 'S04', '40', 'A;', 'RMB', 1), ('SS2', 'STANDARD', 'S04', '30', NULL, 'RMB', 1)");
        try {
            FareStandard std = new FareStandard();
            std.init(null);
            // The conditioned row gives 40.0 for ship A, and container fares loaded after the row
            // without a condition are still there.
            assertEquals(40.0, std.getShipFare("S04", "A").getFareValue());
            assertEquals(150.0, std.getContainerFare("SC", "F", "20", "GP").getFareValue());
        } finally {
            // Removing both S04 rows keeps them out of other tests.
            sql("DELETE FROM fms_fare_a_dt WHERE fare_cd='S04'");
        }
    }

    /** Recomputes the G fares of BLI001 for HuananTrading; its G001 fares as container:value:discount. */
    private List<String> g001() throws Exception {
        get("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=HuananTrading");
        // Only the bill's G001 rows are read, as container, value and discount; a null discount
        // shows as null.
        return records("SELECT * FROM fms_fare_record WHERE fare_cd='G001' AND bl_no='BLI001;'", "container_no", "fare_value", "discount");
    }

    @Test
    void aWithdrawnDiscountContractCountsForFaresUpToItsLastChangeOnly() throws Exception {
        login("admin");
        // The contract's discount column holds 90.0, and 180.00 and 270.00 are 90 percent of the
        // standard 200.00 and 300.00 that appear once the contract no longer counts.
        List<String> discounted = List.of("TGHU1000001:180.00:90.0", "TGHU1000002:270.00:90.0");
        try {
            assertEquals(discounted, g001());
            // withdrawn on 2026-10-31, before the bill's date 2026-11-02: the standard prices
            sql("UPDATE fms_fare_a_payer SET status='0', last_modi_time=DATE '2026-10-31' WHERE contract_no='HNT2026'");
            assertEquals(List.of("TGHU1000001:200.00:null", "TGHU1000002:300.00:null"), g001());
            // With its last change on the bill's own date the contract counts again, and the
            // discounted prices return.
            sql("UPDATE fms_fare_a_payer SET last_modi_time=DATE '2026-11-02' WHERE contract_no='HNT2026'");
            assertEquals(discounted, g001());
        } finally {
            // Restores the active contract with no change time for the other tests.
            sql("UPDATE fms_fare_a_payer SET status='1', last_modi_time=NULL WHERE contract_no='HNT2026'");
        }
    }

    @Test
    void storageIsFreeWithinTheFreeDaysAndChargedFromTheNextDay() throws Exception {
        login("admin");
        String storage = "SELECT * FROM fms_fare_record WHERE fare_cd LIKE 'D%' AND voucher_no='E26110001'";
        // Moving the discharge date sets how many storage days are counted up to the day the
        // container goes out.
        String discharged = "UPDATE yms_container_history SET discharge_date=? WHERE container_no='TGHU1000001'";
        try {
            // out on 2026-11-25; D001 gives 5 free days, then 6 a day for a 20'
            for (String[] c : new String[][] {{"2026-11-23", "2", "0", "0.00"}, {"2026-11-20", "5", "0", "0.00"},
                    {"2026-11-19", "6", "1", "6.00"}}) {
                // Worked cases: 2 days charges no days; 5 days is still within the 5 free days; 6
                // days leaves 1 charged day at 6, giving 6.00. The condition text records the
                // days, the period and the charged days.
                sql(discharged, Date.valueOf(c[0]));
                get("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001");
                assertEquals(List.of("D001:F;20;GP;堆存天数:" + c[1] + "(" + c[0] + "~2026-11-25)计费天数:" + c[2]
                        + ":" + c[3]), records(storage, "fare_cd", "condition", "fare_value"));
            }
        } finally {
            // Puts back the discharge date that the other storage expectations are built on.
            sql(discharged, Date.valueOf("2026-11-12"));
        }
    }

    @Test
    void storageOfAnEirKeepsTheTransferSegmentAndTakesAMissingDischargeDate() throws Exception {
        login("admin");
        String storage = "SELECT * FROM fms_fare_record WHERE fare_cd LIKE 'D%' AND voucher_no='E26110001'";
        // handed over to FoshanTransport on the day it goes out: the storage up to then is FoshanTransport's
        sql("INSERT INTO yms_subtenancy_req (req_no, subtenancy_date, from_company, status, confirm_date)"
                + " VALUES ('SB2611001', DATE '2026-11-25', 'C010003', 'F', DATE '2026-11-25')");
        sql("INSERT INTO yms_subtenancy_container_dt (req_no, container_no) VALUES ('SB2611001', 'TGHU1000001')");
        try {
            get("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001");
            // Worked: 13 days in the yard less 5 free days leaves 8 charged days at 6, which is
            // 48.00; the segment up to the handover is billed to FoshanTransport under an E
            // condition.
            assertEquals(List.of("D001:FoshanTransport:E;20;GP;堆存天数:13(2026-11-12~2026-11-25)计费天数:8:48.00"),
                    records(storage, "fare_cd", "payer", "condition", "fare_value"));
        } finally {
            // The container rows are deleted before their request row.
            sql("DELETE FROM yms_subtenancy_container_dt WHERE req_no='SB2611001'");
            sql("DELETE FROM yms_subtenancy_req WHERE req_no='SB2611001'");
        }
        // no devanning date: the fare is recorded for its days to be entered
        sql("UPDATE yms_container_history SET discharge_date=NULL WHERE container_no='TGHU1000001'");
        try {
            get("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001");
            // Without a discharge date the day count stays unresolved in the text, charged days
            // are 0 and the value is null, and the payer is the bill's own.
            assertEquals(List.of("D001:HuananTrading:F;20;GP;堆存天数:$V{E}(~2026-11-25)计费天数:0:null"),
                    records(storage, "fare_cd", "payer", "condition", "fare_value"));
        } finally {
            sql("UPDATE yms_container_history SET discharge_date=DATE '2026-11-12' WHERE container_no='TGHU1000001'");
        }
    }

    @Test
    void customerServiceG002ByContainerLooksAtTheCustomerServiceFares() throws Exception {
        login("admin");
        // G002 charged per container; TGHU1000001 is shared with BLI003, whose business fares are computed
        sql("UPDATE fms_fare_a_dt SET fare_unit='C' WHERE seq='ST04'");
        sql("INSERT INTO fms_fare_record (record_no, bl_no, manifest_no, container_no, fare_cd, fare_value, money_type, payer)"
                + " VALUES (401, 'BLI003;', 'MI26110001', 'TGHU1000001', 'G001', 200, 'RMB', 'HuananTrading')");
        try {
            get("/BlFareCtrl?action_flag=getBlFares_for_CS&bl_no=BLI001");
            // Both containers get a customer-service G002 under BLI001, even though TGHU1000001
            // also carries the business G001 of BLI003 inserted above.
            assertEquals(List.of("TGHU1000001:BLI001;", "TGHU1000002:BLI001;"),
                    records("SELECT * FROM fms_fare_record_customer WHERE fare_cd='G002'", "container_no", "bl_no"));
        } finally {
            sql("DELETE FROM fms_fare_record WHERE record_no=401");
            sql("UPDATE fms_fare_a_dt SET fare_unit='B' WHERE seq='ST04'");
        }
    }

    @Test
    void statisticsKeepEachCurrencyApart() throws Exception {
        sql("INSERT INTO fms_pay_note (note_no, payer, pay_type, status, remarks, create_user, create_date)"
                + " VALUES ('OM261100301', 'PearlExport', 'M', '1', 'Nov', 'admin', TIMESTAMP '2026-11-28 10:00:00')");
        String fare = "INSERT INTO fms_fare_record (record_no, manifest_no, fare_cd, fare_value, money_type, payer, user_id,"
                + " status, note_no) VALUES (?, 'MI26110001', ?, ?, ?, 'PearlExport', 'admin', '3', 'OM261100301')";
        // Worked sums: O001 is 30 + 20 = 50 in RMB and 10 in USD kept apart, and the O002 fare
        // below has no value.
        sql(fare, 301, "O001", 30, "RMB");
        sql(fare, 302, "O001", 20, "RMB");
        sql(fare, 303, "O001", 10, "USD");
        sql(fare, 304, "O002", null, "RMB");
        login("admin");

        // the statFares job: one sum per code and currency; a fare still without a value apart, at 0
        String b = get(CTRL + "statFares&manifest_no=MI26110001&payer=PearlExport").body();
        List<String> sums = new ArrayList<>();
        // The table is cut into rows at each opening row-and-cell tag; pieces without a row end,
        // such as the header before the first row, are skipped.
        for (String tr : b.substring(b.indexOf("<table id=\"fareList\"")).split("<tr><td>"))
            if (tr.contains("</td></tr>")) {
                String[] td = tr.split("</td><td>"); // fare_cd ... money_type, user_id, payer, fare_value
                // The last cell still carries trailing markup, so it is cut at the first '<'.
                sums.add(td[0] + ":" + td[4] + ":" + td[6] + ":" + td[7].substring(0, td[7].indexOf('<')));
            }
        assertEquals(List.of("O001:RMB:PearlExport:50", "O001:USD:PearlExport:10", "O002:待录入:PearlExport:0"), sums, b);

        // FareComputer.statFares, when the note is cancelled, writes one line per code and currency into its remarks
        get(CTRL + "openPayNote&note_no=OM261100301");
        // openPayNote above loads the note that this parameterless cancel then acts on.
        assertTrue(get(CTRL + "cancelPayNote").body().contains("infomsg: inf201"));
        // The remarks keep their earlier Nov and add one code and amount per currency, 50 and 10;
        // the O002 fare without a value does not appear.
        assertEquals(List.of("Nov 费用代码:金额 - 单证费:50/ 单证费:10/ "),
                records("SELECT remarks FROM fms_pay_note WHERE note_no='OM261100301'", "remarks"));
    }
}
