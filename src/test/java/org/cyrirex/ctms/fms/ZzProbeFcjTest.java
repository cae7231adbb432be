package org.cyrirex.ctms.fms;

import org.junit.jupiter.api.Test;

class ZzProbeFcjTest extends WebTestBase {
    void p(String url) throws Exception {
        Resp r = get(url);
        System.out.println("=== " + url + " -> " + r.status() + " " + r.location() + "\n" + r.body());
    }
    void q(String s) throws Exception {
        for (var row : sql(s)) System.out.println("  ROW " + row);
    }
    @Test
    void probe() throws Exception {
        login("admin");
        p("/FareComputeCtrl");
        p("/FareComputeCtrl?action_flag=cs");
        p("/FareComputeCtrl?action_flag=open&manifest_no=MI26110001");
        p("/FareComputeCtrl?action_flag=computeManifest&manifest_no=MI26110001");
        q("select record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,payer,status,note_no,user_id from fms_fare_record order by record_no");
        p("/FareComputeCtrl?action_flag=computeManifest_for_CS&manifest_no=MI26110001");
        q("select record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,payer,status,note_no,user_id from fms_fare_record_customer order by record_no");
        p("/FareComputeCtrl?action_flag=CyFareByExManifest&manifest_no=ME26110001");
        q("select record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,payer,status,note_no,user_id from fms_fare_record order by record_no");
        p("/FareComputeCtrl?action_flag=openOther&voucher_no=P26110001&do_compute=Y&payer=HuananTrading");
        p("/FareComputeCtrl?action_flag=openOther_for_CS&voucher_no=E26110001&do_compute=Y&payer=HuananTrading");
        q("select record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,payer,status,note_no,user_id from fms_fare_record order by record_no");
        q("select record_no,bl_no,manifest_no,container_no,voucher_no,fare_cd,fare_value,payer,status,note_no,user_id from fms_fare_record_customer order by record_no");
        p("/FareComputeCtrl?action_flag=statFares&manifest_no=MI26110001");
        p("/FareComputeCtrl?action_flag=statFares_for_CS&manifest_no=MI26110001&flag_bl_no=Y&flag_payer=Y");
        p("/FareComputeCtrl?action_flag=lookOneFareDt&manifest_no=MI26110001&fare_cd=G001");
        p("/FareComputeCtrl?action_flag=lookOneFareDt_for_CS&manifest_no=MI26110001&fare_cd=G001");
    }
}
