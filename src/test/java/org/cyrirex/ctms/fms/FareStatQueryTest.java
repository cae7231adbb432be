/*
 * Exercises the fare statistics and per-code listing actions, in their business and
 * customer-service variants, over fares inserted once for the class. Most of these fares are on
 * import manifest MI26110001, and one is on another manifest and must stay out. Tests that add
 * fares use payers of their own, ShenzhenBox, LateTrading and OtherTrading, so the shared sums do
 * not depend on the order the tests run in.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FareComputeCtrl statFares and lookOneFareDt (with their _for_CS twins) over fares of the import manifest, by
 * end date and of fares without a manifest, and confirmCustFares_for_CS of fares without a manifest.
 */
class FareStatQueryTest extends WebTestBase {
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /**
     * Inserts an unsettled fare at status 0 in RMB, recorded by admin; a null bill, manifest or
     * container leaves that column empty.
     */
    private static void fare(String table, int no, String bl, String mf, String ct, String cd, int value, String payer)
            throws Exception {
        sql("INSERT INTO " + table + " (record_no,bl_no,manifest_no,container_no,fare_cd,fare_value,fare_date,money_type,payer,"
                + "user_id,record_time,status) VALUES (?,?,?,?,?,?,DATE '2026-11-25','RMB',?,'admin',SYSDATE,'0')",
                no, bl, mf, ct, cd, value, payer);
    }

    @BeforeAll
    static void fares() throws Exception {
        fare("fms_fare_record", 3001, "BLI001;", "MI26110001", "TGHU1000001", "G001", 180, "HuananTrading");
        fare("fms_fare_record", 3002, "BLI001;", "MI26110001", "TGHU1000002", "G001", 270, "HuananTrading");
        fare("fms_fare_record", 3003, "BLI001;", "MI26110001", null, "O001", 30, "HuananTrading");
        fare("fms_fare_record", 3004, "BLI002;", "MI26110001", null, "Z002", 96, "PearlExport");
        // This fare is on manifest ME26110001, so the MI26110001 queries must not count it.
        fare("fms_fare_record", 3005, "BLE001;", "ME26110001", "TGHU2000001", "G001", 200, "PearlExport");
        fare("fms_fare_record_customer", 3001, "BLI001;", "MI26110001", "TGHU1000001", "Q001", 350, "HuananTrading");
    }

    @Test
    void statFaresSumsTheFaresOfTheManifestByPayerAndCode() throws Exception {
        login("admin");
        String body = get(CTRL + "statFares&manifest_no=MI26110001").body();
        // G001 of HuananTrading sums to 180 + 270 = 450; each row carries code, fare name, user,
        // payer and sum, and the fare on the other manifest is left out.
        assertEquals(List.of("G001|柜成本费|0||RMB|admin|HuananTrading|450", "O001|单证费|0||RMB|admin|HuananTrading|30",
                "Z002|散货港杂费|0||RMB|admin|PearlExport|96"), rows(body, "fareList"), body);

        body = get(CTRL + "statFares_for_CS&manifest_no=MI26110001&flag_bl_no=Y&flag_payer=Y").body();
        // business and customer-service fares together, with their total
        List<String> list = rows(body, "fareList_for_CS");
        assertEquals(4, list.size(), body);
        assertTrue(list.get(0).startsWith("EverStar|MI26110001|2|2026-11-25 00:00:00.0|S001|G001|BLI001;|柜成本费(业务)|0|"), body);
        assertTrue(list.stream().anyMatch(r -> r.contains("|Q001|BLI001;|车辆运输费(客服)|") && r.endsWith("|350")), body);
        // Worked total: 180 + 270 + 30 + 96 from the business fares plus 350 from the Q001
        // customer-service fare gives 926.00.
        assertTrue(body.contains("fare_sum: 926.00"), body);
    }

