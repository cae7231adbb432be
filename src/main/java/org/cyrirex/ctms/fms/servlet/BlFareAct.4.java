package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.ctms.yms.eir.YmsReceiptBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet {
	//计费类
	public FareComputer fComputer = new FareComputer();
    
	//-- 重新计算费用
	public void recomputeCV(ServletCtrlUtil flowCtrl){			

		try{
			/** 取得参数 **/
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			
			if(blNo == null || blNo.equals("")){
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
		    
		    
		    /** 取得提单信息 **/
		    String sqlStr = new StringBuffer("Select ")
		                  .append("B.*,")
		                  .append("C.chn_name as company_name,")
		                  .append("S.chn_name as ship_name,")
		                  .append("M.voyage_no, ")
		                  .append("M.f_status as m_status,")
		                  .append("M.manifest_type,")
		                  .append("NVL(M.ar_date,M.st_date) as bl_date,")
		                  .append("M.upload_count ")
		                  .append("FROM ")
		                  .append("bms_bill_lading B,")
		                  .append("gen_company C,")
		                  .append("bms_manifest_hd M,")
		                  .append("gen_ship S ")
		                  .append("WHERE ")
		                  .append("B.company_id=C.company_id ")
		                  .append("AND B.manifest_no = M.manifest_no ")
		                  .append("AND M.ship_id=S.ship_id(+) ")
		                  .append("AND B.bl_no = '").append(blNo).append("'").toString();
		    
		    DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    
		    if(db.isEmpty()){
		    	throw new UserException("err110");
		    }
		    
		    db.next();
		    
		    if(!db.getStringValue("dt_type").equals("E")){
		        db.addField("cargo_desc",0);
		        DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNo).append("'").toString());
		        if(!t.isEmpty()){        		    
		            t.next();
		            String cargoDesc = t.getStringValue("goods_desc");
		            while(t.next()) {
		            	cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
		            }
		            db.setValue("cargo_desc",cargoDesc);
		        }
		    }
		    
		    flowCtrl.getCurrentReq().setAttribute("bl",db);

		    //-- 取得所有相关箱号
		    BmsBillLadingBean bean_bl = new BmsBillLadingBean();
		    String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo); //费用查询
		    			    		    
		    String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no")
		                      .append(" FROM yms_equipment_receipt E,gen_container G")
		                      .append(" WHERE E.container_no=G.container_no")
		                      .append(" AND E.status!='L' and")		                      
		                      .append(" (E.req_no in (").append(eir_Lst).append(")")
		                      .append(" or E.bl_no = '").append(blNo)
		                      .append("')")
		                      .toString();
		    String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'").toString();
		    DBSets db_t = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_t);
		    if(db_t.isEmpty())	throw new UserException("err110");
		    db_t.next();
			if(db_t.getStringValue("manifest_no").indexOf("E")>-1){
				if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
					sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no")
					.append(" FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y")
					.append(" WHERE E.container_no=G.container_no")
					.append(" AND E.status!='L' and")		                      
					.append(" (E.req_no in (").append(eir_Lst).append(")")
					.append(" or E.bl_no = '").append(blNo)
					.append("')")
					.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
					.toString();
					sql+=" order by pass_in_time";
				}					
			}			    
		    
		    DBSets db_eir = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
		    /** 处理自提和委托运输情况 **/
		    String infomsg = "";
		    if(!db_eir.isEmpty()){
   		        while(db_eir.next()){		        
			        //计费
			        String v_company = db_eir.getStringValue("v_company");//费用委托单位 
			        if(v_company.equalsIgnoreCase("") || v_company == null){
			        	YmsReceiptBean eir = new YmsReceiptBean();
			        	eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
			        	v_company = eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
		        	} 
			        if((v_company.equalsIgnoreCase("") || v_company == null) && db_eir.getStringValue("self").equalsIgnoreCase("S")){
			        	v_company = db_eir.getStringValue("consignee");
			        }
			        if(!v_company.equalsIgnoreCase("") && v_company != null){
			        	fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());          	
		        	}
				   infomsg = fComputer.FARE_COMPUTER_TIPS;
		        }
		    }
		    
            //-- 取得提单所属的单证号
            String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='")
            .append(blNo)
            .append("'").toString();
		    DBSets db_m = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql_m);
		    if(db_m.isEmpty())	throw new UserException("err110");
		    db_m.next();
		    String manifestNo = db_m.getStringValue("manifest_no").replaceAll("'", "''");
		    /** 构造费用主信息 **/
	    	sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
			.append("and B.manifest_no='").append(manifestNo).append("' ")
			.append("and bms_bill_lading.bl_no='").append(blNo).append("'")	            
			.append("order by B.status,B.payer,S.fare_cd").toString();
	    	//包装一下，把req_no这个字段加进去
			sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr)
			.append(") B, ")
			.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo)
			.append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
			.append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
			.append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
			.toString();				
			
			//根据单证类型构造费用查询
			DBSets db_type = DBTools.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
			if(!db_type.isEmpty()){
				db_type.next();
				if(db_type.getStringValue("manifest_type").startsWith("E")){						
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.append("union (").append(sqlStr).append(")").toString();
				}
				else{
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.toString();
				}
				flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));				
			}    
		    sqlStr = new StringBuffer(sqlStr).append("union (")//查询历史费用
		    .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ")
		    .replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak "))
		    .append(")").toString();
		    sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
			
			//填充地址字段
			if(!db.isEmpty() && db != null){
				db.addField("address",0);
				DBSets addr=null;
				while(db.next()){					
					if(!(db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no") == null)){
						sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replaceAll("'", "''")).append("'").toString();
						addr = DBTools.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next()){
								address=new StringBuffer(address).append(addr.getStringValue("address")).toString() ;
							}
							db.setValue("address",address);
						}
					}
				}
			}
			flowCtrl.getCurrentReq().setAttribute("fareList",db);
			flowCtrl.getCurrentReq().setAttribute("infomsg",infomsg);
		    flowCtrl.toNextPage();
		}catch(UserException ue) {
		    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
		    ue.printStackTrace();
		    flowCtrl.toErrorPage();
		}catch(Exception ex){
		    myLog.log(LogLevel.SEVERE,ex.toString());
		    flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
		    flowCtrl.toErrorPage();
		}
	}
	//-- 老代码
	public void recomputeCV_oldversion(ServletCtrlUtil flowCtrl){			

		DBTranscation trans = null;
		
		try{
			/** 取得参数 **/
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			if(blNo == null || blNo.equals("")){
				throw new UserException("err112");
			}
			//转义单引号，防止SQL注入
			blNo = blNo.replaceAll("'", "''");
			
		    /** 新建Connection **/
		    trans = DBTranscation.getInstance();
		    
		    /** 取得提单信息 **/
		    String sqlStr = new StringBuffer("Select ")
		                  .append("B.*,")
		                  .append("C.chn_name as company_name,")
		                  .append("S.chn_name as ship_name,")
		                  .append("M.voyage_no, ")
		                  .append("M.f_status as m_status,")
		                  .append("M.manifest_type,")
		                  .append("NVL(M.ar_date,M.st_date) as bl_date,")
		                  .append("M.upload_count ")
		                  .append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
		                  .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND M.ship_id=S.ship_id(+) ")
		                  .append("AND B.bl_no = '").append(blNo).append("'").toString();
		    
		    DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    if(db.isEmpty()){
		    	throw new UserException("err110");
		    }
		    db.next();
		    if(!db.getStringValue("dt_type").equals("E")){
		        db.addField("cargo_desc",0);
		        DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='").append(blNo).append("'").toString());
		        if(!t.isEmpty()){        		    
		            t.next();
		            String cargoDesc = t.getStringValue("goods_desc");
		            while(t.next()) {
		            	cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
		            }
		            db.setValue("cargo_desc",cargoDesc);
		        }
		    }
		    flowCtrl.getCurrentReq().setAttribute("bl",db);
		    
		    //-- 取得所有相关箱号
		    BmsBillLadingBean bean_bl = new BmsBillLadingBean();
		    String eir_Lst = bean_bl.getEirLstOfBLforQ(blNo);
		    
		    String sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no")
		                      .append(" FROM yms_equipment_receipt E,gen_container G")
		                      .append(" WHERE E.container_no=G.container_no")
		                      .append(" AND E.status!='L' and")		                      
		                      .append(" (E.req_no in (").append(eir_Lst).append(")")
		                      .append(" or E.bl_no = '").append(blNo)
		                      .append("')")
		                      .toString();
		    String sql_t = new StringBuffer("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'").toString();
		    DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(), sql_t);
		    if(db_t.isEmpty())	throw new UserException("err110");
		    db_t.next();
			if(db_t.getStringValue("manifest_no").indexOf("E")>-1){
				if(db_t.getStringValue("trade_type").equalsIgnoreCase("2")){
					sql = new StringBuffer("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no")
					.append(" FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y")
					.append(" WHERE E.container_no=G.container_no")
					.append(" AND E.status!='L' and")		                      
					.append(" (E.req_no in (").append(eir_Lst).append(")")
					.append(" or E.bl_no = '").append(blNo)
					.append("')")
					.append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
					.toString();
					sql+=" order by pass_in_time";
				}					
			}			    
		    
		    DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(), sql);
		    
		    if(!db_eir.isEmpty()){
		        while(db_eir.next()){
			        //计费
			        String v_company = db_eir.getStringValue("v_company");//费用委托单位
			        if(v_company.equalsIgnoreCase("") || v_company == null){
			        	YmsReceiptBean eir = new YmsReceiptBean();
			        	eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
			        	v_company = eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
		        	} 
			        if((v_company.equalsIgnoreCase("") || v_company == null) && db_eir.getStringValue("self").equalsIgnoreCase("S")){
			        	v_company = db_eir.getStringValue("consignee");
			        }
			        if(!v_company.equalsIgnoreCase("") && v_company != null){
			        	fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());
		        	}
		        }
		    }
            
            //-- 取得提单所属的单证号
            String sql_m = new StringBuffer("select manifest_no from bms_bill_lading where bl_no='")
            .append(blNo)
            .append("'").toString();
		    DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(), sql_m);
		    if(db_m.isEmpty())	throw new UserException("err110");
		    db_m.next();
		    String manifestNo = db_m.getStringValue("manifest_no").replaceAll("'", "''");
		    
		    /** 构造费用主信息 **/
		    sqlStr = new StringBuffer("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
		    .append("and B.manifest_no='").append(manifestNo).append("' ")
		    .append("and bms_bill_lading.bl_no='").append(blNo).append("'")	            
		    .append("order by B.status,B.payer,S.fare_cd").toString();
		    //包装一下，把req_no这个字段加进去
		    sqlStr = new StringBuffer("select B.*,E.req_no from (").append(sqlStr)
		    .append(") B, ")
		    .append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo)
		    .append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
		    .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
		    .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
		    .toString();
			
			//根据单证类型构造费用查询
			DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
			if(!db_type.isEmpty()){
				db_type.next();
				if(db_type.getStringValue("manifest_type").startsWith("E")){
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.append("union (").append(sqlStr).append(")").toString();
				}
				else{
					sqlStr = new StringBuffer("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
					.append("and B.manifest_no='").append(manifestNo).append("' ")
					.append("and bms_bill_lading.bl_no='").append(blNo).append("' ")	            
					.append("order by B.status,B.payer,S.fare_cd) B ")
					.toString();
				}
				flowCtrl.getCurrentReq().setAttribute("manifest_type", db_type.getStringValue("manifest_type"));				
			}    

		    sqlStr = new StringBuffer(sqlStr).append("union (")//查询历史费用
		    .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ")
		    .replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak "))
		    .append(")").toString();
		    sqlStr = new StringBuffer("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no").toString();
		    db = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
		    
			//填充地址字段
			if(!db.isEmpty() && db != null){
				db.addField("address",0);
				DBSets addr=null;
				while(db.next()){					
					if(!(db.getStringValue("req_no").equalsIgnoreCase("") || db.getStringValue("req_no") == null)){
						sqlStr = new StringBuffer("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no").replaceAll("'", "''")).append("'").toString();
						addr = trans.getDBSets(flowCtrl.getCurrUserID(), sqlStr);
						if(!addr.isEmpty()){
							String address = "";
							while(addr.next()){
								address=new StringBuffer(address).append(addr.getStringValue("address")).toString() ;
							}
							db.setValue("address",address);
						}
					}
				}
			}
			
            flowCtrl.getCurrentReq().setAttribute("fareList",db);
			
		    trans.commit();
		    flowCtrl.toNextPage();
		    
		}catch(UserException ue) {
		    try{ trans.rollback(); }catch(Exception e) {}
		    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
		    ue.printStackTrace();
		    flowCtrl.toErrorPage();
		}catch(Exception ex){
		    try{ trans.rollback(); }catch(Exception e) {}
		    myLog.log(LogLevel.SEVERE,ex.toString());
		    flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
		    flowCtrl.toErrorPage();
		}
	}
}
