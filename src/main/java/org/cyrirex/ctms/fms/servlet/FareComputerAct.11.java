package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.logging.LogLevel;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.servlet.http.HttpSession;

public class FareComputerAct extends ActionServlet {
	
    // 将值写入 SQL 字符串常量时，单引号需成对书写
    private static String literal(String value) {
        return value == null ? null : value.replace("'", "''");
    }
	
    //确认账费(客服)
    private void doConfirm_for_CS(ServletCtrlUtil flowCtrl)
    {
    	String sql = "";
    	DBSets db=((DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"));    	
    		DBSets payNote = (DBSets)flowCtrl.getCurrentReq().getAttribute("payNote_for_CS");    		
    		if(!db.isEmpty()){
    			db.next();    			    			
    			if(!db.getStringValue("company").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")
					.append(") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ")
					.append("(select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")					
					.append(") or r.payer = '").append(literal(db.getStringValue("payer")))
					.append("')").toString();
    			} else if(!db.getStringValue("payer").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.payer='").append(literal(db.getStringValue("payer"))).append("'").toString();
    			}
    			if(!db.getStringValue("io_type").equals("")) {
    				if(db.getStringValue("io_type").equals("O")){
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no is null").toString();
    				}else{
    					sql = new StringBuffer(sql).
    							append(" AND r.manifest_no like 'M").append(literal(db.getStringValue("io_type"))).append("%'").toString();	    					    				
    				}    				
    			}
    			if(!db.getStringValue("manifest_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no='").append(literal(db.getStringValue("manifest_no"))).append("'").toString();    				
    			}
    			if(!db.getStringValue("ship_id").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").append(literal(db.getStringValue("ship_id"))).append("' AND voyage_no like '%").append(literal(db.getStringValue("voyage_no"))).append("%')").toString();
    			}
    			if(!db.getStringValue("bl_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.bl_no like '%").append(literal(db.getStringValue("bl_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("voucher_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.voucher_no='").append(literal(db.getStringValue("voucher_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("opa_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND s.opa_type='").append(literal(db.getStringValue("opa_type"))).append("'").toString();
    			}
    			if(!db.getStringValue("note_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.note_no like '").append(literal(db.getStringValue("note_no"))).append("%'").toString();
    			}
    			// fare_cd_sel 为以分号结尾的费目代码列表
    			String tmp = db.getStringValue("fare_cd_sel");   			
    			if(!tmp.equals("")){
    				tmp = new StringBuffer("'").
    					append(literal(tmp.substring(0,tmp.length()-1))).
    					append("'").toString();
    				tmp = tmp.replaceAll(";","','");    			
    				sql = new StringBuffer(sql).append(" AND r.fare_cd in (").append(tmp).append(")").toString();	
    			}	
    			if(!db.getStringValue("container_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.container_no like '").append(literal(db.getStringValue("container_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("start_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) >= to_date('").append(literal(db.getStringValue("start_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("end_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) <= to_date('").append(literal(db.getStringValue("end_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("no_zero_fare").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.fare_value < 0 or r.fare_value > 0)").toString();
    			}
    			if(!db.getStringValue("status").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.status in ('0','1')").toString();
    			}
    			if(!db.getStringValue("user_flag").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").toString();
    			}
    			// 选中的费目，取 '/' 之前的费目代码
    			String fareCd[] = flowCtrl.getCurrentReq().getParameterValues("farechk");    			            
                if (fareCd != null && fareCd.length > 0) {
                	sql = new StringBuffer(sql).append("AND r.fare_cd in ('").append(fareCd[0].substring(0,fareCd[0].indexOf('/')).replace("'", "''")).append("'").toString();            
                	for (int i = 1; i < fareCd.length; i++)            
                		sql = new StringBuffer(sql).append(",'").append(fareCd[i].substring(0, fareCd[i].indexOf('/')).replace("'", "''")).append("'").toString();
                	sql = new StringBuffer(sql).append(")").toString();
                } 
                sql = new StringBuffer("SELECT r.*,s.fare_name||'(客服)' as fare_name,g.chn_name as ship_name FROM fms_fare_record_customer r,fms_fare_setup s,bms_manifest_hd m,gen_ship g WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+)").
						append(" AND r.note_no is null ").append(sql).append(" ORDER BY r.fare_cd").toString();				    		      
    		}   
    		preConfirmFare_for_CS(flowCtrl, sql, payNote);
    		flowCtrl.toNextPage();    	    		    		
    }
    
    //根据条件查询所有的账费信息(客服)
    private void doQueryFares_for_CS(ServletCtrlUtil flowCtrl){
    	String sql = "";
    	// 获取查询条件
    	DBSets db=((DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS"));    	
    		if(!db.isEmpty()){    			
    			db.next(); 
    			if(!db.getStringValue("fare_cd").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.fare_cd in ('").append(literal(db.getStringValue("fare_cd"))).append("')").toString();
    			}
    			if(!db.getStringValue("note_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.note_no='").append(literal(db.getStringValue("note_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("company").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")
					.append(") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in ")
					.append("(select shot_name from GEN_COMPANY where shot_name='")
					.append(literal(db.getStringValue("payer"))).append("' or chn_name ='")
					.append(literal(db.getStringValue("payer"))).append("')")					
					.append(") or r.payer = '").append(literal(db.getStringValue("payer")))
					.append("')").toString();
    			} else if(!db.getStringValue("payer").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.payer='").append(literal(db.getStringValue("payer"))).append("'").toString();
    			}
    			if(!db.getStringValue("io_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no like 'M").append(literal(db.getStringValue("io_type"))).append("%'").toString();
    			}
    			if(!db.getStringValue("manifest_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no='").append(literal(db.getStringValue("manifest_no"))).append("'").toString();    				
    			}
    			if(!db.getStringValue("ship_id").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.manifest_no in (SELECT manifest_no FROM bms_manifest_hd WHERE ship_id='").append(literal(db.getStringValue("ship_id"))).append("' AND voyage_no like '%").append(literal(db.getStringValue("voyage_no"))).append("%')").toString();
    			}
    			if(!db.getStringValue("bl_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.bl_no like '%").append(literal(db.getStringValue("bl_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("voucher_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.voucher_no='").append(literal(db.getStringValue("voucher_no"))).append("'").toString();
    			}
    			if(!db.getStringValue("money_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.money_type='").append(literal(db.getStringValue("money_type"))).append("'").toString();	    					    				    					    				
    			}    			
    			if(!db.getStringValue("opa_type").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND s.opa_type='").append(literal(db.getStringValue("opa_type"))).append("'").toString();
    			}
    			if(!db.getStringValue("container_no").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND r.container_no like '").append(literal(db.getStringValue("container_no"))).append("%'").toString();
    			}
    			if(!db.getStringValue("start_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) >= to_date('").append(literal(db.getStringValue("start_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("end_date").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND trunc(r.fare_date) <= to_date('").append(literal(db.getStringValue("end_date"))).append("','YYYY-MM-DD')").toString();
    			}
    			if(!db.getStringValue("status").equals("")) {
    				if(!db.getStringValue("status").equals("A"))
    					sql = new StringBuffer(sql).
    							append(" AND r.status in ('").append(literal(db.getStringValue("status"))).append("')").toString();
    				else
    					sql = new StringBuffer(sql).
		    					append(" AND r.status <> 'C'").toString();
    			}
    			if(!db.getStringValue("no_zero_fare").equals("")) {
    				sql = new StringBuffer(sql).
    						append(" AND (r.fare_value < 0 or r.fare_value > 0)").toString();
    			}
                sql = new StringBuffer("SELECT r.payer,r.money_type,r.fare_value,r.condition,r.container_no,r.bl_no,r.fare_date,r.fare_cd,r.status,r.manifest_no,r.note_no,r.record_no,'fms_fare_record_customer' as t_name,s.fare_name||'(客服)' as fare_name,g.chn_name as ship_name,r.user_id FROM fms_fare_record_customer r,fms_fare_setup s,bms_manifest_hd m,gen_ship g WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+)").append(" ").
                	append(sql).append(" ").toString();		
    			 
    				if(!db.getStringValue("user_flag").equals("")) {
    	    			sql = new StringBuffer("select r.* from (").
    	    					append(sql).
    	    					append(") r,fms_pay_note_customer p where r.note_no=p.note_no(+)").
    	    					append(" and (r.user_id in (select user_id from sys_users where company_id is null) or r.user_id='CTMS')").toString();
    	    			
    	    			sql = new StringBuffer(sql).append(" AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)" +
    	    					" or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)").toString();
    	    			    	    	    				
    				}	    				
    			// 合并业务账费的查询结果
    			sql = new StringBuffer(sql).append(" union (").
    			append(sql.replaceAll("_customer","").replaceAll("客服","业务")).append(")").toString();
    			sql = new StringBuffer("select * from (").
					append(sql).append(") ORDER BY payer,manifest_no,bl_no,container_no").toString();
    		}   		
                try
                {                
                    // 执行查询,查询结果存入request对象
                    flowCtrl.getCurrentReq().setAttribute("fareList",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
                    flowCtrl.toNextPage();
                } catch (UserException ue) // 出错则设置错误信息，进入错误页面
                {
                    flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
                    flowCtrl.toErrorPage();
                }  
    }
    
    //账单待确认
    private void doWaitConfirm_for_CS(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();

            DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
            if(payNote != null && !payNote.isEmpty()){
                Enumeration e = payNote.getFieldNames();
                String fName;
                while (e.hasMoreElements()) {
                    fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
                payNote.isPK("note_no");
                payNote.needUpdate("submit_date");
                payNote.needUpdate("submit_user");
                payNote.needUpdate("status");
                payNote.isEmpty();
                payNote.next();
                payNote.setSqlStr("submit_date", "SYSDATE");
                payNote.setValue("submit_user", user);
            
                payNote.setValue("status", "5");
            
                DBTools.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);
            }
            payNote = (DBSets) session.getAttribute("payNote");
            if(payNote != null && !payNote.isEmpty()){
                Enumeration e = payNote.getFieldNames();
                String fName;
                while (e.hasMoreElements()) {
                    fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
                payNote.isPK("note_no");
                payNote.needUpdate("submit_date");
                payNote.needUpdate("submit_user");
                payNote.needUpdate("status");
                payNote.isEmpty();
                payNote.next();
                payNote.setSqlStr("submit_date", "SYSDATE");
                payNote.setValue("submit_user", user);
            
                payNote.setValue("status", "5");
            
                DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);                
            }
           
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");            
            flowCtrl.getCurrentReq().setAttribute("retVal","OK");
            flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE,ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
    
    //客服反馈
    private void doCustomerFeedback_for_CS(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();            
            DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
            
            //付款通知单不能为空
            if(payNote == null || payNote.isEmpty()){
                throw new UserException("err112");
            }
            payNote.isPK("note_no");
            payNote.addField("feedback_date", 20);
            payNote.addField("feedback_user", 0);
            payNote.next();            
            payNote.setSqlStr("feedback_date", "SYSDATE");
            payNote.setValue("feedback_user", user);           
            DBTools.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);           
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");            
            flowCtrl.getCurrentReq().setAttribute("retVal","OK");
            flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE,ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
    
    //根据条件查询付款通知单（客服）
    private void doCustomerPayList_for_CS(ServletCtrlUtil flowCtrl) {
    	String company = flowCtrl.getCurrCompany(); 
    	try {   		
    		if(company != null && company.length() > 1){    	    		
    			Hashtable hs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");
    			String sql = new StringBuffer("SELECT * FROM fms_pay_note_customer WHERE payer in (SELECT chn_name FROM gen_company WHERE company_id like '")
    				.append(literal(company.substring(0,company.length()-1))).append("%')").toString();    				
    			String status = (String)hs.get("status");
    			if(status != null)
    				sql = new StringBuffer(sql).append(" AND status = '").append(literal(status)).append("'").toString();
    			String tmp = (String)hs.get("from_date");
    			if(tmp != null && !"5".equalsIgnoreCase(status))
    				sql = new StringBuffer(sql).append(" AND create_date >= to_date('").append(literal(tmp)).append("','yyyy-mm-dd')").toString();
    			tmp = (String)hs.get("to_date");
    			if(tmp != null && !"5".equalsIgnoreCase(status))
    				sql = new StringBuffer(sql).append(" AND create_date <= to_date('").append(literal(tmp)).append("','yyyy-mm-dd')").toString();
    			
    			sql = new StringBuffer(sql).append(" union (").
        		append(sql.replaceAll("_customer","")).append(")").toString();
    			flowCtrl.getCurrentReq().setAttribute("payList_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));	
    		}
         	flowCtrl.toNextPage();
			} catch (UserException ue) {
				flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
				flowCtrl.toErrorPage();
			}   		
    }
}
