package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.sql.Timestamp;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {

    public FareComputer fComputer = new FareComputer();

    public void doReCompute_for_CS_oldversion(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try{
            String bl_no = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
            if (bl_no==null||bl_no.equals("")) throw new UserException("err112");

            String fare_type = flowCtrl.getParameter("fare_type");
            if (fare_type.equals("G")) {
                fare_type = "('G')";
            }
            fare_type = toInList(fare_type);
            trans = DBTranscation.getInstance();
            String sqlStr = new StringBuffer("Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) AND B.bl_no = '").append(bl_no).append("'").toString();
            DBSets bl_db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
            if (bl_db.isEmpty()) throw new UserException("err110");
            bl_db.next();
            
            //get cargo desc
            if(!bl_db.getStringValue("dt_type").equals("E")){
            	bl_db.addField("cargo_desc",0);
            	DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+bl_no+"'");
            	if(!t.isEmpty()){
            		t.next();
            		String t_cargo = t.getStringValue("goods_desc");
                	while(t.next()){
                		t_cargo+="/"+t.getStringValue("goods_desc");
                	}
                	bl_db.setValue("cargo_desc",t_cargo);
            	}
            }
            
            flowCtrl.getCurrentReq().setAttribute("bl",bl_db);
            
            String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='").append(bl_no).append("'").toString();
            DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m);
            if (db_m.isEmpty()) throw new UserException("err110");
            db_m.next();
            String manifest_no = db_m.getStringValue("manifest_no");
            

            //判断如果该提单如果有任何一费用记录已付款或缓缴,则不再进行改提单的费用重算
            sqlStr = new StringBuffer("SELECT status FROM fms_fare_record_customer R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  bl_no='").append(bl_no).append(";' AND S.opa_type in ").append(fare_type).append(" and R.manifest_no='").append(manifest_no).append("'").toString();
            sqlStr += " union ("+sqlStr.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak")+")";
            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
            if (t.isEmpty()) {//如果需要重算
                DBSets fd = new DBSets();
                fd.addPkField("pk",0);
                fd.newRecord();
                fd.setSqlStr("pk",new StringBuffer("bl_no = '").append(bl_no).append(";' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fare_type).append(")").toString());
                trans.deleteDB(fd,"fms_fare_record_customer", flowCtrl.getCurrUserID());
                fd.addField("bl_no", 0);
                sqlStr = new StringBuffer("SELECT status FROM fms_fare_record_customer R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  ';'||bl_no like '%;").append(bl_no).append(";%' AND S.opa_type in ").append(fare_type).append(" and R.manifest_no='").append(manifest_no).append("'").toString();
                t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                if (t.isEmpty()) {
                    fd.setSqlStr("pk",new StringBuffer("';'||bl_no like '%;").append(bl_no).append(";%' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fare_type).append(")").toString());
                    trans.deleteDB(fd,"fms_fare_record_customer", flowCtrl.getCurrUserID());
                }
                
                String payer = flowCtrl.getParameter("payer");
                
                sqlStr = new StringBuffer("SELECT company_id FROM gen_company WHERE chn_name='").append(sqlLiteral(payer)).append("' or shot_name='").append(sqlLiteral(payer)).append("'").toString();
                t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                t.isEmpty();
                t.next();
                t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)bl_db.getValue("bl_date"),fare_type);
                String company = bl_db.getStringValue("company_name");
                bl_db.setValue("company_name",payer);
                
                //查询该提单中所有类型为G的委托箱
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                String proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(bl_no,"1");
                if(!proxyCt_Lst.equalsIgnoreCase("")){
                	proxyCt_Lst = proxyCt_Lst.replaceAll("'","");
                }
                String eir_Lst = bean_bl.getEirLstOfBLforQ(bl_no);
                String eir_Lst1 = bean_bl.getCEirLstOfExBL(bl_no);
                
                String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(bl_no).append("')").toString();
                
                String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(bl_no).append("'").toString();
                DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(),sql_t);
                if (db_t.isEmpty()) throw new UserException("err110");
                
                db_t.next();
                if (db_t.getStringValue("manifest_no").indexOf("E")>-1&&db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
                    sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(bl_no).append("')").append(" AND E.req_no=Y.req_no(+) and pass_reason='S'").toString();
                }

                if(!eir_Lst1.equalsIgnoreCase("")){
                	sql = sql.replaceAll(eir_Lst,eir_Lst+","+eir_Lst1);
                }
                
                String sql_C = new StringBuffer("select container_no,max(req_date) as req_date from (").append(sql).append(") E group by container_no").toString();
                
                String sql_G = new StringBuffer("select E.* from (").append(sql).append(") E,(").append(sql_C).append(") C ").append("where E.container_no=C.container_no and E.req_date=C.req_date").toString();
                
                DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(),sql_G);
                
                int ic = 0;
                if (!db_eir.isEmpty()){
                    String ct_Lst = "";
                    while(db_eir.next()){
                        //如果该箱的C_FARE=0，不再计
                        if(db_eir.getStringValue("c_fare").equalsIgnoreCase("0")){
                            continue;
                        }
                        if (ct_Lst.indexOf(db_eir.getStringValue("container_no"))==-1) {
                            fComputer.doCompute_for_CS(bl_db,payer,t,flowCtrl.getCurrUserID(),db_eir.getStringValue("container_no"));
                            ct_Lst += db_eir.getStringValue("container_no")+";";
                        }
                        
                        if(proxyCt_Lst.indexOf(db_eir.getStringValue("container_no"))>-1){
                            proxyCt_Lst = proxyCt_Lst.replaceAll(db_eir.getStringValue("container_no"),"");
                        }
                        
                        if(ic==0&&db_eir.getStringValue("c_fare").equalsIgnoreCase("1")){
                            fComputer.doCompute_for_CS_G002(bl_db,payer,t,flowCtrl.getCurrUserID());
                            ic++;
                        }
                    }
                }
                
                //如果proxyCt_Lst不为空则表示该提单中还有的箱子只委托没有提取过
                String ctNo = "";
                String req_no = "";
                while(!proxyCt_Lst.equalsIgnoreCase("")){
                    if(proxyCt_Lst.indexOf(",")>-1){
                        ctNo = proxyCt_Lst.substring(0,proxyCt_Lst.indexOf(","));
                        proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst.indexOf(",")+1);
                    }else{
                        ctNo = proxyCt_Lst;
                        proxyCt_Lst = "";
                    }
                    if(ctNo.indexOf("/")>-1){
                        req_no = ctNo.substring(ctNo.indexOf("/")+1);
                        ctNo = ctNo.substring(0,ctNo.indexOf("/"));
                        if(!ctNo.equalsIgnoreCase("")){
                            //计提箱费
                            fComputer.doCompute_for_CS(bl_db,payer,t,flowCtrl.getCurrUserID(),ctNo);
                            //如果该提单中提过箱子，则不必计算拖运费
                            if(ic==0){
                                //计拖运费
                                fComputer.doCompute_for_CS_G002(bl_db,payer,t,flowCtrl.getCurrUserID());
                                ic++;
                            }
                        }
                    }
                }
                
                bl_db.setValue("company_name",company);
            }
            
            sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(bl_no).append(";%' ").append("and B.manifest_no='").append(manifest_no).append("' ").append("and bms_bill_lading.bl_no='").append(bl_no).append("'")
            .append("order by B.status,B.payer,S.fare_cd").toString();
            //联合出来所有提单中的箱子对应的提箱单,没有为空
            //公用提单的各费用中提箱单对应的箱子要和当前提单的箱子一致
            sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr).append(") B, ").append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(bl_no).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ").append("where B.container_no=decode(B.container_no,'','',E.container_no(+))").append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))").toString();
            
            DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifest_no).append("'").toString());
            if (!db_type.isEmpty()){
                db_type.next();
                if (db_type.getStringValue("manifest_type").startsWith("I")){
                    sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(bl_no).append(";%' ").append("and B.manifest_no='").append(manifest_no).append("' ").append("and bms_bill_lading.bl_no='").append(bl_no).append("' ").append("order by B.status,B.payer,S.fare_cd) B ").append("union (").append(sqlStr).append(")").toString();
                    flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));
                }
            }
            
            sqlStr += "union ("+sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")+")";
            sqlStr = "SELECT * FROM ("+sqlStr+") order by payer,fare_cd,f_status,record_no";
            DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
            
            //获得送货地址
            if (!db.isEmpty() && db != null){
                db.addField("address",0);
                DBSets addr = null;
                while(db.next()){
                    if (db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no")==null){
                        System.out.println("req_no is empty !");
                        continue;
                    }
                    sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'").toString();
                    addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                    if (!addr.isEmpty()){
                        String address = "";
                        while(addr.next()){
                            address += addr.getStringValue("address");
                        }
                        db.setValue("address",address);
                    }
                }
            }
            
            flowCtrl.getCurrentReq().setAttribute("fareList",db);
            trans.commit();
            flowCtrl.toNextPage();
        }catch(UserException ue){
            try{trans.rollback();}catch(Exception e){}
            flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
            flowCtrl.toErrorPage();
        }catch(Exception ex){
            try{trans.rollback();}catch(Exception e){}
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
            flowCtrl.toErrorPage();
        }
    }

    private static String sqlLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }

    private static String toInList(String fareType) {
        String list = fareType.trim();
        if (list.startsWith("(") && list.endsWith(")")) {
            list = list.substring(1, list.length() - 1);
        }
        String[] items = list.split(",");
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < items.length; i++) {
            String item = items[i].trim();
            if (item.length() >= 2 && item.startsWith("'") && item.endsWith("'")) {
                item = item.substring(1, item.length() - 1);
            }
            if (i > 0) sb.append(",");
            sb.append("'").append(sqlLiteral(item)).append("'");
        }
        return sb.append(")").toString();
    }
}
