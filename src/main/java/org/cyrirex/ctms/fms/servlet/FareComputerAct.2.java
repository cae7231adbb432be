package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;

public class FareComputerAct extends ActionServlet {
	/**
	 * 应收费用列表查询
	 * @param flowCtrl 流程控制
	 */
	private void doCustNoteDtList(ServletCtrlUtil flowCtrl) {
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		try {
			if (sel == null|| sel.isEmpty())
				throw new UserException("err112");		//未输入查询条件!
			String sql = "";
			sel.next();
			if(!sel.getStringValue("note_no").equals(""))
				sql = sql + " AND p.note_no like '%"	+ sel.getStringValue("note_no") + "%'";
			if(!sel.getStringValue("company").equals("")){
				sql = sql + " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')) "
				+"or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')) "
				+"or p.payer = '"+ sel.getStringValue("payer") + "')" ;
			}
			else if(!sel.getStringValue("payer").equals(""))
				sql = sql + " AND p.payer like '%"	+ sel.getStringValue("payer") + "%'";
			if(!sel.getStringValue("pay_type").equals(""))
				sql = sql + " AND p.pay_type = '"	+ sel.getStringValue("pay_type") + "'";
			if(!sel.getStringValue("io_type").equals(""))
				sql = sql + " AND p.note_no like '"	+ sel.getStringValue("io_type") + "%'";
			if(!sel.getStringValue("ship_name").equals(""))
				sql = sql + " AND p.ship_name like '"+ sel.getStringValue("ship_name") + "'";
			if(!sel.getStringValue("bl_no").equals(""))
				sql = sql + " AND p.bl_no like '%"	+ sel.getStringValue("bl_no") + "%'";
			if(!sel.getStringValue("status").equals("")) {
				sql = sql + " AND p.status in ('" + sel.getStringValue("status") +"')";
			}
			if(!sel.getStringValue("date_sel").equals("")){//选择了下拉框
				if(sel.getStringValue("date_sel").equals("0")){//ship_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.ship_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.ship_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("1")){//create_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.create_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.create_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("2")){//last_modi_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.last_modi_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.last_modi_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("3")){//pay_reg_time
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.pay_reg_time) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.pay_reg_time) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("4")){//balance_time
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.balance_time) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.balance_time) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("5")){//submit_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.submit_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.submit_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}else if(sel.getStringValue("date_sel").equals("6")){//feedback_date
					if(!sel.getStringValue("start_date").equals(""))
						sql = sql + " AND trunc(p.feedback_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
					if(!sel.getStringValue("end_date").equals(""))
						sql = sql + " AND trunc(p.feedback_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
				}
			}
			if(!sel.getStringValue("user").equals("")){
				String user_Lst=sel.getStringValue("user");
				String user_notin_Lst="";
				if(user_Lst.indexOf("-")>-1){
					user_notin_Lst=user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-", "");
					user_Lst=user_Lst.substring(0,user_Lst.indexOf("-"));
				}
				String u = sel.getStringValue("user_type");
				if(user_Lst!=null&&!user_Lst.equalsIgnoreCase("")){
					user_Lst=user_Lst.replaceAll(",", "','");
					if(u.equals("0"))//用户类型
						sql = sql + " AND create_user in ('"		+ user_Lst + "')";
					else if(u.equals("1"))
						sql = sql + " AND last_modi_user in ('"	+ user_Lst + "')";
					else if(u.equals("3"))
						sql = sql + " AND pay_reg_user in ('"	+ user_Lst + "')";
					else if(u.equals("4"))
						sql = sql + " AND balance_user in ('"		+ user_Lst + "')";
				}
				if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
					user_notin_Lst=user_notin_Lst.replaceAll(",", "','");
					if(u.equals("0"))//用户类型
						sql = sql + " AND create_user not in ('"		+ user_notin_Lst + "')";
					else if(u.equals("1"))
						sql = sql + " AND last_modi_user not in ('"	+ user_notin_Lst + "')";
					else if(u.equals("3"))
						sql = sql + " AND pay_reg_user not in ('"	+ user_notin_Lst + "')";
					else if(u.equals("4"))
						sql = sql + " AND balance_user not in ('"		+ user_notin_Lst + "')";
				}
				
			}
			sql = sql + " AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null) or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";//只显示营业公司的
			
			sql = new StringBuilder("SELECT p.create_date,p.ship_date,p.ship_name,p.note_no,p.bl_no,b.total_gw/1000 as total_gw,b.total_cbm,p.remarks,s.fare_name,")
			.append("sum(decode(r.money_type,'RMB',r.fare_value,0)) as rmb,sum(decode(r.money_type,'RMB',0,r.fare_value)) as hkd,")
			.append("create_user,last_modi_user,pay_reg_user,balance_user ")
			.append("FROM fms_pay_note p,fms_fare_record r,fms_fare_setup s,bms_bill_lading b WHERE p.note_no=r.note_no").append(sql)
			.append(" AND r.fare_cd=s.fare_cd AND p.bl_no=b.bl_no(+) ")
			.append("GROUP BY p.create_date,p.ship_date,p.ship_name,p.note_no,p.bl_no,b.total_gw,b.total_cbm,p.remarks,s.fare_name ")
			.append(",create_user,last_modi_user,pay_reg_user,balance_user ")
			.append("ORDER BY p.ship_date,p.note_no,s.fare_name").toString();
			
			if(sel.getStringValue("status").indexOf("4")>-1)
				sql = new StringBuilder(sql).append(" union (").append(sql.replaceAll("fms_fare_record_customer", "fms_fare_record_customer_bak")).append(")").toString();

			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			flowCtrl.getCurrentReq().setAttribute("payList", db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * EIR查询
	 * @param flowCtrl 流程控制
	 */
	private void doEirQuery(ServletCtrlUtil flowCtrl) {
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		Integer page = (Integer)flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy = (String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try {
			if (sel == null|| sel.isEmpty())
				throw new UserException("err112");		//未输入查询条件!
			String sql = "";
			sel.next();
			if(!sel.getStringValue("bl_no").equals(""))
				sql = sql + " AND bl_no = '"	+ sel.getStringValue("bl_no") + "'";
			if(!sel.getStringValue("container_no").equals(""))
				sql = sql + " AND container_no = '"	+ sel.getStringValue("container_no") + "'";
			if(!sel.getStringValue("ct_in_status").equals(""))
				sql = sql + " AND ct_in_status = '"	+ sel.getStringValue("ct_in_status") + "'";
			if(!sel.getStringValue("ct_out_status").equals(""))
				sql = sql + " AND ct_out_status = '"	+ sel.getStringValue("ct_out_status") + "'";
			if(!sel.getStringValue("company").equals("")){
				sql = sql + " AND company_id like '"	+ sel.getStringValue("company").substring(0,7) + "%'";
			}
			if(!sel.getStringValue("v_company").equals(""))
				sql = sql + " AND v_company like '%"+ sel.getStringValue("v_company") + "%'";
			if(!sel.getStringValue("fare_area").equals(""))
				sql = sql + " AND fare_area like '"+ sel.getStringValue("fare_area") + "'";
			if(!sel.getStringValue("req_no").equals(""))
				sql = sql + " AND req_no like '%"+ sel.getStringValue("req_no") + "%'";
			if(!sel.getStringValue("self").equals(""))
				sql = sql + " AND self = '"	+ sel.getStringValue("self") + "'";
			if(!sel.getStringValue("f_status").equals(""))
				sql = sql + " AND f_status = '"	+ sel.getStringValue("f_status") + "'";
			if(!sel.getStringValue("io_type").equals(""))
				sql = sql + " AND req_type = '"	+ sel.getStringValue("io_type") + "'";
			if(!sel.getStringValue("start_date").equals("")){
				sql = sql + " AND trunc(req_date) >= to_date('"+sel.getStringValue("start_date") + "','YYYY-MM-DD')";
			}if(!sel.getStringValue("end_date").equals("")){
				sql = sql + " AND trunc(req_date) <= to_date('"+sel.getStringValue("end_date") + "','YYYY-MM-DD')";
			}
			sql = new StringBuilder(sql).append(" AND E.status!='L'").toString();
			if(orderBy!=null)
				orderBy= new StringBuilder(" ORDER BY ").append(orderBy).toString();
			else
				orderBy= " ORDER BY req_no";
			if(sql.length() == 0)
				sql = new StringBuilder("req_no like 'E").append(DateUtil.getNowStr("yyMMdd")).append("%'").toString();
			else
				sql = sql.substring(5);
			sql = new StringBuilder("SELECT E.* FROM yms_equipment_receipt E WHERE ").append(sql).append(orderBy).toString();

			DBSets db = null;
			if(page!=null && page>0){
				int rNum = DBTools.getCounts(sql);
				if(rNum>15){
					flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum)); //记录总数
					db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page);
				}else{
					flowCtrl.getCurrentReq().removeAttribute("page");
					db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
				}
			}else
				db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			flowCtrl.getCurrentReq().setAttribute("eirList", db);
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
}
