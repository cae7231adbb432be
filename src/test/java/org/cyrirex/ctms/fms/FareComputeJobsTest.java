/*
 * Tests FareComputeCtrl over HTTP: the platform pages, open, openOther, whole-manifest computation
 * and export storage. It also checks the rights check and the missing voucher number. Each test
 * signs in, requests one action flag, and compares rows read with sql against expected lists. In
 * fares, the rows are sorted in SQL; page checks the title and the absence of errmsg and expmsg.
 * Unlike the BlFareCtrl tests, this class does not reset fares. It inserts what it needs, and
 * expects the sample manifests to be still uncomputed.
 */
package org.cyrirex.ctms.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** FareComputeCtrl: the platform pages, open, openOther, the manifest computations, rights and inputs. */
class FareComputeJobsTest extends WebTestBase {
    /**
     * Every request goes to FareComputeCtrl with a flag appended.
     */
    private static final String CTRL = "/FareComputeCtrl?action_flag=";

    /** The fare rows of a table matching where, each as "fare_cd:container_no:voucher_no:fare_value:payer". */
    private static List<String> fares(String table, String where, String value) throws Exception {
        // The value is bound to the where clause's single parameter. Rows come sorted by the ORDER
        // BY, not by pick.
        List<String> out = new ArrayList<>();
        for (Map<String, Object> r : sql("SELECT * FROM " + table + " WHERE " + where
                + " ORDER BY fare_cd, container_no, voucher_no, payer", value))
            out.add(r.get("fare_cd") + ":" + r.get("container_no") + ":" + r.get("voucher_no") + ":"
                    + ((BigDecimal) r.get("fare_value")).stripTrailingZeros().toPlainString() + ":" + r.get("payer"));
        return out;
    }

    private static Object column(String sql, String value) throws Exception {
        // The value comes from the first column of the first row, so callers select a single
        // column. With no row at all, get(0) throws.
        return sql(sql, value).get(0).values().iterator().next();
    }

    /** The body of the page shown, checked to be that page without a message of failure. */
    private String page(String query, String title) throws Exception {
        String body = get(CTRL + query).body();
        // A page is taken as successful only if it has the expected title and carries neither
        // errmsg nor expmsg.
        assertTrue(body.contains("<h1>" + title + "</h1>") && !body.contains("errmsg") && !body.contains("expmsg"), body);
        return body;
    }

    @Test
    void platformPagesOpenWithTheDefaultCriteria() throws Exception {
        login("admin");
        // The default selection criteria show as one row of five Y cells.
        String flags = "<tr><td>Y</td><td>Y</td><td>Y</td><td>Y</td><td>Y</td></tr>";
        String body = get("/FareComputeCtrl").body();
        assertTrue(body.contains("<h1>CustomerFarePlat</h1>") && body.contains("<table id=\"selCriteria\"")
                && body.contains(flags), body);
        body = page("cs", "CustomerFarePlat_for_CS");
        assertTrue(body.contains("<table id=\"selCriteria_for_CS\"") && body.contains(flags), body);
    }

    @Test
    void openComputesTheManifestTheFirstTimeOnly() throws Exception {
        login("admin");
        // The fare_status parameter is passed through to the page as fareStatus.
        String body = page("open&manifest_no=ME26110001&fare_status=1", "FareComputerMain");
        assertTrue(body.contains("manifestNo: ME26110001") && body.contains("fareStatus: 1"), body);
        // the export bill BLE001's fares and those of its EIR
        assertEquals(List.of("D001:TGHU2000001:null:30:PearlExport", "G001:TGHU2000001:null:200:PearlExport",
                "G002:null:null:50:PearlExport", "G008:TGHU2000001:null:80:PearlExport", "O001:null:null:30:PearlExport",
                "Q003:TGHU2000001:E26110003:20:FoshanTransport", "Q005:TGHU2000001:E26110003:10:FoshanTransport",
                "Z001:TGHU2000001:null:100:PearlExport"), fares("fms_fare_record", "manifest_no=?", "ME26110001"));
        // Opening the manifest marks its f_status as computed.
        assertEquals("1", column("SELECT f_status FROM bms_manifest_hd WHERE manifest_no=?", "ME26110001"));
        // opened again, the same records stand: nothing is recomputed
        String records = "SELECT LISTAGG(record_no, ',') WITHIN GROUP (ORDER BY record_no) FROM fms_fare_record WHERE manifest_no=?";
        Object first = column(records, "ME26110001");
        page("open&manifest_no=ME26110001", "FareComputerMain");
        assertEquals(first, column(records, "ME26110001"));
    }

