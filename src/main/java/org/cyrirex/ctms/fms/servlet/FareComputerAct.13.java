package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import java.util.regex.Pattern;

public class FareComputerAct extends ActionServlet
{    
	/**
	 * Lists equipment receipts matching the customer-service criteria, optionally paged and
	 * sorted, excluding status L.
	 */
	private void doEirQuery_for_CS(ServletCtrlUtil flowCtrl)
	{	
		DBSets sel = (DBSets) flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");	
		Integer page = (Integer)flowCtrl.getCurrentReq().getAttribute("page");
		String orderBy = (String)flowCtrl.getCurrentReq().getAttribute("orderBy");
		try
		{
			// The criteria must hold at least one row. Otherwise the error page shows err112.
			if(sel == null || sel.isEmpty())
				throw new UserException("err112");				  
				  		
		    String sql = "";            		    
            // Only the first row of the criteria set is read.
            sel.next();            
            if(!sel.getStringValue("bl_no").equals(""))
				sql += " AND bl_no = '"+ sqlLiteral(sel.getStringValue("bl_no")) +"'";		
			
		   if(!sel.getStringValue("container_no").equals(""))
				sql += " AND container_no = '"+ sqlLiteral(sel.getStringValue("container_no")) +"'";
		   
		   if(!sel.getStringValue("ct_in_status").equals(""))
		    	sql += " AND ct_in_status = '"+ sqlLiteral(sel.getStringValue("ct_in_status")) +"'";
		   
           if(!sel.getStringValue("ct_out_status").equals(""))
		    	sql += " AND ct_out_status = '"+ sqlLiteral(sel.getStringValue("ct_out_status")) +"'";
		   
		   if(!sel.getStringValue("company").equals(""))	
				sql += " AND company_id like '"+ sqlLiteral(sel.getStringValue("company").substring(0,7)) + "%'";
			
		   if(!sel.getStringValue("v_company").equals(""))	
				sql += " AND v_company like '%"+ sqlLiteral(sel.getStringValue("v_company")) + "%'";
		   
		   if(!sel.getStringValue("fare_area").equals(""))	
				sql += " AND fare_area like '"+ sqlLiteral(sel.getStringValue("fare_area")) + "'";
		   
		   if(!sel.getStringValue("req_no").equals(""))	
				sql += " AND req_no like '%"+ sqlLiteral(sel.getStringValue("req_no")) + "%'";
		
		   if(!sel.getStringValue("self").equals(""))
		    	sql += " AND self = '"+ sqlLiteral(sel.getStringValue("self")) +"'";
		
			if(!sel.getStringValue("f_status").equals(""))
				sql += " AND cf_status = '"+ sqlLiteral(sel.getStringValue("cf_status")) +"'";
		   
			if(!sel.getStringValue("io_type").equals(""))
				sql += " AND req_type = '"+ sqlLiteral(sel.getStringValue("io_type")) +"'";
		   
		   // Dates must be YYYY-MM-DD. trunc makes both bounds cover whole days, so the end date
		   // is inclusive.
		   if(!sel.getStringValue("start_date").equals(""))
				sql += " AND trunc(req_date) >= to_date('"+ sqlLiteral(sel.getStringValue("start_date")) + "','" + "YYYY-MM-DD" + "')";
			
			if(!sel.getStringValue("end_date").equals(""))
				sql += " AND trunc(req_date) <= to_date('"+ sqlLiteral(sel.getStringValue("end_date")) + "','" + "YYYY-MM-DD" + "')";		
			
			sql += " AND E.status!='L'";
					    
			// orderBy is concatenated without quoting, so it is used only when the whole string
			// matches ORDER_BY_LIST.
			if(orderBy != null && ORDER_BY_LIST.matcher(orderBy).matches())
				orderBy = " ORDER BY "+orderBy;	
			else
				orderBy = " ORDER BY req_no";
						
			if(sql.length()==0)
			{
				sql = "req_no like 'E"+DateUtil.getNowStr("yyMMdd")+"%'";	
			}
			else
			{
				// drop the leading " AND "
				sql = sql.substring(5);
			}							
		    
			sql = "SELECT E.* FROM yms_equipment_receipt E WHERE "+sql+orderBy;
			
		    DBSets db = null;
            // A missing or non-positive page fetches every row. Otherwise the total is counted
            // first.
            if(page == null || page.intValue()<=0)
            {
                db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
            }
            else
            {
                int rNum = DBTools.getCounts(sql);
                // Only results over 15 rows are paged, with record_sum set for the view. Smaller
                // results drop the page attribute and are returned whole.
                if(rNum > 15)
                {    
                    flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));
                    db = DBTools.getPageSets(flowCtrl.getCurrUserID(), sql, page);
                }
                else
                {
                    flowCtrl.getCurrentReq().removeAttribute("page");
                    db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
                }
            }
			
