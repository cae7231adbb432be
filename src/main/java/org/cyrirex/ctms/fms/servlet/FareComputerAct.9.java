package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;

import org.cyrirex.ctms.fms.FareComputer;

public class FareComputerAct extends ActionServlet{
	public FareComputer fComputer=new FareComputer();
	
	/**
	 * 按舱单号计算堆场费用
	 */
	private void doComputeCyFareByExManifest(ServletCtrlUtil flowCtrl) {
		DBTranscation trans=null;
		try {
			trans = DBTranscation.getInstance();
			String mNo = (String) flowCtrl.getCurrentReq().getAttribute("manifest_no");
			String userId = flowCtrl.getCurrUserID();
			fComputer.computeCyFaresByExManifest(trans.getConn(),mNo,userId);
			trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg","inf157");
            flowCtrl.getCurrentReq().setAttribute("infomsg",fComputer.FARE_COMPUTER_TIPS+"\n#"+flowCtrl.getCurrentReq().getAttribute("infomsg"));
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
			}
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			try {
				trans.rollback();
			} catch (Exception e) {
				flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
			}
			myLog.log(LogLevel.SEVERE,ex.toString());
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}

	/**
	 * 按凭证号计算费用
	 */
	private void doVoucherFare_for_CS(ServletCtrlUtil flowCtrl) {
		DBTranscation trans=null;
		try {
			String reqNo = (String) flowCtrl.getCurrentReq().getAttribute("voucherNo");
			String payer = (String) flowCtrl.getCurrentReq().getAttribute("payer");
			if(reqNo==null)throw new UserException("err112");
			trans = DBTranscation.getInstance();
			if(reqNo.charAt(0)=='E'){
				fComputer.doComputeCV_for_CS(reqNo,payer,flowCtrl.getCurrUserID());
			}
			else if(reqNo.charAt(0)=='P'){
				fComputer.doComputePR(trans,reqNo,payer,flowCtrl.getCurrUserID());
			}
			trans.commit();
			flowCtrl.toNextPage();
		} catch (UserException ue) {
			try {
				trans.rollback();
			} catch (Exception ex) {
				flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
			}
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		} catch (Exception ex) {
			try {
				trans.rollback();
			} catch (Exception e) {
				flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
			}
			myLog.log(LogLevel.SEVERE,ex.toString());
			ex.printStackTrace();
			flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 按凭证号查询费用记录
	 */
	private void doOpenByVoucher_for_CS(ServletCtrlUtil flowCtrl){
		String vNo=(String)flowCtrl.getCurrentReq().getAttribute("voucherNo");
		try{
			String sql = "";
			if(vNo!=null&&vNo.length()>1){
				if(vNo.startsWith("P")){
					sql = new StringBuffer()
					.append("SELECT null as container,r.*,s.fare_name||'(客服)' as fare_name")
					.append(" FROM fms_fare_record_customer r,fms_fare_setup s")
					.append(" where r.fare_cd=s.fare_cd AND voucher_no = '")
					.append(vNo.replace("'", "''")).append("' and container_no is null UNION ")
					.append("SELECT d.container_no as container,r.*,s.fare_name||'(客服)' as fare_name ")
					.append("FROM (select * from fms_fare_record_customer where voucher_no = '").append(vNo.replace("'", "''")).append("') r,")
					.append("(select * from bms_proxy_container_dt where req_no='").append(vNo.replace("'", "''")).append("') d,")
					.append("fms_fare_setup s ")
					.append("WHERE d.container_no=r.container_no(+) and r.fare_cd=s.fare_cd(+)")
					.toString();
				}
				else {
					sql = new StringBuffer()
					.append("SELECT r.*,s.fare_name||'(客服)' as fare_name")
					.append(" FROM fms_fare_record_customer r,fms_fare_setup s ")
					.append(" WHERE r.fare_cd = s.fare_cd ")
					.append(" AND r.voucher_no = '").append(vNo.replace("'", "''")).append("'")
					.toString();
				}
			}else {
				/**
				 * 未指定凭证号时，显示状态小于3的O类费用
				 */
				sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name"
					+ " FROM fms_fare_record_customer r,fms_fare_setup s "
					+ " WHERE r.fare_cd = s.fare_cd AND r.status < '3'"
					+ " AND r.fare_cd like 'O%'";
			}
			
			/**
			 * 客服开单与业务开单记录合并显示
			 */
			sql = sql 
				+ " union (" 
				+ sql.replaceAll("_customer", "").replaceAll("客服", "业务") 
				+ ")";
			
			/**
			 * 按状态排列
			 */
			sql = "select * "
				+ "FROM (" + sql + ")"
				+ " ORDER BY status";
			
			flowCtrl.getCurrentReq().setAttribute("fareList_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 保存客服费用记录：无记录号时新增，否则修改
	 */
	private void doSaveFareRecord_for_CS(ServletCtrlUtil flowCtrl){
		DBSets db=(DBSets)flowCtrl.getCurrentReq().getAttribute("fareRecord_for_CS");
		try{
	        if(db==null||db.isEmpty())throw new UserException("err112");
			db.next();
			if(db.getStringValue("record_no").equals("")){
				db.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
				db.addField("status",1);
				if(db.getStringValue("note_no").equals(""))
					db.setSqlStr("status","'1'");
				else
					db.setSqlStr("status","'2'");
				db.addField("user_id",0);
                db.addField("record_time",21);
				db.setSqlStr("user_id","'"+flowCtrl.getCurrUserID()+"'");
				db.setSqlStr("record_time","SYSDATE");
				DBTools.insertDB(db,"FMS_FARE_RECORD_CUSTOMER",flowCtrl.getCurrUserID());
			}else {
				db.isPK("record_no");
				db.addField("user_id",0);
				db.addField("last_modi_time",21);
				db.setSqlStr("user_id","'"+flowCtrl.getCurrUserID()+"'");
				db.setSqlStr("last_modi_time","SYSDATE");
				DBTools.updateDB(db,"FMS_FARE_RECORD_CUSTOMER",flowCtrl.getCurrUserID());
			}
			flowCtrl.getCurrentReq().setAttribute("retVal",db.getStringValue("record_no"));
			flowCtrl.getCurrentReq().setAttribute("infomsg","inf100");
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 新建单条客服费用记录，并准备可选的费用项目
	 */
	private void doSingleNew_for_CS(ServletCtrlUtil flowCtrl){
		try{
			String vNo=flowCtrl.getParameter("voucher_no");
			String blNo=flowCtrl.getParameter("bl_no"); 
			String berthNo=flowCtrl.getParameter("berth_in");
			String noteNo=flowCtrl.getParameter("note_no");
			DBSets db=new DBSets();
			db.addField("voucher_no",0);
			db.addField("berth_in",0);
			db.addField("container_no",0);
			db.addField("condition",0);
			db.addField("bl_no",0);
			db.addField("manifest_no",0);
			db.addField("fare_date",20);
			db.addField("note_no",0);
			db.newRecord();
			if(vNo!=null&&!vNo.equals("")){
				DBSets t;
				if(vNo.startsWith("E")){
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT E.*,B.manifest_no,B.dt_type,G.ct_size,G.ct_type FROM yms_equipment_receipt E,bms_bill_lading B,gen_container G WHERE E.bl_no=B.bl_no(+) AND G.container_no=E.container_no AND E.req_no='"+vNo.replace("'", "''")+"'");  
					if(t.isEmpty())throw new UserException("err112");
					t.next();
					db.setValue("voucher_no",vNo);
					db.setValue("container_no",t.getStringValue("container_no"));
					db.setValue("bl_no",t.getStringValue("bl_no")+";");
					db.setValue("manifest_no",t.getStringValue("manifest_no"));
					db.setValue("fare_date",t.getValue("req_date"));
					db.setValue("condition",t.getStringValue("dt_type")+";"+t.getStringValue("ct_size")+";"+t.getStringValue("ct_type")+";");
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('Q','O') AND FARE_CD NOT IN ('Q003') ORDER BY fare_cd");
					flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
				}else if(vNo.startsWith("P")){
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT R.bl_no,R.opa_date,R.proxy_type,B.manifest_no,B.dt_type FROM bms_proxy_req R,bms_bill_lading B WHERE R.bl_no=B.bl_no(+) AND R.req_no='"+vNo.replace("'", "''")+"'");
					if(t.isEmpty())throw new UserException("err112");
					t.next();
					db.setValue("voucher_no",vNo);
					db.setValue("bl_no",t.getStringValue("bl_no")+";");
					db.setValue("manifest_no",t.getStringValue("manifest_no"));
					db.setValue("fare_date",t.getValue("opa_date"));
					if(t.getStringValue("proxy_type").equals("C")){
						String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
						if(ctNos!=null&&ctNos.length>0){
							String c="('"+ctNos[0].replace("'", "''");
							for(int i=1;i<ctNos.length;i++)
								c+="','"+ctNos[i].replace("'", "''");
							c+="')";
							DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in "+c);
							if(!ct.isEmpty()){
								ct.next();
								db.setValue("container_no",ct.getStringValue("container_no"));
								db.setValue("condition",t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";");
								c="";
								while(ct.next()){
									c+=ct.getStringValue("container_no")+"|"+t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";|";
								}
								if(!c.equals(""))
									flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
							}
						}
					}
					t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('C','O') ORDER BY fare_cd");
					flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
				}
			}
			if(blNo!=null&&!blNo.equals("")){
				
				DBSets t;
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date FROM bms_manifest_hd M,bms_bill_lading B WHERE M.manifest_no=B.manifest_no AND B.bl_no='"+blNo.replace("'", "''")+"'");
				if(t.isEmpty())throw new UserException("err112");
				t.next();
				db.setValue("bl_no",blNo+";");
				db.setValue("manifest_no",t.getStringValue("manifest_no"));
				db.setValue("fare_date",t.getValue("bl_date"));
				
				String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
				if(ctNos!=null&&ctNos.length>0){
					String c="('"+ctNos[0].replace("'", "''");
					for(int i=1;i<ctNos.length;i++)
						c+="','"+ctNos[i].replace("'", "''");
					c+="')";
					DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in "+c);
					if(!ct.isEmpty()){
						ct.next();
						db.setValue("container_no",ct.getStringValue("container_no"));
						db.setValue("condition",t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";");
						c="";
						while(ct.next()){
							c+=ct.getStringValue("container_no")+"|"+t.getStringValue("dt_type")+";"+ct.getStringValue("ct_size")+";"+ct.getStringValue("ct_type")+";|";
						}
						if(!c.equals(""))
							flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
					}
				}
				
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('Z','Q','G','C','O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else if(berthNo!=null&&!berthNo.equals("")){
				db.setValue("berth_in",berthNo);
				DBSets t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT in_date FROM bms_berth_act WHERE berth_in='"+berthNo.replace("'", "''")+"'");
				if(t.isEmpty())throw new UserException("err112");
				t.next();
				db.setValue("fare_date",t.getValue("in_date"));
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('K','O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else if(noteNo!=null&&!noteNo.equals("")){
				db.setValue("note_no",noteNo);
				DBSets t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT * FROM fms_fare_setup WHERE opa_type in ('O') ORDER BY fare_cd");
				flowCtrl.getCurrentReq().setAttribute("fareLst_for_CS",t);
			}else throw new UserException("err112");
			
			/**
			 * 补入日期
			 */
			if (blNo!=null&&!blNo.equals("")) {
				DBSets t;
				t=DBTools.getDBSets(flowCtrl.getCurrUserID(),"SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date FROM bms_manifest_hd M,bms_bill_lading B WHERE M.manifest_no=B.manifest_no AND B.bl_no='"+blNo.replace("'", "''")+"'");
				if (t!=null&&!t.isEmpty()){
					t.next();
					db.setValue("fare_date",t.getValue("bl_date"));
				}
			}
			
			flowCtrl.getCurrentReq().setAttribute("fareRecord_for_CS",db);
			flowCtrl.toNextPage();
		}catch(UserException ue){
			flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
			flowCtrl.toErrorPage();
		}
	}
	
	/**
	 * 按记录号打开费用记录
	 */
    private void doOpenSingle_for_CS(ServletCtrlUtil flowCtrl){
        String rNo=(String)flowCtrl.getCurrentReq().getAttribute("recordNo");
        try{
        	String sql = new StringBuffer()
        		.append("SELECT r.*,s.fare_name||'(客服)' as fare_name")
        		.append(" FROM fms_fare_record_customer r,fms_fare_setup s ")
        		.append(" WHERE r.fare_cd = s.fare_cd ")
        		.append(" AND r.record_no='").append(String.valueOf(rNo).replace("'", "''")).append("'")
        		.toString();
        	sql = sql
				+ " union (" 
				+ sql.replaceAll("_customer", "").replaceAll("客服", "业务") 
				+ ")";
        	
        	flowCtrl.getCurrentReq().setAttribute("fareRecord_for_CS",DBTools.getDBSets(flowCtrl.getCurrUserID(),sql));
            flowCtrl.toNextPage();
        }catch(UserException ue){
            flowCtrl.getCurrentReq().setAttribute("errmsg",ue.getMessage());
            flowCtrl.toErrorPage();
        }
    }
    
    
}