    @Test
    void lookOneFareDtListsTheFaresOfOneCode() throws Exception {
        login("admin");
        String body = get(CTRL + "lookOneFareDt&manifest_no=MI26110001&fare_cd=G001").body();
        List<String> list = rows(body, "fareList");
        assertEquals(2, list.size(), body);
        // Rows follow record number, and each ends with the fare name and the ship.
        assertTrue(list.get(0).startsWith("3001|BLI001;|MI26110001|TGHU1000001|") && list.get(0).endsWith("|柜成本费|EverStar"), body);
        assertTrue(list.get(1).startsWith("3002|BLI001;|MI26110001|TGHU1000002|"), body);

        body = get(CTRL + "lookOneFareDt_for_CS&manifest_no=MI26110001&payer=HuananTrading").body();
        // the fares of both tables, each naming its table
        list = rows(body, "fareList");
        List<String> records = new ArrayList<>();
        for (String r : list)
            records.add(r.split("\\|")[11] + "/" + r.split("\\|")[12]);
        records.sort(null);
        // Payer HuananTrading keeps PearlExport's 3004 out, and the customer-service 3001 is
        // listed beside the business one.
        assertEquals(List.of("3001/fms_fare_record", "3001/fms_fare_record_customer", "3002/fms_fare_record",
                "3003/fms_fare_record"), records, body);
    }

    @Test
    void confirmCustFaresForCsTakesTheFaresWithoutAManifest() throws Exception {
        fare("fms_fare_record_customer", 3011, null, null, null, "O001", 30, "ShenzhenBox");
        login("admin");
        // outbound (io_type O): the fares without a manifest, of the codes checked on the page
        String body = get(CTRL + "confirmCustFares_for_CS&payer=ShenzhenBox&io_type=O&berth_in=B26110001&pay_type=M"
                + "&farechk=O001/30").body();
        // The fare has neither bill nor manifest and is still picked by its checked code and
        // value, O001/30.
        List<String> fares = rows(body, "confirmFares_for_CS");
        assertEquals(1, fares.size(), body);
        assertTrue(fares.get(0).startsWith("3011|"), body);
    }

    @Test
    void statFaresCountsTheFaresOfTheEndDayWhateverTheirTime() throws Exception {
        // Record 3021 goes into both tables, timed at 10:00 on the end day.
        for (String t : new String[] {"fms_fare_record", "fms_fare_record_customer"})
            sql("INSERT INTO " + t + " (record_no,bl_no,fare_cd,fare_value,fare_date,money_type,payer,user_id,record_time,status)"
                    + " VALUES (3021,'BLI002;','O001',40,TIMESTAMP '2026-11-26 10:00:00','RMB','LateTrading','admin',SYSDATE,'0')");
        login("admin");
        // The end date covers the whole day, so the fare timed after midnight still counts: 40
        // from the business table.
        String body = get(CTRL + "statFares&payer=LateTrading&end_date=2026-11-26").body();
        assertEquals(List.of("O001|单证费|0||RMB|admin|LateTrading|40"), rows(body, "fareList"), body);
        body = get(CTRL + "statFares_for_CS&payer=LateTrading&end_date=2026-11-26").body();
        // The customer-service variant adds both tables: 40 + 40 = 80.
        assertTrue(body.contains("fare_sum: 80"), body);
    }

    @Test
    void lookOneFareDtOfIoTypeOListsTheFaresWithoutManifest() throws Exception {
        for (String t : new String[] {"fms_fare_record", "fms_fare_record_customer"})
            fare(t, 3031, "BLI002;", null, null, "O001", 40, "OtherTrading");
        login("admin");
        // The business variant finds the one fare without a manifest.
        assertEquals(1, rows(get(CTRL + "lookOneFareDt&payer=OtherTrading&io_type=O").body(), "fareList").size());
        // The customer-service variant finds record 3031 in each table, so it lists 2.
        assertEquals(2, rows(get(CTRL + "lookOneFareDt_for_CS&payer=OtherTrading&io_type=O").body(), "fareList").size());
    }
}
