package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.StringUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.util.Hashtable;

import org.cyrirex.ctms.fms.FareComputer;

public class FareComputerAct extends ActionServlet{

	public FareComputer fComputer = new FareComputer();
	/**
	 * 
	 * 就是计算运费的
	 */
    private void doComputeManifest(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String mNo = (String)flowCtrl.getCurrentReq().getAttribute("manifest_no");
            fComputer.computeFaresByManifest(trans.getConn(), mNo,
                              flowCtrl.getCurrUserID(), flowCtrl.getCurrUserID(),"1");
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg","inf157");
            flowCtrl.getCurrentReq().setAttribute("infomsg",
                            fComputer.FARE_COMPUTER_TIPS + "\n#" + flowCtrl.getCurrentReq().getAttribute("infomsg"));
            flowCtrl.toNextPage();
        }
        catch(UserException ue) {
            try {
                trans.rollback();
            }
            catch(Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
        catch(Exception ex) {
            try {
                trans.rollback();
            }
            catch(Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }


	private void doQueryPayNote(ServletCtrlUtil flowCtrl) {
		DBSets sel=(DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
		Integer page = (Integer) flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy=(String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try{
			if(sel!=null && !sel.isEmpty())
			{
				sel.next();
				String sql="";				

				if(!sel.getStringValue("note_no").equals(""))			 sql+=" AND p.note_no like '"+sel.getStringValue("note_no")+"%'";
				if(!sel.getStringValue("company").equals("")){
					sql+= " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')"+")"+
						  " or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in "+
						  "(select shot_name from GEN_COMPANY where shot_name='"+sel.getStringValue("payer")+"' or chn_name ='"+sel.getStringValue("payer")+"')"+
						  ") or p.payer = '"+sel.getStringValue("payer")+"')";			
				}
				else if(!sel.getStringValue("payer").equals(""))		 sql+=" AND p.payer='"+sel.getStringValue("payer")+"'";		 
				if(!sel.getStringValue("ship_name").equals(""))  sql+=" AND p.ship_name like '"+sel.getStringValue("ship_name")+"%'";
				if(!sel.getStringValue("bl_no").equals(""))		 sql+= " AND p.bl_no like '%"+sel.getStringValue("bl_no") +"%'"; 
				if(!sel.getStringValue("pay_type").equals(""))   sql+=" AND p.pay_type = '"+sel.getStringValue("pay_type")+"'";
				if(!sel.getStringValue("io_type").equals(""))	 sql+=" AND p.note_no like '"+sel.getStringValue("io_type")+"%'";
				if(!sel.getStringValue("status").equals(""))	 sql+=" AND p.status in ('"+sel.getStringValue("status")+"')";
				else                                             sql+=" AND p.status <>'C'";
				           
				if(!sel.getStringValue("date_sel").equals("")){
					if(sel.getStringValue("date_sel").equals("0")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.ship_date) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.ship_date) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("1")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.create_date) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.create_date) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("2")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.last_modi_date) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.last_modi_date) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("3")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.pay_reg_time) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.pay_reg_time) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("4")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.balance_time) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.balance_time) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("5")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.submit_date) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.submit_date) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}else if(sel.getStringValue("date_sel").equals("6")){
						if(!sel.getStringValue("start_date").equals(""))
							sql+= " AND trunc(p.feedback_date) >= to_date('"+sel.getStringValue("start_date")+"','"+"YYYY-MM-DD"+"')";
						if(!sel.getStringValue("end_date").equals(""))
							sql+= " AND trunc(p.feedback_date) <= to_date('"+sel.getStringValue("end_date")+"','"+"YYYY-MM-DD"+"')";
					}	
				}
				if(!sel.getStringValue("user").equals("")){
					// users after the first "-" are excluded, the ones before it are included
					String user_Lst = sel.getStringValue("user");
					String user_notin_Lst = "";
					if(user_Lst.indexOf("-")>-1){
						user_notin_Lst = user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-","");
						user_Lst = user_Lst.substring(0,user_Lst.indexOf("-"));
					}
					String u=sel.getStringValue("user_type");
					if(user_Lst!=null&&!user_Lst.equalsIgnoreCase("")){
						user_Lst = user_Lst.replaceAll(",","','");						
						if(u.equals("0"))
							sql+=" AND create_user in ('"+user_Lst+"')";
						else if(u.equals("1"))
							sql+=" AND last_modi_user in ('"+user_Lst+"')";
						else if(u.equals("3"))
							sql+=" AND pay_reg_user in ('"+user_Lst+"')";
						else if(u.equals("4"))
							sql+=" AND balance_user in ('"+user_Lst+"')";
					}
					if(user_notin_Lst!=null&&!user_notin_Lst.equalsIgnoreCase("")){
						user_notin_Lst = user_notin_Lst.replaceAll(",","','");											
						if(u.equals("0"))
							sql+=" AND create_user not in ('"+user_notin_Lst+"')";
						else if(u.equals("1"))
							sql+=" AND last_modi_user not in ('"+user_notin_Lst+"')";
						else if(u.equals("3"))
							sql+=" AND pay_reg_user not in ('"+user_notin_Lst+"')";
						else if(u.equals("4"))
							sql+=" AND balance_user not in ('"+user_notin_Lst+"')";
					}
				}				
				sql+=" AND (NVL(last_modi_user,create_user) in (select user_id from sys_users where company_id is null) or NVL(last_modi_user,create_user)='CTMS' or NVL(last_modi_user,create_user) is null)";				
				if(orderBy!=null)
					orderBy=" ORDER BY "+orderBy;
				else
					orderBy=" ORDER BY p.create_date";
				sql="SELECT p.* FROM fms_pay_note p WHERE p.note_no IS NOT NULL"+sql;
				DBSets db = null;
				if (page!=null&&page.intValue()>0) {
					int rNum = DBTools.getCounts(sql);
					if (rNum > 15) {
						flowCtrl.getCurrentReq().setAttribute("record_sum",
								new Integer(rNum));
						if (orderBy != null)
							db = DBTools.getOrderPageSets(flowCtrl
									.getCurrUserID(), sql + orderBy, page);
						else
							db = DBTools.getPageSets(
									flowCtrl.getCurrUserID(), sql, page);
					} else {
						flowCtrl.getCurrentReq().removeAttribute("page");
						db = DBTools.getDBSets(flowCtrl.getCurrUserID(),
								sql + orderBy);
					}
				} else {
					db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql
							+ orderBy);
				}			
				flowCtrl.getCurrentReq().setAttribute("payList",db);
				flowCtrl.toNextPage();				
			}
			else
				throw new  UserException("err112");
			
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}	
		
	}
	
	private void doCustomerPayList(ServletCtrlUtil flowCtrl) {
		String company = flowCtrl.getCurrCompany();
		try{
			if(company!=null && company.length()>1){
				Hashtable hs = (Hashtable)flowCtrl.getCurrentReq().getAttribute("selCriteria");
				  String sql = "SELECT * FROM fms_pay_note WHERE payer in (SELECT chn_name FROM gen_company WHERE company_id like '"+company.substring(0,company.length()-1)+"%')";
  				  String status =	(String)hs.get("status"); 
				  if(status!=null) sql+=" AND status = '"+status+"'";
			      String tmp = (String)hs.get("from_date");
				  if(tmp!=null && !"5".equalsIgnoreCase(status))    sql+=" AND create_date >= to_date('"+tmp+"','yyyy-mm-dd')";
				  tmp = (String)hs.get("to_date");
				  if(tmp!=null && !"5".equalsIgnoreCase(status))    sql+=" AND create_date <= to_date('"+tmp+"','yyyy-mm-dd')";
				  sql+=" order by create_date desc";
	  		      flowCtrl.getCurrentReq().setAttribute("payList",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));				
			}
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}	
	}
	
	

	private void doCancelFare(ServletCtrlUtil flowCtrl) {
		String[] fares = (String[])flowCtrl.getCurrentReq().getAttribute("farechk");
		try{
			DBSets db = new DBSets();
			db.addField("status",1);
			db.addField("confirm_time",21);
			db.addPkField("fare_cd",0);
			db.newRecord();
			db.setValue("status","C");
			db.setSqlStr("confirm_time","SYSDATE");	
			String d = "";
			
			String tmp = (String)flowCtrl.getCurrentReq().getAttribute("blNo");
			if(StringUtil.noEmptyString(tmp)!=null){				
				if(fares!=null && fares.length>0)	{
					d+="SELECT record_no FROM fms_fare_record WHERE "+fares[0].replaceAll("(!blank)"," ")+" AND bl_no='"+tmp+"'";	
					for(int i=1;fares!=null&&i<fares.length;i++)
				    d+=" UNION SELECT record_no FROM fms_fare_record WHERE "+fares[i].replaceAll("(!blank)"," ")+" AND bl_no='"+tmp+"'";
				}
			}
			else{
				tmp = (String)flowCtrl.getCurrentReq().getAttribute("manifestNo");
				if(StringUtil.noEmptyString(tmp)==null){
					// no B/L and no manifest: the checked values are record numbers themselves
					d="'";
					for(int i=0;i<fares.length;i++)
						d+=fares[i]+"','";
					if(d.length()>2) d=d.substring(0,d.length()-2);
				}
				else if(fares!=null && fares.length>0){				
				    d+="SELECT record_no FROM fms_fare_record WHERE "+fares[0].replaceAll("(!blank)"," ")+" AND manifest_no='"+tmp+"'";
				    for(int i=1;fares!=null&&i<fares.length;i++)
					   d+=" UNION SELECT record_no FROM fms_fare_record WHERE "+fares[i].replaceAll("(!blank)"," ")+" AND manifest_no='"+tmp+"'";
				}
			}
			db.setSqlStr("fare_cd","status<'2' AND record_no in ("+d+")");
			DBTools.updateDB(db,"FMS_FARE_RECORD",flowCtrl.getCurrUserID());
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	
	   
}