    @Test
    void openOtherComputesTheFaresOfAnEir() throws Exception {
        login("admin");
        // payer is empty, so the fares go to the bill's company, PearlExport.
        String body = page("openOther&voucher_no=E26110003&do_compute=Y&payer=", "FareComputerOt");
        // vehicle management and EIR fares of the 20' export container, paid by the bill's company
        List<String> expected = List.of("Q003:TGHU2000001:E26110003:20:PearlExport", "Q005:TGHU2000001:E26110003:10:PearlExport");
        assertEquals(expected, fares("fms_fare_record", "voucher_no=?", "E26110003"));
        // Splitting on the cell gives one piece more than its occurrences, so 2 means two rows
        // show this voucher.
        assertEquals(2, body.split("<td>E26110003</td>").length - 1, body);
        assertEquals("1", column("SELECT f_status FROM yms_equipment_receipt WHERE req_no=?", "E26110003"));

        body = page("openOther_for_CS&voucher_no=E26110003&do_compute=Y&payer=", "FareComputerOt_for_CS");
        // the hired driver of area FS: transport fare in the customer-service records
        expected = List.of("Q001:TGHU2000001:E26110003:350:PearlExport", "Q005:TGHU2000001:E26110003:10:PearlExport");
        assertEquals(expected, fares("fms_fare_record_customer", "voucher_no=?", "E26110003"));
        // The EIR's cf_status is set, separately from the f_status checked above.
        assertEquals("1", column("SELECT cf_status FROM yms_equipment_receipt WHERE req_no=?", "E26110003"));
        // the page lists the customer-service and the business fares of the voucher together
        assertEquals(4, body.split("<td>E26110003</td>").length - 1, body);
    }

    @Test
    void computeManifestWritesTheFaresOfItsBills() throws Exception {
        login("admin");
        // The business run shows SysInfoDialog with #inf157. The customer-service run below prints
        // it as "infomsg: inf157".
        assertTrue(page("computeManifest&manifest_no=MI26110001", "SysInfoDialog").contains("#inf157"));
        // The manifest has two bills: BLI001 carries the container, EIR and bill fares for
        // HuananTrading, and BLI002 adds the bill-level G002, O001 and Z002 for PearlExport.
        assertEquals(List.of(
                "D001:TGHU1000001:E26110001:48:HuananTrading",
                "G001:TGHU1000001:null:180:HuananTrading", "G001:TGHU1000002:null:270:HuananTrading",
                "G002:null:null:50:HuananTrading", "G002:null:null:50:PearlExport",
                "O001:null:null:30:HuananTrading", "O001:null:null:30:PearlExport",
                "Q003:TGHU1000001:E26110001:20:FoshanTransport", "Q003:TGHU1000002:E26110002:24:HuananTrading",
                "Q005:TGHU1000001:E26110001:10:FoshanTransport", "Q005:TGHU1000002:E26110002:10:HuananTrading",
                "Z001:TGHU1000001:null:100:HuananTrading", "Z001:TGHU1000002:null:150:HuananTrading",
                "Z002:null:null:96:PearlExport"), fares("fms_fare_record", "manifest_no=?", "MI26110001"));
        assertEquals("1", column("SELECT f_status FROM bms_manifest_hd WHERE manifest_no=?", "MI26110001"));

        assertTrue(page("computeManifest_for_CS&manifest_no=MI26110001", "SysInfoDialog").contains("infomsg: inf157"));
        assertEquals(List.of(
                "G001:TGHU1000001:null:180:HuananTrading", "G001:TGHU1000002:null:270:HuananTrading",
                "G002:null:null:50:HuananTrading",
                "Q001:TGHU1000001:E26110001:350:HuananTrading", "Q005:TGHU1000001:E26110001:10:HuananTrading"),
                fares("fms_fare_record_customer", "manifest_no=?", "MI26110001"));
        // Both the manifest and its bill BLI001 carry cf_status 1 after the customer-service run.
        assertEquals("1", column("SELECT cf_status FROM bms_manifest_hd WHERE manifest_no=?", "MI26110001"));
        assertEquals("1", column("SELECT cf_status FROM bms_bill_lading WHERE bl_no=?", "BLI001"));
    }

