package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.ctms.gen.company.GenCompanyBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet
{
    public FareComputer fComputer = new FareComputer();

    private void doBlFareFinish_for_CS(ServletCtrlUtil flowCtrl)
    {
        DBTranscation trans = null;
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            String mNo = (String) flowCtrl.getCurrentReq().getAttribute("manifestNo");
            if (blNo.equals("") || mNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                blNo = blNo.replace("'", "''");
                mNo = mNo.replace("'", "''");
                trans = DBTranscation.getInstance();
                String user = flowCtrl.getCurrUserID();
                //根据提单号更新提单状态为 '3'
                DBSets db = new DBSets();
                db.addPkField("pk", 0);
                db.addField("cf_status", 0);
                db.newRecord();
                db.setValue("cf_status", "3");
                db.setSqlStr("pk", new StringBuffer("bl_no = '").append(blNo).append("'").toString());
                trans.updateDB(db, "BMS_BILL_LADING", user);

                String sql = new StringBuffer("SELECT M.cf_status as m_status,B.cf_status").append(",M.trade_type").append(" FROM bms_manifest_hd M,").append("(select manifest_no,cf_status from bms_bill_lading where cf_status<'3') B ").append("WHERE M.manifest_no=B.manifest_no(+) AND M.manifest_no='").append(mNo).append("'").toString();
                //修改舱单状态
                DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
                if (!t.isEmpty())
                {
                    t.next();
                    if (t.getStringValue("m_status").equals("0")
                            && mNo.startsWith("ME")
                            && t.getStringValue("trade_type").equals("2"))
                    {
                        //此情况下不更新舱单状态
                    } else
                    {
                        if (t.getValue("cf_status") == null)
                        {
                            //提单全部计费完毕
                            db.setSqlStr("pk", new StringBuffer("manifest_no='").append(mNo).append("'").toString());
                            trans.updateDB(db, "BMS_MANIFEST_HD", user);
                        } else
                        {
                            if (t.getStringValue("m_status").equals("1"))
                            {
                                //舱单部分提单已经计费完毕
                                db.setSqlStr("pk", new StringBuffer("manifest_no='").append(mNo).append("'").toString());
                                db.isEmpty();
                                db.next();
                                db.setValue("cf_status", "2");
                                trans.updateDB(db, "BMS_MANIFEST_HD", user);
                            }

                        }
                    }
                }
                trans.commit();
                flowCtrl.getCurrentReq().setAttribute("infomsg", "inf206");
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            try
            {
                trans.rollback();
            } catch (Exception e)
            {
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            try
            {
                trans.rollback();
            } catch (Exception e)
            {
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    public void recomputeCV_for_CS(ServletCtrlUtil flowCtrl)
    {
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                String blNoSql = blNo.replace("'", "''");
                //判断提单是否存在,并得到一些显示信息.
                String sqlStr = new StringBuffer("Select B.*,").append("C.chn_name as company_name,S.chn_name as ship_name,").append("M.voyage_no, M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,")
                        .append("M.upload_count ").append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
                        .append("WHERE B.company_id=C.company_id ")
                        .append("AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) ")
                        .append("AND B.bl_no = '").append(blNoSql).append("'").toString();
                DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (db.isEmpty())
                {
                    throw new UserException("err110");
                } else
                {
                    db.next();
                    if (!db.getStringValue("dt_type").equals("E"))
                    {
                        db.addField("cargo_desc", 0);
                        DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNoSql).append("'").toString());
                        if (!t.isEmpty())
                        {
                            t.next();
                            String cargoDesc = t.getStringValue("goods_desc");
                            while (t.next())
                            {
                                cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                            }
                            db.setValue("cargo_desc", cargoDesc);
                        }
                    }
                    flowCtrl.getCurrentReq().setAttribute("bl", db);
                }
                BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
                String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ").append(",'' as pass_in_time,'' as vehicle_no ").append("FROM yms_equipment_receipt E,gen_container G ").append("WHERE E.container_no=G.container_no ").append("AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNoSql).append("')").toString();
                String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNoSql).append("'").toString();
                DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
                if (db_t.isEmpty())
                {
                    throw new UserException("err110");
                }
                db_t.next();
                if (db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2"))
                {
                    //出口舱单
                    sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ").append(",pass_in_time,vehicle_no ").append("FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y ").append("WHERE E.container_no=G.container_no ").append("AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNoSql).append("')")
                            .append(" AND E.req_no=Y.req_no(+) and pass_reason='S'").toString();
                }
                sql = new StringBuffer(sql).append(" AND (E.C_FARE='1' OR E.SELF='O')").toString();
                sql = new StringBuffer(sql).append(" order by pass_in_time").toString();
                DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                String infomsg = "";
                if (!db_eir.isEmpty())
                {
                    while (db_eir.next())
                    {
                        String consignee = db_eir.getStringValue("consignee");
                        GenCompanyBean bean = new GenCompanyBean();
                        if (consignee.equalsIgnoreCase("") || consignee == null || bean.getCompanyId(consignee).equalsIgnoreCase(""))
                        {
                            consignee = db_eir.getStringValue("consigner");
                        }
                        if (db_eir.getStringValue("self").equalsIgnoreCase("O"))
                        {
                            fComputer.doComputeCV_for_CS(db_eir.getStringValue("req_no"), consignee, flowCtrl.getCurrUserID());
                        }
                        infomsg = fComputer.FARE_COMPUTER_TIPS;
                    }
                }
                //列出计费结果
                String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='").append(blNoSql).append("'").toString();
                DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
                if (db_m.isEmpty())
                {
                    throw new UserException("err110");
                }
                db_m.next();
                String manifestNo = db_m.getStringValue("manifest_no").replace("'", "''");
                sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,")
                        .append("B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,")
                        .append("NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status")
                        .append(" FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNoSql).append(";%' ").append("and B.manifest_no='").append(manifestNo).append("' ")
                        .append("and bms_bill_lading.bl_no='").append(blNoSql).append("'")
                        .append("order by B.status,B.payer,S.fare_cd")
                        .toString();
                //区别对待可以有 REQNO的记录和没有REQNO的记录
                sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr).append(") B, ").append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNoSql).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ").append("where B.container_no=decode(B.container_no,'','',E.container_no(+))").append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))").toString();
                //取舱单类型
                DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(), new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                if (!db_type.isEmpty())
                {
                    db_type.next();
                    if (db_type.getStringValue("manifest_type").startsWith("I"))
                    {
                        sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,")
                                .append("B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(业务)' as fare_name,")
                                .append("NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status")
                                .append(" FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNoSql).append(";%' ").append("and B.manifest_no='").append(manifestNo).append("' ")
                                .append("and bms_bill_lading.bl_no='").append(blNoSql).append("' ")
                                .append("order by B.status,B.payer,S.fare_cd) B ")
                                .append("union (").append(sqlStr).append(")")
                                .toString();
                        flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));
                    }
                }
                //for history
                sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ", "fms_fare_record_bak ")
                        .replaceAll("fms_fare_record_customer ", "fms_fare_record_customer_bak "))
                        .append(")")
                        .toString();
                sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                if (!db.isEmpty() && db != null)
                {
                    db.addField("address", 0);
                    DBSets addr = null;
                    while (db.next())
                    {
                        if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no") != null)
                        {
                            sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replace("'", "''")).append("'").toString();
                            addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
                            if (!addr.isEmpty())
                            {
                                String address = "";
                                while (addr.next())
                                {
                                    address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
                                }
                                db.setValue("address", address);
                            }
                        } else
                        {
                            System.out.println("req_no is empty !");
                        }
                    }
                }
                flowCtrl.getCurrentReq().setAttribute("fareList", db);
                flowCtrl.getCurrentReq().setAttribute("infomsg", infomsg);
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            ue.printStackTrace();
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    private void doGetProxys_for_CS(ServletCtrlUtil flowCtrl)
    {
        try
        {
            String blNo = (String) flowCtrl.getCurrentReq().getAttribute("blNo");
            if (blNo == null || blNo.equals(""))
            {
                throw new UserException("err112");
            } else
            {
                //转义单引号后再拼入SQL
                String blNoSql = blNo.replace("'", "''");
                String sql = new StringBuffer("SELECT * FROM bms_proxy_req WHERE bl_no='").append(blNoSql).append("' and status<>'R'").toString();
                DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                if (db != null && !db.isEmpty())
                {
                    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
                } else
                {
                    BmsBillLadingBean bean = new BmsBillLadingBean();
                    db = bean.getProxysOfBillLading(blNo);
                    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
                }
                if (db != null && !db.isEmpty())
                {
                    String proxy_Lst = "";
                    while (db.next())
                    {
                        proxy_Lst = new StringBuffer(proxy_Lst).append("'").append(db.getStringValue("req_no").replace("'", "''")).append("',").toString();
                    }
                    proxy_Lst = proxy_Lst.substring(0, proxy_Lst.length() - 1);
                    sql = new StringBuffer("select distinct B.container_no from bms_bl_containers_dt B,BMS_PROXY_CONTAINER_DT P where B.container_no=P.container_no and B.bl_no='").append(blNoSql).append("' and P.req_no in (").append(proxy_Lst).append(")").toString();
                    db = DBTools.getDBSets("SYSTEM", sql);
                    if (db != null && !db.isEmpty())
                    {
                        String ct_Lst = "";
                        while (db.next())
                        {
                            ct_Lst = new StringBuffer(ct_Lst).append(db.getStringValue("container_no")).append(",").toString();
                        }
                        flowCtrl.getCurrentReq().setAttribute("ct_Lst", ct_Lst.substring(0, ct_Lst.length() - 1));
                    }
                }
                flowCtrl.toNextPage();
            }
        } catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex)
        {
            myLog.log(LogLevel.SEVERE, ex.toString());
            ex.printStackTrace();
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
}
