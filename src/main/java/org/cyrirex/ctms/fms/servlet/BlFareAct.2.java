package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.sql.Timestamp;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {
	public FareComputer fComputer = new FareComputer();
	
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	private void doBlFareFinish(ServletCtrlUtil flowCtrl){
		DBTranscation trans = null;
		try{
			String blNo =(String)flowCtrl.getCurrentReq().getAttribute("blNo");
			String mNo =(String)flowCtrl.getCurrentReq().getAttribute("manifestNo");
			if(blNo.equals("") || mNo.equals("")) throw new UserException("err112");
			trans = DBTranscation.getInstance();
			String user = flowCtrl.getCurrUserID();
			DBSets db = new DBSets();
			db.addPkField("pk", 0);
			db.addField("f_status", 0);
			db.newRecord();
			db.setValue("f_status","3");//完成申请
			db.setSqlStr("pk","bl_no = '"+escapeSql(blNo)+"'");
			trans.updateDB(db, "BMS_BILL_LADING", user);
			//检查提单下的所有提单状态是否已经完成申报
			String sql = "SELECT M.f_status as m_status,B.f_status,M.trade_type FROM bms_manifest_hd M,(select manifest_no,f_status from bms_bill_lading where f_status<'3') B WHERE M.manifest_no=B.manifest_no(+) AND M.manifest_no='"+escapeSql(mNo)+"'";
			DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
			if(!t.isEmpty()){
				t.next();
				if(t.getStringValue("m_status").equals("0") && mNo.startsWith("ME") && t.getStringValue("trade_type").equals("2")){//该情况下不更新舱单状态
					
				}else{
					if(t.getValue("f_status")==null){
						db.setSqlStr("pk","manifest_no='"+escapeSql(mNo)+"'");
						trans.updateDB(db, "BMS_MANIFEST_HD",user);
					}else{
					    	if(t.getStringValue("m_status").equals("1")){
					    		db.setSqlStr("pk","manifest_no='"+escapeSql(mNo)+"'");
					    		db.isEmpty();
					    		db.next();
					    		db.setValue("f_status","2");//完成申报，待确认总金额
					    		trans.updateDB(db, "BMS_MANIFEST_HD",user);
					    	}
					}
				}
			}
			trans.commit();
			flowCtrl.getCurrentReq().setAttribute("infomsg","inf206");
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
	
    private void doGetCts(ServletCtrlUtil flowCtrl){
    	try{
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals(""))
    			throw new UserException("err112");
    		String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+escapeSql(blNo)+"'";
    		DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
    		if(db_m.isEmpty())
    			throw new UserException("err110");
    		db_m.next();
    		String manifestNo = db_m.getStringValue("manifest_no");
    		String sql = "SELECT R.*,S.fare_name,NVL(N.payer,R.payer) as payer" +
    		" FROM fms_fare_record R,fms_fare_setup S,fms_pay_note N" +
    		" WHERE R.fare_cd=S.fare_cd AND R.note_no=N.note_no(+)" +
    		" AND R.container_no is not null" +
    		" AND ';'||R.bl_no like '%;"+escapeSql(blNo)+";%'" +
    		" and R.manifest_no='"+escapeSql(manifestNo)+"'" +
    		" ORDER BY R.container_no,R.payer,R.fare_cd";
    		DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
    		flowCtrl.getCurrentReq().setAttribute("fareList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
    
    public void doGetEirs(ServletCtrlUtil flowCtrl){
    	try{
    		String mNo = (String)flowCtrl.getCurrentReq().getAttribute("mNo");
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals("")) throw new UserException("err112");
    		BmsBillLadingBean bean = new BmsBillLadingBean();
			String eir_Lst = bean.getEirLstOfBLforQ(blNo);
    		String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no " +
    				"FROM yms_equipment_receipt E,gen_container G " +
    				"WHERE E.container_no=G.container_no AND E.status!='L' " +
    				"AND (E.req_no in ("+eir_Lst+") or E.bl_no='"+escapeSql(blNo)+"')";
			if(mNo.indexOf("E")>-1){
				String sql_t = "select trade_type from bms_manifest_hd where manifest_no = '"+escapeSql(mNo)+"'";
				DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
				if(!db_t.isEmpty()){
					db_t.next();
					if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
						sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no " +
		    			"FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y "+
		    			"WHERE E.container_no=G.container_no AND E.status!='L' " +
		    			"AND (E.req_no in ("+eir_Lst+") or E.bl_no='"+escapeSql(blNo)+"')"+
		    			" AND E.req_no=Y.req_no(+) and pass_reason='S'";
						sql += " order by pass_in_time";
					}
				}
			}
			DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			if(!db.isEmpty()){
				db.addField("dest",0);
				DBSets t = null;
				while(db.next()){
					sql = "SELECT address FROM yms_er_destination WHERE req_no='"+escapeSql(db.getStringValue("req_no"))+"'";
					t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
					if(!t.isEmpty()){
						String address = "";
						while(t.next())
							address += t.getStringValue("address");
						db.setValue("dest",address);
					}
				}
			}
			flowCtrl.getCurrentReq().setAttribute("eirList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			myLog.log(LogLevel.SEVERE, ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
    
    public void doChangePayer(ServletCtrlUtil flowCtrl){
    	DBTranscation trans = null;
    	try{
    		String payer = (String)flowCtrl.getCurrentReq().getAttribute("payer");
    		String[] recordNos = (String[])flowCtrl.getCurrentReq().getAttribute("recordNos");
    		
    		if(payer == null || recordNos == null) throw new UserException("err112");
    		String user = flowCtrl.getCurrUserID();
    		trans = DBTranscation.getInstance();
    		String rs = "('";
    		for(int i=0;i<recordNos.length;i++)
    			rs += escapeSql(recordNos[i])+"','";
    		rs = rs.substring(0,rs.length()-2)+")";
    		DBSets fDb = null;
    		fDb = new DBSets();
    		fDb.addPkField("record_no",10);
			fDb.addField("payer",0);
			fDb.newRecord();
			fDb.setSqlStr("record_no","status<'2' AND payer!='"+escapeSql(payer)+"' AND record_no in "+rs);
			fDb.setValue("payer",payer);
			trans.updateDB(fDb, "FMS_FARE_RECORD", user);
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
    
    public void doReCompute(ServletCtrlUtil flowCtrl){
    	try{
    		String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
    		if(blNo == null || blNo.equals("")) throw new UserException("err112");
    		
    		String fareType = flowCtrl.getParameter("fare_type");
    		
    		if(fareType.equals("Z")) fareType = "('Z')";
    		else if(fareType.equals("G")) fareType = "('G')";  
    		else if(fareType.equals("O")) fareType = "('O')";
    		else fareType = "('Z','G','O')";
    		
    		String sqlStr = "Select B.*,C.chn_name as company_name,S.chn_name as ship_name," +
    		"M.voyage_no, M.f_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count " +
    		"FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no " +
    		"AND M.ship_id=S.ship_id(+) AND B.bl_no = '"+escapeSql(blNo)+"'";
    		DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
    		if(db.isEmpty()) throw new UserException(
    		"err110");
    		db.next();
    		if(!db.getStringValue("dt_type").equals("E")){
    			db.addField("cargo_desc",0);
    			DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), 
				"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+escapeSql(blNo)+"'");
    			if(!t.isEmpty()){
    				t.next();
    				String cargoDesc = t.getStringValue("goods_desc");
    				while(t.next())
    					cargoDesc += "/"+t.getStringValue("goods_desc");
    				db.setValue("cargo_desc", cargoDesc);
    			}
    		}
    		flowCtrl.getCurrentReq().setAttribute("bl", db);
    		
    		String sql_m = "select manifest_no from bms_bill_lading where bl_no='"+escapeSql(blNo)+"'";
    		DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
    		if(db_m.isEmpty())
    			throw new UserException("err110");
    		db_m.next();
    		String manifestNo = db_m.getStringValue("manifest_no");
    		
    		sqlStr = 
    		"SELECT status,R.container_no,S.fare_name,R.fare_value FROM fms_fare_record R,fms_fare_setup S " +
    		"WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  " +
    		"bl_no='"+escapeSql(blNo)+";' " +
    		"AND S.opa_type in "+fareType+" and R.manifest_no='"+escapeSql(manifestNo)+"'";
    		sqlStr += " union (" + sqlStr.replaceAll("fms_fare_record","fms_fare_record_bak") + ")";
    		
    		DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
    		if(!t.isEmpty()){
    			String errmsg = "";
    			while(t.next())
    				errmsg += "柜号"+t.getStringValue("container_no")+",费用"+t.getStringValue("fare_name")+",金额"+t.getStringValue("fare_value")+";";
    			flowCtrl.getCurrentReq().setAttribute("errmsg","提单"+blNo+"的"+fareType+"类费用存在状态是"+t.getStringValue("status")+">1的记录，不能重新核算："+errmsg);
    		}else{
    			DBSets fd = new DBSets();
    			fd.addPkField("pk",0);
    			fd.newRecord();
				fd.setSqlStr("pk","bl_no = '"+escapeSql(blNo)+";'" +
				  	         " AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in "+fareType+")");
				DBTools.deleteDB(fd, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				
				fd.addField("bl_no",0);
				sqlStr = "SELECT status FROM fms_fare_record R,fms_fare_setup S " +
				"WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  " +
				"';'||bl_no like '%;"+escapeSql(blNo)+";%' " +
				"AND S.opa_type in "+fareType+" and R.manifest_no='"+escapeSql(manifestNo)+"'";
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				if(t.isEmpty()){
					fd.setSqlStr("pk","';'||bl_no like '%;"+escapeSql(blNo)+";%'" +
							" AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in "+fareType+")");
					DBTools.deleteDB(fd, "FMS_FARE_RECORD", flowCtrl.getCurrUserID());
				}
    			//需要重新生成账单
				String payer = flowCtrl.getParameter("payer");
				sqlStr = "SELECT company_id FROM gen_company WHERE chn_name='"+escapeSql(payer)+"'";
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
				t.isEmpty();
				t.next();
				t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"), fareType);
				String company = db.getStringValue("company_name");
				db.setValue("company_name",payer);
				DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());
				fComputer.doCompute(db, payer, t, flowCtrl.getCurrUserID(), ct);
				db.setValue("company_name",company);
    		}
    		
    		//客服费用记录，并关联设备交接单号
    		sqlStr = "SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
    				",B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading" +
    				" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
    				"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
    				"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"'" +
    				"order by B.status,B.payer,S.fare_cd";
    		sqlStr = "select B.*,E.req_no from ("+sqlStr+") B, " +
    				"(select req_no,container_no from yms_equipment_receipt E where bl_no = '"+escapeSql(blNo)+"' AND (E.C_FARE='1' OR E.SELF='O')" +
    				" AND E.status!='L') E " +
    				"where B.container_no=decode(B.container_no,'','',E.container_no(+))" +
    				" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))";
   		
    		String sql_type = "select manifest_type from bms_manifest_hd where manifest_no='"+escapeSql(manifestNo)+"'";
        	DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_type);
        	if(!db_type.isEmpty()){
        		db_type.next();
        		if(db_type.getStringValue("manifest_type").startsWith("E")){
        			sqlStr = "SELECT B.*,'' AS REQ_NO FROM " +
        					"(SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
        					",B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading" +
        					" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
        					"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
        					"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"' " +
        					"order by B.status,B.payer,S.fare_cd) B " +
        					"union ("+sqlStr+")";
        				
        		}else{//不是进口舱单
        			sqlStr = "SELECT B.*,'' AS REQ_NO FROM (" +
        					"SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type" +
        					",B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading" +
        					" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;"+escapeSql(blNo)+";%' " +
        					"and B.manifest_no='"+escapeSql(manifestNo)+"' " +
        					"and bms_bill_lading.bl_no='"+escapeSql(blNo)+"' " +
        					"order by B.status,B.payer,S.fare_cd) B ";
        		}
        		flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));
			}
        	
        	sqlStr +="union ("+sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ", "fms_fare_record_customer_bak ")+")";//同时查找历史备份记录
        	sqlStr = "SELECT * FROM ("+sqlStr+") order by payer,fare_cd,f_status,record_no";
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);	
			
			if(!db.isEmpty() && db != null){
				db.addField("address",0);
				DBSets addr = null;
				while(db.next()){
					if(!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no") != null){
						sqlStr = "SELECT address FROM yms_er_destination WHERE req_no='"+escapeSql(db.getStringValue("req_no"))+"'";
						addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next())
								address += addr.getStringValue("address");
							db.setValue("address",address);
						}
					}
				}
			}

			flowCtrl.getCurrentReq().setAttribute("fareList", db);
			flowCtrl.toNextPage();
    	}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}catch(Exception ex){
			myLog.log(LogLevel.SEVERE, ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();
		}
    }
}
