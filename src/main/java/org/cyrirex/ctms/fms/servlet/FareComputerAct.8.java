package org.cyrirex.ctms.fms.servlet;

import com.handau.gen.codeseq.CodeSeqUtil;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.logging.LogLevel;
import java.util.Enumeration;
import javax.servlet.http.HttpSession;

public class FareComputerAct extends ActionServlet
{

    private static String quote(String value)
    {
        // Doubling single quotes keeps the value inside its SQL string literal. Null becomes an
        // empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    private static String quoteList(String value)
    {
        if (value == null)
            return "";
        // Splitting on the quote-comma-quote separator with limit -1 keeps empty items, so each
        // value is escaped alone and the caller's outer quotes finish the list. For example, A','B
        // becomes in ('A','B').
        String[] items = value.split("','", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++)
        {
            if (i > 0)
                sb.append("','");
            sb.append(quote(items[i]));
        }
        return sb.toString();
    }

    private void doQueryFares(ServletCtrlUtil flowCtrl)
    {
        String sql = "";
        DBSets db = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
        if (!db.isEmpty())
        {
            db.next();
            if( !db.getStringValue("fare_cd").equals("") )
                sql += " AND r.fare_cd in ('" + quoteList(db.getStringValue("fare_cd")) + "')";
            if( !db.getStringValue("note_no").equals("") )
                sql += " AND r.note_no='" + quote(db.getStringValue("note_no")) + "'";
            
            // When the company criterion is set, payer matches by GEN_COMPANY short name or
            // Chinese name, both resolved from the payer value, as well as by the value itself.
            if( !db.getStringValue("company").equals("") )
              sql += " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='" + 
                                     quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
                        ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in " +
                        "(select shot_name from GEN_COMPANY where shot_name='" + 
                        quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
                        ") or r.payer = '" + quote(db.getStringValue("payer")) + "')";            
                      
            else if( !db.getStringValue("payer").equals("") )   
               sql += " AND r.payer='" + quote(db.getStringValue("payer")) + "'";        
            if( !db.getStringValue("io_type").equals("") )
                sql += " AND r.manifest_no like 'M" + quote(db.getStringValue("io_type")) + "%'";

            if( !db.getStringValue("manifest_no").equals("") )
                sql += " AND r.manifest_no='" + quote(db.getStringValue("manifest_no")) + "'";
            if( !db.getStringValue("ship_id").equals("") )
            {
                sql += " AND r.manifest_no in (SELECT manifest_no" +
                      " FROM bms_manifest_hd WHERE ship_id='" + quote(db.getStringValue("ship_id")) +
                      "' AND voyage_no like '%" + quote(db.getStringValue("voyage_no")) + "%')";
               
            }
            if( !db.getStringValue("bl_no").equals("") )
                  sql += " AND r.bl_no like '%" + quote(db.getStringValue("bl_no")) + "%'";
            if( !db.getStringValue("voucher_no").equals("") )
                sql += " AND r.voucher_no='" + quote(db.getStringValue("voucher_no")) + "'";
            if( !db.getStringValue("money_type").equals("") )
                sql += " AND r.money_type='"+quote(db.getStringValue("money_type"))+"'";
            if( !db.getStringValue("opa_type").equals("") )
                sql += " AND s.opa_type='"+quote(db.getStringValue("opa_type"))+"'";
            if( !db.getStringValue("container_no").equals("") )
                sql += " AND r.container_no like '" + quote(db.getStringValue("container_no")) + "%'";
            
            if( !db.getStringValue("start_date").equals("") )
                sql += " AND trunc(r.fare_date) >= to_date('" + quote(db.getStringValue("start_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("end_date").equals("") )
                sql += " AND trunc(r.fare_date) <= to_date('" + quote(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("status").equals("") ) {
            	// Status A means every status except C. Any other value is read as a quoted list.
            	if (!db.getStringValue("status").equals("A"))
            	    sql += " AND r.status in ('" + quoteList(db.getStringValue("status")) + "')";
            	else
            		sql += " AND r.status <> 'C'";
            }
            // This excludes zero fare values. Records with a null fare_value fail both comparisons
            // as well.
            if( !db.getStringValue("no_zero_fare").equals("") )
                sql += " AND (r.fare_value < 0 or r.fare_value > 0)"; 

            // The criteria are collected first and spliced in here, which is why every fragment
            // starts with " AND". The (+) outer joins keep records that have no manifest or ship.
            sql = "SELECT r.*,s.fare_name,g.chn_name as ship_name FROM fms_fare_record r,fms_fare_setup s,bms_manifest_hd m,gen_ship g" +
                  " WHERE r.fare_cd = s.fare_cd AND r.manifest_no=m.manifest_no(+) AND m.ship_id=g.ship_id(+) " + sql +
                  " ORDER BY r.payer,r.manifest_no,r.bl_no,r.container_no";
            if (db.getStringValue("user_flag").equals(""))
            	;
            else
            {
            	// A non-empty user_flag wraps the query. It keeps only records whose user has no
            	// company_id or is CTMS. It also requires the note's last modifier (or its creator
            	// if never modified) to meet the same test, or the record to have no note.
            	sql = "select * from ("+sql+") r,fms_pay_note p where r.note_no=p.note_no(+)"
            	      + " and (r.user_id in (select user_id from sys_users where company_id is null)"
            	      + " or r.user_id='CTMS')";
            	sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)"
          	      + " or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
            }
        }
        try
        {
            flowCtrl.getCurrentReq().setAttribute("fareList", DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }

    
    
    private void doStatFares(ServletCtrlUtil flowCtrl)
    {
       String sql = "";
        DBSets db = (DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
        if (!db.isEmpty())
        {
            db.next();
            
            if( !db.getStringValue("company").equals("") )
                sql += " AND (r.payer in (SELECT shot_name FROM GEN_COMPANY WHERE shot_name in (select shot_name from GEN_COMPANY where shot_name='" + 
                 		       quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
               		            ") or r.payer in (SELECT chn_name FROM GEN_COMPANY WHERE shot_name in " +
                		        "(select shot_name from GEN_COMPANY where shot_name='" + 
                		        quote(db.getStringValue("payer")) + "' or chn_name ='" + quote(db.getStringValue("payer")) + "')" +
               		            ") or r.payer = '" + quote(db.getStringValue("payer")) + "')";            
                           
            else if( !db.getStringValue("payer").equals("") )
                sql += " AND r.payer='" + quote(db.getStringValue("payer")) + "'";
            if( !db.getStringValue("like_payer").equals("") )
            	sql += " AND r.payer like '%" + quote(db.getStringValue("like_payer")) + "%'";
            
            if( !db.getStringValue("io_type").equals("") ) {
            	// Type O selects records with no manifest. Other types match manifest numbers that
            	// start with M followed by the type.
            	if ( db.getStringValue("io_type").equals("O") )
            		sql += " AND r.manifest_no is null";
            	else
                    sql += " AND r.manifest_no like 'M" + quote(db.getStringValue("io_type")) + "%'";
            }
            if( !db.getStringValue("manifest_no").equals("") )
                sql += " AND r.manifest_no='" + quote(db.getStringValue("manifest_no")) + "'";
            if( !db.getStringValue("ship_id").equals("") )
                sql += " AND r.manifest_no in (SELECT manifest_no" +
                       " FROM bms_manifest_hd WHERE ship_id='" + quote(db.getStringValue("ship_id")) +
                       "' AND voyage_no like '%" + quote(db.getStringValue("voyage_no")) + "%')";

            if( !db.getStringValue("bl_no").equals("") )
                sql += " AND r.bl_no like '%" + quote(db.getStringValue("bl_no")) + "%'";
            if( !db.getStringValue("voucher_no").equals("") )
              sql += " AND r.voucher_no='" + quote(db.getStringValue("voucher_no")) + "'";
            if( !db.getStringValue("money_type").equals("") )
              sql += " AND r.money_type='"+quote(db.getStringValue("money_type"))+"'";
            if( !db.getStringValue("opa_type").equals("") )
              sql += " AND s.opa_type='"+quote(db.getStringValue("opa_type"))+"'";
            if( !db.getStringValue("container_no").equals("") )
              sql += " AND r.container_no like '" + quote(db.getStringValue("container_no")) + "%'";
          
            if( !db.getStringValue("start_date").equals("") )
                sql += " AND r.fare_date >= to_date('" + quote(db.getStringValue("start_date")) + "','YYYY-MM-DD')";
            if( !db.getStringValue("end_date").equals("") )
                sql += " AND r.fare_date <= to_date('" + quote(db.getStringValue("end_date")) + "','YYYY-MM-DD')";
           if( !db.getStringValue("status").equals("") ) {
            	if (!db.getStringValue("status").equals("A"))
            	    sql += " AND r.status in ('" + quoteList(db.getStringValue("status")) + "')";
            	else
            		sql += " AND r.status <> 'C'";
            }
            if( !db.getStringValue("no_zero_fare").equals("") )
                sql += " AND (r.fare_value < 0 or r.fare_value > 0)";

            // A fare with no value is grouped under a fixed money_type label instead of its
            // currency, and it adds zero to the sum. The GROUP BY repeats the same decode so each
            // row matches its group.
            sql = "SELECT r.fare_cd,s.fare_name,r.status,r.note_no,decode(r.fare_value,null,'待录入',r.money_type) as money_type,r.user_id,r.payer,sum(decode(r.fare_value,null,0,r.fare_value)) as fare_value" +
                  " FROM fms_fare_record r,fms_fare_setup s" +
                  " WHERE r.fare_cd = s.fare_cd " + sql +
                  " GROUP BY r.fare_cd,s.fare_name,r.status,r.note_no,decode(r.fare_value,null,'待录入',r.money_type),r.user_id,r.payer" +
                  " ORDER BY r.payer,r.status,r.fare_cd";
            if (db.getStringValue("user_flag").equals(""))
            	;
            else
            {
            	sql = "select * from ("+sql+") r,fms_pay_note p where r.note_no=p.note_no(+)"
            	      + " and (r.user_id in (select user_id from sys_users where company_id is null)"
            	      + " or r.user_id='CTMS')";
            	sql = sql + " AND (NVL(p.last_modi_user,p.create_user) in (select user_id from sys_users where company_id is null)"
          	      + " or NVL(p.last_modi_user,p.create_user)='CTMS' or NVL(p.last_modi_user,p.create_user) is null)";
            }            
        }
        try
        {
            flowCtrl.getCurrentReq().setAttribute("fareList", DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }
    

  
    
    /**
     * Checks the selected fares, gives the pay note a new number and ship header, and stores the
     * fares and the note in the session for the confirm step.
     */
    private void preConfirmFare(ServletCtrlUtil flowCtrl, String sql,DBSets payNote)
    {
        try
        {
          DBSets db;
         db = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
          // An empty fare selection and an empty pay note both report err112.
          if (db.isEmpty())
            throw new UserException("err112");

          if (payNote.isEmpty())
            throw new UserException("err112");
          
            String mNo = "";
            // A fare that already carries a note number adds its fare name once to the err212
            // message. This check runs only after the loop. A fare with an empty value aborts at
            // once with err217.
            while (db.next())
            {
                if (!db.getStringValue("note_no").equals(""))
                    if (mNo.indexOf(db.getStringValue("fare_name")) == -1)
                        mNo += db.getStringValue("fare_name") + ',';
                if (!db.getStringValue("fare_value").equals(""))
                    ;
                else
                    throw new UserException("err217");
            }
            if (mNo.length() > 0)
                throw new UserException("err212&" + mNo);
         
          db.isEmpty();
          db.next();
          
          payNote.next();
          String manifestNo= flowCtrl.getParameter("manifest_no");
          if(manifestNo == null && !payNote.getStringValue("bl_no").equals("") )
          {
              DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT manifest_no FROM bms_bill_lading WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
              if(!t.isEmpty())
              { 
                  t.next(); 
                  mNo = t.getStringValue("manifest_no");
              }
          }
          String bNo= flowCtrl.getParameter("berth_in");         
          if (manifestNo.length()>2) {// manifest fare
              mNo = "" + manifestNo.charAt(1);// second char, I or E                  
          } else {
              if (!bNo.equals("")) { // berth fare
                  mNo = "S";
              } else { // no manifest or berth: the note covers the date range
                  // With no manifest or berth, the note is labelled with the requested date range
                  // and dated at end_date.
                  mNo = "M";
                  payNote.setValue("pay_type","M"); 
                  payNote.addField("ship_name", 0);
                  payNote.setValue("ship_name", flowCtrl.getParameter("start_date")+ " ~ " + flowCtrl.getParameter("end_date"));                  
                  payNote.addField("ship_date", 20);
                  payNote.setValue("ship_date",DateUtil.strToTimestamp(flowCtrl.getParameter("end_date")));
              }
          }
          // pay_type defaults to M before it becomes part of the note number.
          if(payNote.getStringValue("pay_type").equals(""))           
              payNote.setValue("pay_type","M");                      
          // The note number is the prefix, then pay_type, then yyMM, then a sequence from
          // CodeSeqUtil keyed by "payNote_" plus that text with a length argument of 5. So each
          // prefix and month draws from its own counter. For manifest MI123 with pay_type M the
          // key text is IMyyMM.
          mNo += payNote.getStringValue("pay_type") + DateUtil.getNowStr("yyMM");
          payNote.setValue("note_no", mNo+CodeSeqUtil.getPK("payNote_" + mNo,5));
         
          // All fields are marked read-only first, then status is re-enabled, record_no is marked
          // as the key and status is set to the SQL literal '2'. The order matters because the
          // read-only loop would otherwise cover status too.
          Enumeration e = db.getFieldNames();
          String fName;
          while (e.hasMoreElements())
          {
            fName = (String)e.nextElement();
            db.readOnly(fName);
          }
          db.needUpdate("status");
          db.isPK("record_no");
          
            db.setSqlStr("status","'2'");
            
            HttpSession session = flowCtrl.getCurrentSession();
            // The confirm step reads these fares from the session, so they must be stored before
            // the note fields are filled in.
            session.setAttribute("confirmFares", db);
           
            
            //get payNote's values
            if (!db.isEmpty())
            {
                sql = "";
                // The ship header comes from the manifest, or else from the berth record. In the
                // date-range case sql stays empty and the values set above are kept.
                if (!manifestNo.equals("")) {
                    sql = "SELECT S.chn_name||'/'||M.voyage_no as ship_name,NVL(st_date,ar_date) as ship_date"
                            + " FROM bms_manifest_hd M,gen_ship S"
                            + " WHERE M.ship_id=S.ship_id(+) AND M.manifest_no='"
                            + quote(manifestNo) + "'";
                } else if (!bNo.equals("")) {
                    sql = "SELECT S.chn_name as ship_name,in_date as ship_date"
                            + " FROM bms_berth_act M,gen_ship S"
                            + " WHERE M.ship_id=S.ship_id AND M.berth_in='"
                            + quote(bNo) + "'";
                }
                if (!sql.equals(""))
                {
                  DBSets bHead = DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                  
                  // The fields are added before moving to the first row so that the setValue calls
                  // below have somewhere to write.
                  payNote.addField("ship_name", 0);
                  payNote.addField("ship_date", 20);
                  
                  payNote.isEmpty(); //initial
                  payNote.next();
                  
                  payNote.setValue("ship_name", bHead.getValue("ship_name"));
                  payNote.setValue("ship_date", bHead.getValue("ship_date"));
                }
            }
            
            // cargo_desc holds every goods description joined by spaces, then a slash and the
            // first container, with "..." if there are more. For example, goods A and B with
            // containers C1 and C2 give "A B/C1...".
            if( !payNote.getStringValue("bl_no").equals("") )  {
                 payNote.addField("cargo_desc", 0);
                 String cargoDesc = "";
                 DBSets t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT goods_desc FROM bms_bl_cargo_dt WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
                 if(!t.isEmpty())
                 {
                   t.next();
                   cargoDesc = t.getStringValue("goods_desc");
                   while(t.next())
                     cargoDesc += " "+t.getStringValue("goods_desc");
                 }
                 t = DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no FROM bms_bl_containers_dt WHERE bl_no='"+quote(payNote.getStringValue("bl_no"))+"'");
                 if(!t.isEmpty())
                 {
                   t.next();
                   cargoDesc += "/"+t.getStringValue("container_no");
                   if(t.next()) cargoDesc += "...";
                 }
                 payNote.setValue("cargo_desc", cargoDesc);
               }
            
            session.setAttribute("payNote", payNote);
        }
        catch (UserException ue)
        {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }
        catch (Exception ex)
        {
            // Any other exception is logged and shown as the generic exp100.
            myLog.log(LogLevel.SEVERE,ex.toString());
            ex.printStackTrace();
            flowCtrl.getCurrentReq().setAttribute("expmsg","exp100");
            flowCtrl.toErrorPage();
        }
    }
     
}
