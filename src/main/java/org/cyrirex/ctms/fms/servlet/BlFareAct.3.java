package org.cyrirex.ctms.fms.servlet;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.ctms.yms.eir.YmsReceiptBean;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.sql.Timestamp;

import org.cyrirex.ctms.fms.FareComputer;

public class BlFareAct extends ActionServlet
 {
	public FareComputer fComputer = new FareComputer();
	public void doReCompute_oldversion(ServletCtrlUtil flowCtrl)
	{
		DBTranscation trans = null;
		try
		{                    
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			blNo = blNo.replace("'", "''");

			String fareType = flowCtrl.getParameter("fare_type");
			if (fareType.equals("Z"))
				fareType = "('Z')";
                        else if (fareType.equals("G"))
		                fareType = "('G')";
                        else if (fareType.equals("O"))
		                fareType = "('O')";
	                else
                                fareType = "('Z','G','O')";

			trans = DBTranscation.getInstance();
	
			//Get manifest info;
			String sqlStr = new StringBuffer()
				.append("Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.f_status as m_status,")
				.append("M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count ")
				.append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
			    .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no ")
                                .append("AND M.ship_id=S.ship_id(+) ")
				.append("AND B.bl_no = '").append(blNo).append("'")
				.toString();
			
			DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if ( db.isEmpty() )
				throw new UserException("err110");
			db.next();

			if (!db.getStringValue("dt_type").equals("E"))
	        {
                            // 在此添加货描信息
		            db.addField("cargo_desc",0);
		            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer()
                        		    .append("SELECT goods_desc FROM bms_bl_cargo_dt ").append("WHERE bl_no='")
		                            .append(blNo).append("'")
        		                    .toString());
		            if (!t.isEmpty())
                	    {
		              t.next();
                       	      String cargoDesc = t.getStringValue("goods_desc");
	                      while (t.next())
                     	          cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                     	   db.setValue("cargo_desc",cargoDesc);
		        }
	        }

			flowCtrl.getCurrentReq().setAttribute("bl", db);     
                        
			//Get fare list info;
                        String sql_m = new StringBuffer()
				.append("select manifest_no from bms_bill_lading ").append("where bl_no='").append(blNo).append("'")
				.toString();

			DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m);
			if ( db_m.isEmpty() )
				throw new UserException("err110");
			db_m.next();
			String manifestNo = db_m.getStringValue("manifest_no");
                    
			sqlStr = new StringBuffer()
				.append("SELECT status FROM fms_fare_record R,fms_fare_setup S ")
				.append("WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  bl_no='").append(blNo).append(";' ")
                                .append("AND S.opa_type in ").append(fareType).append(" and R.manifest_no='")
	                        .append(manifestNo).append("'")
				.toString();
			sqlStr = new StringBuffer(sqlStr)
				.append(" union (").append(sqlStr.replaceAll("fms_fare_record","fms_fare_record_bak")).append(")")
				.toString();
			DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if (t.isEmpty())
			{
				DBSets fd = new DBSets();
				fd.addPkField("pk",0);
				fd.newRecord();
                                fd.setSqlStr("pk",new StringBuffer().append("bl_no = '").append(blNo).append(";' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fareType).append(")")  
					.toString());
				trans.deleteDB(fd,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
				fd.addField("bl_no",0);
	        	sqlStr = new StringBuffer()
					.append("SELECT status FROM fms_fare_record R,fms_fare_setup S ")
					.append("WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND  ';'||bl_no like '%;").append(blNo).append(";%' ")
                                        .append("AND S.opa_type in ").append(fareType).append(" and R.manifest_no='")
                                        .append(manifestNo).append("'")
					.toString();
				t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
				if (t.isEmpty())	
				{
					fd.setSqlStr("pk",new StringBuffer()
                                                .append("';'||bl_no like '%;").append(blNo).append(";%' AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type in ").append(fareType).append(")")
						.toString());
					trans.deleteDB(fd,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
				}
				String payer = flowCtrl.getParameter("payer");
				sqlStr = new StringBuffer()
					.append("SELECT company_id FROM gen_company ")
					.append("WHERE chn_name='").append(payer == null ? null : payer.replace("'", "''")).append("'")
					.toString();
        		      	t = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
				t.isEmpty();
        		      	t.next();
        		      	t = fComputer.getFareStandard(t.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"),fareType);
        		      	String company = db.getStringValue("company_name");
        		      	db.setValue("company_name",payer);
                                // 在此添加捆货信息、如有则处理
				DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());
	        	      	fComputer.doCompute(db,payer,t,flowCtrl.getCurrUserID(),ct);
        	        	db.setValue("company_name",company);
			}       
                       
                        sqlStr = new StringBuffer()
				.append("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
				.append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                				.append("S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading")

				.append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ") 
				.append("and B.manifest_no='").append(manifestNo).append("' ")

				.append("and bms_bill_lading.bl_no='").append(blNo).append("'")
				.append("order by B.status,B.payer,S.fare_cd")
				.toString(); 
                                // 关联出入闸信息，取出对应的req_no
                                sqlStr = new StringBuffer()
				.append("select B.*,E.req_no from (").append(sqlStr).append(") B, ")
				.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
                                .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
                                .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
				.toString();                               
                                // 按舱单类型决定是否合并客服费用
                              DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer().append("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                              if (!db_type.isEmpty())
                               {
                                  db_type.next();
                                 if(db_type.getStringValue("manifest_type").startsWith("E"))
                                 {
                                 sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .append("union (").append(sqlStr).append(")")
                                         .toString();
                                 }
                               else{
                                   sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .toString();
                                 }
                                flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));  
                               }

                        
			sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")).append(")")   
			.toString();

			sqlStr = new StringBuffer()
				.append("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no")
				.toString();
			db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			// 取出其目的地地址
                        if(!db.isEmpty() && db!=null)
			{
                          db.addField("address",0);
                          DBSets addr = null;
                          while (db.next())
                          {
                            if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no")!=null)
                            {
				sqlStr = new StringBuffer()
					.append("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'")
					.toString();
				addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
   				if (!addr.isEmpty())
        	     	                {
                    	                 String address = "";
                            	         while(addr.next())
	                                   address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
        	                         db.setValue("address",address);
                     	                }
                            }
                          }
			}
			flowCtrl.getCurrentReq().setAttribute("fareList", db);     
			trans.commit();
			flowCtrl.toNextPage();
		}
		catch (UserException ue)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();		
		}
	}

	public void doOpen(ServletCtrlUtil flowCtrl)
	{
		DBTranscation trans = null;
		try
		{                    
			String blNo = (String)flowCtrl.getCurrentReq().getAttribute("blNo");//取提单号
			if (blNo == null || blNo.equals(""))
				throw new UserException("err112");
			String billNo = blNo;
			blNo = blNo.replace("'", "''");

                        BmsBillLadingBean bean_bl = new BmsBillLadingBean();
                        bean_bl.addBL2ProxysCtsFare(billNo,"0");
			trans = DBTranscation.getInstance();
	
			//Get manifest info;从提单表查询提单信息
			String sqlStr = new StringBuffer()
				.append("Select B.*,C.chn_name as company_name,S.chn_name as ship_name,M.voyage_no, M.f_status as m_status,")
				.append("M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count ")
				.append("FROM bms_bill_lading B,gen_company C,bms_manifest_hd M,gen_ship S ")
			    .append("WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no ")
                                .append("AND M.ship_id=S.ship_id(+) ")
				.append("AND B.bl_no = '").append(blNo).append("'")
				.toString();
			
			DBSets db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			if ( db.isEmpty() )//提单信息为空则报错
				throw new UserException("err110");
			db.next();

			if (!db.getStringValue("dt_type").equals("E")) //dt_type为E时不取现有货描
	        {
                            // 在此添加货描信息 取现有货描
		            db.addField("cargo_desc",0);
		            DBSets t = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer()
                        		    .append("SELECT goods_desc FROM bms_bl_cargo_dt ").append("WHERE bl_no='")
		                            .append(blNo).append("'")
        		                    .toString());
		            if (!t.isEmpty())
                	    {
		              t.next();
                       	      String cargoDesc = t.getStringValue("goods_desc");
	                      while (t.next())
                     	          cargoDesc = new StringBuffer(String.valueOf(cargoDesc)).append("/").append(t.getStringValue("goods_desc")).toString();
                     	   db.setValue("cargo_desc",cargoDesc);
		        }
	        }

			flowCtrl.getCurrentReq().setAttribute("bl", db);     
                        
			if (db.getStringValue("f_status").equals("0"))
			{
			         DBSets fStandard = fComputer.getFareStandard(db.getStringValue("company_id"),(Timestamp)db.getValue("bl_date"), "('Z','G','O')");
                                 // 获取捆货信息
                                 DBSets ct = fComputer.doGetBlCts(db,flowCtrl.getCurrUserID());               
				 fComputer.doCompute(db,db.getStringValue("company_name"),fStandard,flowCtrl.getCurrUserID(),ct);
			}

                        // 根据提单号查出对应的出入闸信息，并处理其费用
                         String eir_Lst = bean_bl.getEirLstOfBLforQ(billNo);//取此提单对应的eir列表

                       String sql = new StringBuffer()
                                  .append("SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no FROM yms_equipment_receipt E,gen_container G ")
                                  .append("WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNo).append("')")
                                  .toString();

			//仅仅EDI转关的成本费才要区分入出闸
		        String sql_t = new StringBuffer()
				.append("select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='").append(blNo).append("'")
				.toString();

			DBSets db_t = trans.getDBSets(flowCtrl.getCurrUserID(),sql_t);//根据提单号获得舱单号和贸易类型
			if ( db_t.isEmpty() )//查不到则报错
				throw new UserException("err110");
			db_t.next();

			if(db_t.getStringValue("manifest_no").indexOf("E")>-1)//如果为EDI提单且为散货
			{
			    if (db_t.getStringValue("trade_type").equalsIgnoreCase("2"))//如果为散货
			    {
			      sql = new StringBuffer()
                                  .append("SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y ")
                                  .append("WHERE E.container_no=G.container_no AND E.status!='L' and (E.req_no in (").append(eir_Lst).append(") or E.bl_no = '").append(blNo).append("')")
                                  .append(" AND E.req_no=Y.req_no(+) and pass_reason='S'")
                                  .toString();
			     sql = new StringBuffer(sql).append(" order by pass_in_time")//按入闸时间排序
                                  .toString();
			    }
			}

                       DBSets db_eir = trans.getDBSets(flowCtrl.getCurrUserID(),sql);
                       if (!db_eir.isEmpty())//如果有出入闸信息
		       {         
		         while (db_eir.next())//循环处理出入闸信息
	                 {
			   if (!db_eir.getStringValue("f_status").equalsIgnoreCase("0"))//如果是已收费的出入闸不处理
                             continue;

			   String v_company = db_eir.getStringValue("v_company");
                           if(v_company.equalsIgnoreCase("") || v_company==null)
                             {
                                YmsReceiptBean eir = new YmsReceiptBean();
                                eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
                                v_company =    eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
                              }
                           // 查原始受柜预报
                            if( (v_company.equalsIgnoreCase("") || v_company==null)  && db_eir.getStringValue("self").equalsIgnoreCase("S"))
                                 v_company=db_eir.getStringValue("consignee");  
		           if(!v_company.equalsIgnoreCase("") && v_company!=null)
			   {
			        fComputer.doComputeCV(db_eir.getStringValue("req_no"),v_company,flowCtrl.getCurrUserID());  
                           }
			 } //while (db_eir.next())	
	               } //if (!db_eir.isEmpty())
                        
                        String sql_m = new StringBuffer()
				.append("select manifest_no from bms_bill_lading ").append("where bl_no='").append(blNo).append("'")
				.toString();

			DBSets db_m = trans.getDBSets(flowCtrl.getCurrUserID(),sql_m);
			if ( db_m.isEmpty() )
				throw new UserException("err110");
			db_m.next();
			String manifestNo = db_m.getStringValue("manifest_no");
                       
                        sqlStr = new StringBuffer()
				.append("SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
				.append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                				.append("S.fare_name||'(客服)' as fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.cf_status as f_status FROM fms_fare_record_customer B,fms_fare_setup S,fms_pay_note_customer N ,bms_bill_lading")

				.append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ") 
				.append("and B.manifest_no='").append(manifestNo).append("' ")

				.append("and bms_bill_lading.bl_no='").append(blNo).append("'")
				.append("order by B.status,B.payer,S.fare_cd")
				.toString(); 
                                // 关联出入闸信息，取出对应的req_no
                                sqlStr = new StringBuffer()
				.append("select B.*,E.req_no from (").append(sqlStr).append(") B, ")
				.append("(select req_no,container_no from yms_equipment_receipt E where bl_no = '").append(blNo).append("' AND (E.C_FARE='1' OR E.SELF='O')").append(" AND E.status!='L') E ")
                                .append("where B.container_no=decode(B.container_no,'','',E.container_no(+))")
                                .append(" AND B.VOUCHER_NO=DECODE(B.VOUCHER_NO,'','',E.REQ_NO(+))")
				.toString();                               
                                // 按舱单类型决定是否合并客服费用
                              DBSets db_type = trans.getDBSets(flowCtrl.getCurrUserID(),new StringBuffer().append("select manifest_type from bms_manifest_hd where manifest_no='").append(manifestNo).append("'").toString());
                              if (!db_type.isEmpty())
                               {
                                  db_type.next();
                                 if(db_type.getStringValue("manifest_type").startsWith("E"))
                                 {
                                 sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .append("union (").append(sqlStr).append(")")
                                         .toString();
                                 }
                               else{
                                   sqlStr = new StringBuffer()
                                         .append("SELECT B.*,'' AS REQ_NO FROM (SELECT B.voucher_no,B.fare_value,B.fare_cd,B.user_id,B.status,B.condition,B.last_modi_time,B.record_time,")
                                         .append("B.confirm_time,B.container_no,B.record_no,B.fare_exp,B.fare_ref,B.money_type,B.note_no,")
                                         .append("S.fare_name,NVL(N.payer,B.payer) as payer,bms_bill_lading.f_status FROM fms_fare_record B,fms_fare_setup S,fms_pay_note N ,bms_bill_lading")
                                         .append(" WHERE S.fare_cd = B.fare_cd AND B.note_no=N.note_no(+) AND ';'||B.bl_no LIKE '%;").append(blNo).append(";%' ")
                                         .append("and B.manifest_no='").append(manifestNo).append("' ")
                                         .append("and bms_bill_lading.bl_no='").append(blNo).append("' ")
                                         .append("order by B.status,B.payer,S.fare_cd) B ")
                                         .toString();
                                 }
                                flowCtrl.getCurrentReq().setAttribute("manifest_type",db_type.getStringValue("manifest_type"));  
                               }

                        
			sqlStr = new StringBuffer(sqlStr).append("union (")
                        .append(sqlStr.replaceAll("fms_fare_record ","fms_fare_record_bak ").replaceAll("fms_fare_record_customer ","fms_fare_record_customer_bak ")).append(")")   
			.toString();

			sqlStr = new StringBuffer()
				.append("SELECT * FROM (").append(sqlStr).append(") order by payer,fare_cd,f_status,record_no")
				.toString();
			db = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
			// 取出其目的地地址
                        if(!db.isEmpty() && db!=null)
			{
                          db.addField("address",0);
                          DBSets addr = null;
                          while (db.next())
                          {
                            if (!db.getStringValue("req_no").equalsIgnoreCase("") && db.getStringValue("req_no")!=null)
                            {
				sqlStr = new StringBuffer()
					.append("SELECT address FROM yms_er_destination WHERE req_no='").append(db.getStringValue("req_no")).append("'")
					.toString();
				addr = trans.getDBSets(flowCtrl.getCurrUserID(),sqlStr);
   				if (!addr.isEmpty())
        	     	                {
                    	                 String address = "";
                            	         while(addr.next())
	                                   address = new StringBuffer(address).append(addr.getStringValue("address")).toString();
        	                         db.setValue("address",address);
                     	                }
                            }
                          }
			}
			flowCtrl.getCurrentReq().setAttribute("fareList", db);     
			trans.commit();
			flowCtrl.toNextPage();
		}
		catch (UserException ue)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
                        ue.printStackTrace();
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			try
			{	trans.rollback(); }
			catch (Exception e) {}
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
			flowCtrl.toErrorPage();		
		}
	}
 }
