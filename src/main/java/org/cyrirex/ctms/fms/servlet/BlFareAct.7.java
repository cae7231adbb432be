package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.logging.LogLevel;
import java.sql.Timestamp;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {
    public FareComputer fComputer=new FareComputer();

    private static String toInList(String value) {
        String s = value.trim();
        if (s.startsWith("(") && s.endsWith(")")) {
            s = s.substring(1, s.length() - 1);
        }
        StringBuilder sb = new StringBuilder("(");
        for (String item : s.split(",")) {
            String v = item.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")) {
                v = v.substring(1, v.length() - 1);
            }
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('\'').append(v.replace("'", "''")).append('\'');
        }
        return sb.append(')').toString();
    }
    /**
     * 费用管理：重新核算B/L的应收费
     * 输入参数：payer：付费单位名称，fare_type：费用类别
     */
    public void doReCompute_for_CS(ServletCtrlUtil flowCtrl) {
        try {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals("")) {
                throw new UserException("err112");
            }
            //拼入SQL字面量时转义单引号
            String blNoSql = blNo.replace("'", "''");
            String fareType = flowCtrl.getParameter("fare_type");//费用类别参数
            DBSets db;
            if(fareType.equals("G"))fareType="('G')";
            fareType = toInList(fareType);
            //查询提单信息
            String sqlStr =
                "Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, " +
                    "M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count " +
                    "FROM " +
                    "bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S " +
                    "WHERE B.company_id=C.company_id " +
                    "AND B.manifest_no = M.manifest_no " +
                    "AND M.ship_id=S.ship_id(+) " +
                    "AND B.bl_no = '" + blNoSql + "'";
            DBSets blDb = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
            if (blDb.isEmpty()) {
                throw new UserException("err110");
            }//提单不存在
            blDb.next();
            if(!(blDb.getStringValue("dt_type").equals("E"))){
                //查询提单的货名
                blDb.addField("cargo_desc",0);
                sqlStr ="SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+blNoSql+"'";
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (!db.isEmpty()) {
                    db.next();
                    String cargoDesc = db.getStringValue("goods_desc");
                    while(db.next()){
                        cargoDesc=cargoDesc+"/"+db.getStringValue("goods_desc");
                    }
                    blDb.setValue("cargo_desc",cargoDesc);
                }
            }
            flowCtrl.getCurrentReq().setAttribute("bl", blDb);//将提单记录放入请求的bl属性

            String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+ blNoSql + "'";
            DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_m);
            if (db_m.isEmpty()) {
                throw new UserException("err110");
            }//提单不存在
            db_m.next();
            String manifestNo = db_m.getStringValue("manifest_no");
            //查询已经开单或汇总的类别相同的费条不能重新核算
            sqlStr = "SELECT status,R.container_no,S.fare_name,R.fare_value " +
                "FROM fms_fare_record_customer R,fms_fare_setup S " +
                "WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND " +
                " bl_no='"+blNoSql+";' AND S.opa_type in " + fareType +
                " and R.manifest_no='"+manifestNo+"'";

            sqlStr = sqlStr + " union (" + sqlStr.replaceAll("fms_fare_record_customer", "fms_fare_record_customer_bak") + ")";
            db= DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
            //复位已经核算的相同类别的费条(等同于删除)
            if (db.isEmpty()){
                DBSets fd = new DBSets();
                fd.addPkField("pk",0);
                fd.newRecord();//重新新增一条记录
                fd.setSqlStr("pk", "bl_no = '" + blNoSql +
                    ";' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in " + fareType + ")");
                DBTools.deleteDB(fd, "fms_fare_record_customer", flowCtrl.getCurrUserID());

                //重新核算费用,找到对应付费方以及所有的核算基准价
                fd.addField("bl_no",0);
                sqlStr =
                    "SELECT status FROM fms_fare_record_customer R,fms_fare_setup S " +
                        "WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND " +
                        " ';'||bl_no like '%;"+blNoSql+";%' AND S.opa_type in " + fareType +
                        " and R.manifest_no='"+manifestNo+"'";
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                if (db.isEmpty()){
                    fd.setSqlStr("pk", "';'||bl_no like '%;"+blNoSql+";%' AND fare_cd in " + "(SELECT fare_cd FROM fms_fare_setup WHERE opa_type in " +
                        fareType + ")");
                    DBTools.deleteDB(fd, "fms_fare_record_customer", flowCtrl.getCurrUserID());
                }
                String payer = flowCtrl.getParameter("payer");
                String payerSql = String.valueOf(payer).replace("'", "''");
                sqlStr =
                    "SELECT company_id FROM gen_company " +
                        "WHERE chn_name='"+payerSql+"' or shot_name='"+payerSql+"'";
                db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
                db.isEmpty();
                db.next();
                db = fComputer.getFareStandard(db.getStringValue("company_id"),
                    ((Timestamp) blDb.getValue("bl_date")), fareType);

                String company=blDb.getStringValue("company_name");
                blDb.setValue("company_name",payer);
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                String proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(blNo,"1");// 获取本提单托运单的柜号

                if(!proxyCt_Lst.equalsIgnoreCase(""))
                {
                    proxyCt_Lst = proxyCt_Lst.replaceAll("'","");
                }
                String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);//获取提单对应的出门条列表
                String eir_Lst1= bean_bl.getCEirLstOfExBL(blNo);//获取提单对应的出门条列表
                String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G"
                             + " WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (" +
                             eir_Lst + ") or E.bl_no = '" + blNoSql + "')";
                String sql_t = "select M.manifest_no,M.trade_type from " +
                               "bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no " +
                               "and B.bl_no='" + blNoSql + "'";
                DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_t);
                if (db_t.isEmpty()) {
                    throw new UserException("err110");
                }
                db_t.next();
                if (db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2")) {
                    sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y"
                          + " WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (" +
                          eir_Lst + ") or E.bl_no = '" + blNoSql + "')" + " AND E.req_no=Y.req_no(+) and pass_reason='S'";
                }
                if (!eir_Lst1.equalsIgnoreCase("")) {
                    sql = sql.replaceAll(eir_Lst, eir_Lst + "," + eir_Lst1);
                }
                String sql_C = "select container_no,max(req_date) as req_date from ("
                               + sql + ") E group by container_no";
                String sql_G = "select E.* from ("
                               + sql + ") E,(" + sql_C + ") C "
                               + "where E.container_no=C.container_no and E.req_date=C.req_date";
                DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_G);
                //核算柜费
                String ct_Lst = "";
                int ic = 0;
                if (!db_eir.isEmpty()) {
                    while(db_eir.next()){
                        if(db_eir.getStringValue("c_fare").equalsIgnoreCase("0")){
                            continue;
                        }
                        //判断柜号是否有重复
                        //如果出现重复，则第二条不需要重新核算
                        if (ct_Lst.indexOf(db_eir.getStringValue("container_no")) == -1) {
                            fComputer.doCompute_for_CS(blDb, payer, db, flowCtrl.getCurrUserID(), db_eir.getStringValue("container_no"));//核算EIR的柜费用
                            ct_Lst = ct_Lst + db_eir.getStringValue("container_no") + ";";

                        }
                        if (proxyCt_Lst.indexOf(db_eir.getStringValue("container_no")) > -1) {
                            proxyCt_Lst = proxyCt_Lst.replaceAll(db_eir.getStringValue("container_no"), "");
                        }
                        if (ic == 0 && db_eir.getStringValue("c_fare").equalsIgnoreCase("1")) {
                            fComputer.doCompute_for_CS_G002(blDb, payer,db, flowCtrl.getCurrUserID());
                            ic++;
                        }
                    }
                }

                //核算托转单的柜费
                String ctNo = "";
                String req_no = "";

                while (!proxyCt_Lst.equalsIgnoreCase("")) {
                    if (proxyCt_Lst.indexOf(",") > -1) {
                        ctNo = proxyCt_Lst.substring(0, proxyCt_Lst.indexOf(","));
                        proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst.indexOf(",") + 1);

                    } else {
                        ctNo = proxyCt_Lst;
                        proxyCt_Lst = "";
                    }
                    if (ctNo.indexOf("/") > -1) {
                        req_no = ctNo.substring(ctNo.indexOf("/") + 1);
                        ctNo = ctNo.substring(0, ctNo.indexOf("/"));
                        if (!ctNo.equalsIgnoreCase("")) {
                            fComputer.doCompute_for_CS(blDb, payer,db, flowCtrl.getCurrUserID(), ctNo);
                            if (ic == 0) {
                                fComputer.doCompute_for_CS_G002(blDb, payer,db, flowCtrl.getCurrUserID());
                                ic++;
                            }
                        }
                    }
                }
                blDb.setValue("company_name",company);

            }//end重新核算费用
            else{
                String errmsg="";
                while(db.next()){                    
                    errmsg=errmsg+"柜号"+db.getStringValue("container_no")+
                        ",费用"+db.getStringValue("fare_name")+
                        ",金额"+db.getStringValue("fare_value")+";";                    
                }
                flowCtrl.getCurrentReq().setAttribute("errmsg", "提单" + blNo + "的" + fareType+"类费用存在状态是"+
                                db.getStringValue("status")+">1的记录，不能重新核算：" + errmsg);
            }
            //查询出所有的费条记录用于显示
            sqlStr = "SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status "
                     + "FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading "
                     + "WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;" + blNoSql +
                         ";%' "
                     + "and B.manifest_no='" + manifestNo + "' "
                     + "and bms_bill_lading.bl_no='" + blNoSql + "'" + " order by B.status,B.payer,S.fare_cd";

            //关联出门条，加入费条对应的req_no
	    	sqlStr =
	    	    "select B.*,E.req_no from (" + sqlStr + ") B, " +
                    "(select req_no,container_no from yms_equipment_receipt E " +
                    "where bl_no = '" + blNoSql + "'" +
                    " AND (E.C_FARE='1' OR E.SELF='O')" +
                    " AND E.status!='L') E " +
                    "where B.container_no=decode(B.container_no,'','',E.container_no(+))"+
                    " AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))";
	    	
	    	//manifest_type以I开头时，加入业务费条并在费用名后标注（业务）
	    	String sql_type="select manifest_type from bms_manifest_hd where manifest_no='"+manifestNo+"'";
            DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_type);
	    	if(!db_type.isEmpty()){
	    	    db_type.next();
	    	    if(db_type.getStringValue("manifest_type").startsWith("I")){
	    	        sqlStr = "SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,"+
	                	"B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,"+
	                    "NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status "+
	                    "FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading "+
	                    "WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;" + blNoSql+";%' "+ 
	                    "and B.manifest_no='"+manifestNo+"' "+ 
	    	            "and bms_bill_lading.bl_no='"+blNoSql+"' "+ 
	    	            "order by B.status,B.payer,S.fare_cd) B " + 
	                	"union (" + sqlStr + ")";
	    	        flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));
	    	    }
	    	}
                    
    	     sqlStr = sqlStr + "union (" + sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ") + ")";
	                    
	    	sqlStr=
                "SELECT * FROM (" + sqlStr+") order by payer,fare_cd,f_status,record_no";
             //加入明细中的提货站址信息，以说明本提单的货物批次属于哪一个站址
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if(!db.isEmpty()&&db!=null){
				db.addField("address",0);
				DBSets addr = null;
				while(db.next()){
					if(db.getStringValue("req_no").equalsIgnoreCase("")||db.getStringValue("req_no")==null){
						System.out.println("req_no is empty !");
						continue;
					}
					sqlStr = "SELECT address FROM yms_er_destination WHERE req_no='"+db.getStringValue("req_no")+"'";
					addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
					if(!addr.isEmpty()){
						String address = "";
						while(addr.next()){
							address = address + addr.getStringValue("address");//本批货物的提货站址
						}
						db.setValue("address", address);
					}
				}
			}
	    	flowCtrl.getCurrentReq().setAttribute("fareList", db);//结果集放在fareList属性中
            flowCtrl.toNextPage();
        }
        catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }catch (Exception ex) {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

}