    @Test
    void cyFareByExManifestWritesTheStorageOfTheExportContainers() throws Exception {
        login("admin");
        // The expected D001 value is 5 charged days (10 less 5 free) at 6 a day, which gives 30.
        assertTrue(page("CyFareByExManifest&manifest_no=ME26110001", "SysInfoDialog").contains("#inf157"));
        // in on 2026-11-10, loaded on 2026-11-20: 10 days, 5 free, 6 a day for a 20'
        assertEquals(List.of("D001:TGHU2000001:null:30:PearlExport"),
                fares("fms_fare_record", "fare_cd LIKE 'D%' AND manifest_no=?", "ME26110001"));
    }

    @Test
    void aSharedContainerAddsItsBillsToItsOwnStorageFareOnly() throws Exception {
        // ME26110002: TGHU2000002 shared by BLE002 and BLE003; TGHU2000003 shared too, without a discharge date
        sql("INSERT INTO bms_manifest_hd (manifest_no, manifest_type, trade_type, ship_id, voyage_no, ar_date, st_date, status,"
                + " f_status, cf_status, upload_count) VALUES ('ME26110002', 'EW', '2', 'S001', 'V2611F', DATE '2026-11-02',"
                + " DATE '2026-11-20', 'F', '1', '0', 1)");
        sql("INSERT INTO bms_bill_lading (bl_no, manifest_no, company_id, dt_type, f_status) VALUES"
                + " ('BLE002', 'ME26110002', 'C010002', 'F', '1'), ('BLE003', 'ME26110002', 'C010002', 'F', '1')");
        sql("INSERT INTO gen_container (container_no, ct_size, ct_type) VALUES ('TGHU2000002', '20', 'GP'), ('TGHU2000003', '20', 'GP')");
        sql("INSERT INTO bms_bl_containers_dt (bl_no, container_no) VALUES ('BLE002', 'TGHU2000002'), ('BLE003', 'TGHU2000002'),"
                + " ('BLE002', 'TGHU2000003'), ('BLE003', 'TGHU2000003')");
        sql("INSERT INTO yms_operate_req (req_no, voucher_no) VALUES ('OPE2611002', 'ME26110002')");
        sql("INSERT INTO yms_container_history (container_no, in_opa_no, ex_opa_no, discharge_date, load_date) VALUES"
                + " ('TGHU2000002', NULL, 'OPE2611002', DATE '2026-11-10', DATE '2026-11-20'),"
                + " ('TGHU2000003', NULL, 'OPE2611002', NULL, DATE '2026-11-20')");
        login("admin");
        // Only the D001 storage fare of the new manifest is read.
        String storage = "SELECT * FROM fms_fare_record WHERE fare_cd='D001' AND manifest_no=?";
        // Both whole-manifest computation and export storage must give the same single storage
        // record.
        for (String flag : List.of("computeManifest", "CyFareByExManifest")) {
            assertTrue(page(flag + "&manifest_no=ME26110002", "SysInfoDialog").contains("#inf157"));
            List<String> bills = new ArrayList<>();
            for (Map<String, Object> r : sql(storage, "ME26110002"))
                bills.add(r.get("container_no") + ":" + r.get("bl_no"));
            // TGHU2000002 gets one record whose bl_no lists both bills, each with a trailing
            // semicolon. TGHU2000003 has no discharge date and gets no storage record.
            assertEquals(List.of("TGHU2000002:BLE002;BLE003;"), bills, flag);
        }
    }

    @Test
    void aUserWithoutTheSaveRightGetsErr104() throws Exception {
        login("clerk");
        String body = get(CTRL + "computeManifest_for_CS&manifest_no=ME26110001").body();
        // clerk gets err104 for the customer-service computation, and the manifest's cf_status
        // stays at 0.
        assertTrue(body.contains("errmsg: err104"), body);
        assertEquals("0", column("SELECT cf_status FROM bms_manifest_hd WHERE manifest_no=?", "ME26110001"));
    }

    @Test
    void computingAVoucherWithoutItsNumberGivesErr112() throws Exception {
        login("admin");
        // openOther with do_compute=Y and no voucher_no fails with err112 and shows no fare list.
        String body = get(CTRL + "openOther&do_compute=Y&payer=").body();
        assertTrue(body.contains("errmsg: err112"), body);
        assertFalse(body.contains("expmsg") || body.contains("fareList"), body);
    }
}