			flowCtrl.getCurrentReq().setAttribute("eirList_for_CS", db);
			flowCtrl.toNextPage();		
		}
		catch(UserException ue)			
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());		
			flowCtrl.toErrorPage(); 
		}
	}
	
	/**
	 * Accepts only comma-separated column names (word characters, $, # or .), each optionally
	 * followed by asc or desc in any case, so "req_no desc, bl_no" passes. Quotes, parentheses and
	 * spaces inside names fail, and the caller then falls back to req_no.
	 */
	private static final Pattern ORDER_BY_LIST = Pattern.compile(
		"\\s*[\\w$#.]+(\\s+(?i:asc|desc))?(\\s*,\\s*[\\w$#.]+(\\s+(?i:asc|desc))?)*\\s*");

	/**
	 * Doubles each single quote so the value stays inside a '...' literal, e.g. O'Neil becomes
	 * O''Neil. Null is returned as null.
	 */
	private static String sqlLiteral(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Expects items joined by ',' (quote, comma, quote) and escapes each item while keeping those
	 * separators, so A','B'C becomes A','B''C. The caller supplies the outer quotes. The -1 limit
	 * keeps trailing empty items.
	 */
	private static String sqlLiteralList(String value)
	{
		if(value == null)
			return null;
		String[] items = value.split(Pattern.quote("','"), -1);
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < items.length; i++)
		{
			if(i > 0)
				buf.append("','");
			buf.append(sqlLiteral(items[i]));
		}
		return buf.toString();
	}

	/**
	 * Lists pay notes with RMB and other-currency totals from both the customer tables and their
	 * non-customer counterparts, ordered by ship date, note and fare name.
	 */
	private void doCustNoteDtList_for_CS(ServletCtrlUtil flowCtrl)
	{
		DBSets sel = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria_for_CS");		
		try
		{
			if(sel == null || sel.isEmpty())
				throw new UserException("err112");					
			
            String sql="";
			sel.next();
			
            if(!sel.getStringValue("note_no").equals(""))
                sql += " AND p.note_no like '%"+sqlLiteral(sel.getStringValue("note_no"))+"%'";
            if(!sel.getStringValue("company").equals(""))
            	sql += " AND (p.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in " +
            			"(select shot_name from GEN_COMPANY where shot_name='"+sqlLiteral(sel.getStringValue("payer"))
            			+"' or chn_name ='"+sqlLiteral(sel.getStringValue("payer"))+"')" +
            			")"+
            			" or p.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in (" +
            				"select shot_name from GEN_COMPANY where shot_name='"+sqlLiteral(sel.getStringValue("payer"))
            				+"' or chn_name ='"+sqlLiteral(sel.getStringValue("payer"))+"'" +
            				")"+
            		   ")" +
            			" or p.payer = '"+sqlLiteral(sel.getStringValue("payer"))+"')";
            else if(!sel.getStringValue("payer").equals(""))
            	sql += " AND p.payer like '%"+sqlLiteral(sel.getStringValue("payer"))+"%'";
            
            if(!sel.getStringValue("pay_type").equals(""))
                sql += " AND p.pay_type = '"+sqlLiteral(sel.getStringValue("pay_type"))+"'";
            if(!sel.getStringValue("io_type").equals(""))
                sql += " AND p.note_no like '"+sqlLiteral(sel.getStringValue("io_type"))+"%'";
            if(!sel.getStringValue("ship_name").equals(""))
                sql += " AND p.ship_name like '"+sqlLiteral(sel.getStringValue("ship_name"))+"'";
            if(!sel.getStringValue("bl_no").equals(""))
                sql += " AND p.bl_no like '%"+sqlLiteral(sel.getStringValue("bl_no"))+"%'";
		   
            // A non-empty status is a ',' separated list. With no status given, status C is
            // excluded.
            if(!sel.getStringValue("status").equals(""))
            	sql += " AND p.status in ('" + sqlLiteralList(sel.getStringValue("status"))+"')";
            else
                sql += " AND p.status !='C'";
           
            //处理时间
            if(!sel.getStringValue("date_sel").equals("")){
            	// date_sel picks which date column start_date and end_date filter. Values outside
            	// 0 to 6 add no date condition.
            	if(sel.getStringValue("date_sel").equals("0")){//船离码头            	
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.ship_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.ship_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("1")){//制单
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.create_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.create_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("2")){//修改
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.last_modi_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.last_modi_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("3")){//审核
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.pay_reg_time) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.pay_reg_time) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("4")){//登账
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.balance_time) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.balance_time) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("5")){//提交
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.submit_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.submit_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}else if(sel.getStringValue("date_sel").equals("6")){//反馈
					if(!sel.getStringValue("start_date").equals(""))
						sql += " AND trunc(p.feedback_date) >= to_date('"+sqlLiteral(sel.getStringValue("start_date"))+"','"+"YYYY-MM-DD"+"')";
					if(!sel.getStringValue("end_date").equals(""))
						sql += " AND trunc(p.feedback_date) <= to_date('"+sqlLiteral(sel.getStringValue("end_date"))+"','"+"YYYY-MM-DD"+"')";
				}
            }
            
            //处理人
            if(!sel.getStringValue("user").equals("")){
            	// The user list is comma-separated. Everything after the first "-" is an exclusion
            	// list with all dashes stripped, so "a,b-c,d" gives in ('a','b') and not in
            	// ('c','d').
            	String user_Lst = sqlLiteral(sel.getStringValue("user"));
            	String user_notin_Lst = "";
            	if(user_Lst.indexOf("-") >-1){
            		//“-”之后列出的用户被排除在外
            		user_notin_Lst = user_Lst.substring(user_Lst.indexOf("-")).replaceAll("-","");
            		user_Lst = user_Lst.substring(0,user_Lst.indexOf("-"));
            	}
            	// Only user_type 0, 1, 3 and 4 add a user condition. Any other value filters
            	// nothing.
            	String u = sel.getStringValue("user_type");
            	if(user_Lst != null && !user_Lst.equalsIgnoreCase("")){ 
            	  	user_Lst = user_Lst.replaceAll(",","','");
					if(u.equals("0")){
						sql += " AND create_user in ('"+user_Lst+"')";
					}else if(u.equals("1")){
						sql += " AND last_modi_user in ('"+user_Lst+"')";
					}else if(u.equals("3")){
						sql += " AND pay_reg_user in ('"+user_Lst+"')";
					}else if(u.equals("4")){
						sql += " AND balance_user in ('"+user_Lst+"')";
					}            		
            	}
            	if(user_notin_Lst != null && !user_notin_Lst.equalsIgnoreCase("")){
            		user_notin_Lst = user_notin_Lst.replaceAll(",","','");
					if(u.equals("0")){
						sql += " AND create_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("1")){
						sql += " AND last_modi_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("3")){
						sql += " AND pay_reg_user not in ('"+user_notin_Lst+"')";
					}else if(u.equals("4")){
						sql += " AND balance_user not in ('"+user_notin_Lst+"')";
					}            		
            	}
            }
            
            // NVL uses create_user when a record has never been modified.
            sql += " AND (NVL(last_modi_user,create_user) in " +
				"(select user_id from sys_users where company_id is null)" +
				" or NVL(last_modi_user,create_user)='CTMS'" +
				" or NVL(last_modi_user,create_user) is null)";//不看公司用户的业务
            			    
			// RMB amounts are summed into rmb and every other currency into hkd. The (+) outer
			// join keeps notes without a bill of lading, leaving total_gw and total_cbm null.
			sql="SELECT trunc(p.create_date),p.ship_date,p.ship_name,p.payer,p.remarks,s.fare_name||'(客服)' as fare_name," +
				"p.note_no,p.bl_no,b.total_gw/1000 as total_gw,b.total_cbm," +
				"sum(decode(r.money_type,'RMB',r.fare_value,0)) as rmb," +
				"sum(decode(r.money_type,'RMB',0,r.fare_value)) as hkd," +
				"create_user,last_modi_user,pay_reg_user,balance_user " +
				"FROM fms_pay_note_customer p,fms_fare_record_customer r,fms_fare_setup s,bms_bill_lading b " +
				"WHERE p.note_no=r.note_no"+sql+" AND r.fare_cd=s.fare_cd AND p.bl_no=b.bl_no(+) " +
				"GROUP BY trunc(p.create_date),p.ship_date,p.ship_name,p.payer,p.remarks,s.fare_name||'(客服)'," +
				"p.note_no,p.bl_no,b.total_gw,b.total_cbm," +
				"create_user,last_modi_user,pay_reg_user,balance_user ";	
			// indexOf matches a 4 anywhere in the status string, not only a whole status code.
			if( sel.getStringValue("status").indexOf("4")>-1   ){//如果有已登在里面，要包括bak
				sql+=" union ("+sql.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak")+")";
			}
			// Appends the same query with every "_customer" removed and 客服 replaced by 业务,
			// covering the non-customer tables. It runs after the bak union so that union is
			// copied too, with fms_fare_record_customer_bak becoming fms_fare_record_bak.
			sql+=" union ("+sql.replaceAll("_customer","").replaceAll("客服","业务")+")";			
			//排序
			sql="select * from ("+sql+") ORDER BY ship_date,note_no,fare_name";
			
			  DBSets db = DBTools.getDBSets(flowCtrl.getCurrUserID(), sql);
			  flowCtrl.getCurrentReq().setAttribute("payList_for_CS",db);
			  flowCtrl.toNextPage();		  				
		}
		catch(UserException ue)	
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());		
			flowCtrl.toErrorPage(); 
		}
	}
	
}
