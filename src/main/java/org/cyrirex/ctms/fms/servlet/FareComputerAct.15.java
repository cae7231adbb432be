package org.cyrirex.ctms.fms.servlet;

import com.handau.gen.codeseq.CodeSeqUtil;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.logging.LogLevel;
import com.handau.util.logging.MyLogger;
import java.util.Enumeration;
import javax.servlet.http.HttpSession;

public class FareComputerAct extends ActionServlet
{
	
	private void preConfirmFare_for_CS(ServletCtrlUtil flowCtrl,String sql,DBSets payNote)
	{
		try
		{
			if(payNote.isEmpty())
				throw new UserException("err112");
			HttpSession session = flowCtrl.getCurrentSession();
			session.removeAttribute("payNote_for_ALL");
			session.removeAttribute("confirmFares_for_ALL");
			session.removeAttribute("payNote_for_CS");
			session.removeAttribute("confirmFares_for_CS");
			session.removeAttribute("payNote");
			session.removeAttribute("confirmFares");
						
			String YW_Lst="";
			String CS_Lst="";
			String All_Lst="";
			String sql_CS = sql;
			MyLogger.showSysTips("sql_CS = "+sql_CS);
			String sql_YW = sql.replaceAll("_customer", "").replaceAll("客服", "业务");
			if(sql.indexOf("YW_")>-1)
			{
				
				All_Lst = sql.substring(sql.lastIndexOf("(")+1,sql.lastIndexOf(")"));
				String[] str_FR = All_Lst.split(",");
				for(int i=0;i<str_FR.length;i++)
				{
					if(str_FR[i].indexOf("YW_")>-1)
						YW_Lst+=str_FR[i].substring(3)+",";
					else
						CS_Lst+=str_FR[i]+",";
				}		
				if(!YW_Lst.equalsIgnoreCase(""))
				{
					YW_Lst = YW_Lst.substring(0, YW_Lst.length()-1);
					sql_YW = sql_YW.replaceAll(All_Lst, YW_Lst);					
				}
				else
				{
					sql_YW = sql_YW.replaceAll(All_Lst, "-1");
				}
				if(!CS_Lst.equalsIgnoreCase(""))
				{
					CS_Lst = CS_Lst.substring(0, CS_Lst.length()-1);
					sql_CS = sql_CS.replaceAll(All_Lst, CS_Lst);	
				}
				else
					sql_CS = sql_CS.replaceAll(All_Lst, "-1");
				
			}
			
			//客服业务查询
			DBSets db =DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_CS);			
			String mNo="";
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares_for_CS", db);
			}
			
			//业务人员查询
			db =DBTools.getDBSets(flowCtrl.getCurrUserID(),sql_YW);
			
			mNo="";
			
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares", db);
			}
			
			sql = sql_CS.replaceAll(" ORDER BY r.fare_cd", "")+" union ("+sql_YW.replaceAll(" ORDER BY r.fare_cd", "")+")";
			sql = "select * from ("+sql+") ORDER BY fare_cd,fare_name";
			db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
			mNo="";
			if(null!=db&&!db.isEmpty())
			{
				while(db.next())
				{
					if (!db.getStringValue("note_no").equals("")&&mNo.indexOf(db.getStringValue("fare_name"))==-1)
						mNo += db.getStringValue("fare_name") + ",";
					
					//检查费率是否有等待业务确认的
					if(db.getStringValue("fare_value").equals(""))
						throw new UserException("err217");
				}				
				if (mNo.length() > 0)
					throw new UserException("err212&" + mNo);
				db.isEmpty();
				db.next();
				Enumeration e = db.getFieldNames();
				while (e.hasMoreElements())
				{
					String fName = (String) e.nextElement();
					db.readOnly(fName); // 标志为 只读
				}
				db.needUpdate("status"); // status 字段为可更新字段
				db.isPK("record_no");
				db.setSqlStr("status", "'2'");
				session.setAttribute("confirmFares_for_ALL", db);
				flowCtrl.getCurrentReq().setAttribute("confirmFares_for_CS", db);
			}
			
			payNote.next();
			String manifestNo = flowCtrl.getParameter("manifest_no");
			if(manifestNo==null&&!payNote.getStringValue("bl_no").equals(""))
			{
				DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT manifest_no FROM bms_bill_lading WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'"); 
				if(!t.isEmpty())
				{
					t.next();
					manifestNo=t.getStringValue("manifest_no");
				}				
			}		
			if(manifestNo==null)
				manifestNo="";
			String bNo = flowCtrl.getParameter("berth_in");
			if (manifestNo.length()>2)
				mNo = ""+manifestNo.charAt(1);
			else if(!bNo.equals(""))
				mNo = "S";
			else
			{ 
				mNo = "M";	
				payNote.setValue("pay_type", "M");
				payNote.addField("ship_name", 0);
				payNote.setValue("ship_name", flowCtrl.getParameter("start_date")+" ~ "+flowCtrl.getParameter("end_date"));
				payNote.addField("ship_date", 20);
				payNote.setValue("ship_date", DateUtil.strToTimestamp(flowCtrl.getParameter("end_date")));
			}
			if(payNote.getStringValue("pay_type").equals(""))
				payNote.setValue("pay_type", "M");
			mNo+=payNote.getStringValue("pay_type")+DateUtil.getNowStr("yyMM");
			payNote.setValue("note_no",mNo+CodeSeqUtil.getPK("payNote_" + mNo, 5));
			
			if(!manifestNo.equals(""))
				sql = "SELECT S.chn_name||'/'||M.voyage_no as ship_name,NVL(st_date,ar_date) as ship_date FROM bms_manifest_hd M,gen_ship S WHERE M.ship_id=S.ship_id(+) AND M.manifest_no='"+manifestNo.replace("'", "''")+"'";
			else if(!bNo.equals(""))
				sql = "SELECT S.chn_name as ship_name,in_date as ship_date FROM bms_berth_act M,gen_ship S WHERE M.ship_id=S.ship_id AND M.berth_in='"+bNo.replace("'", "''")+"'";
			if(!sql.equals(""))
			{
				DBSets bHead=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
				payNote.addField("ship_name", 0);
				payNote.addField("ship_date", 20);	
				payNote.isEmpty();
				payNote.next();
				payNote.setValue("ship_name", bHead.getValue("ship_name"));
				payNote.setValue("ship_date", bHead.getValue("ship_date"));
			}
			if(!payNote.getStringValue("bl_no").equals(""))
			{
				payNote.addField("cargo_desc", 0);
				String cargoDesc = "";
				DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'"); 
				if(!t.isEmpty())
				{
					t.next();
					cargoDesc=t.getStringValue("goods_desc");
					while(t.next())
					{
						cargoDesc+=" "+t.getStringValue("goods_desc");
					}
				}
				t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no FROM bms_bl_containers_dt WHERE bl_no='"+payNote.getStringValue("bl_no").replace("'", "''")+"'");
				if(!t.isEmpty())
				{
					t.next();
					cargoDesc+="/"+t.getStringValue("container_no");
					if(t.next())
						cargoDesc+="...";
				}
				payNote.setValue("cargo_desc", cargoDesc);
			}
			
			session.setAttribute("payNote_for_CS", payNote);				
			session.setAttribute("payNote", payNote);
			session.setAttribute("payNote_for_ALL", payNote);  
			flowCtrl.getCurrentReq().setAttribute("payNote_for_CS", payNote);
		}
		catch (UserException ue)
		{
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
		catch (Exception ex)
		{
			myLog.log(LogLevel.SEVERE,ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	
	}
}
