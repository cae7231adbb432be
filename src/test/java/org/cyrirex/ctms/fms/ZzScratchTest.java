package org.cyrirex.ctms.fms;

import org.junit.jupiter.api.Test;

class ZzScratchTest extends WebTestBase {
    void show(String url) throws Exception {
        Resp r = get(url);
        System.out.println("=== " + url + " -> " + r.status() + " " + r.location() + "\n" + r.body().replaceAll("(?s)<head>.*?</head>", ""));
    }
    void q(String s, Object... p) throws Exception {
        System.out.println("--- " + s);
        for (var row : sql(s, p)) System.out.println(row);
    }
    @Test
    void explore() throws Exception {
        login("admin");
        show("/BlFareCtrl");
        show("/BlFareCtrl?action_flag=cs");
        show("/BlFareCtrl?action_flag=recompute&bl_no=BLI001&fare_type=G&payer=" + enc("PearlExport"));
        q("select record_no,fare_cd,container_no,fare_value,payer,discount,status from fms_fare_record order by record_no");
        show("/BlFareCtrl?action_flag=recompute_for_CS&bl_no=BLI001&fare_type=G&payer=" + enc("PearlExport"));
        q("select record_no,fare_cd,container_no,fare_value,payer,discount,status from fms_fare_record_customer order by record_no");
        show("/BlFareCtrl?action_flag=recomputeCV&bl_no=BLI001");
        q("select record_no,fare_cd,container_no,voucher_no,fare_value,payer,discount,status from fms_fare_record order by record_no");
        q("select req_no,f_status,cf_status from yms_equipment_receipt");
        show("/BlFareCtrl?action_flag=recomputeCV_for_CS&bl_no=BLI001");
        q("select record_no,fare_cd,container_no,voucher_no,fare_value,payer,discount,status from fms_fare_record_customer order by record_no");
    }
}
