package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.DateUtil;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;

public class FareComputerAct extends ActionServlet {

    /**
     * 排序字段须为列名列表，每列可带 ASC/DESC
     * @param orderBy
     * @return
     */
    private static boolean isOrderByList(String orderBy){
    	String col="[A-Za-z0-9_][A-Za-z0-9_$#.]*(\\s+(?i:asc|desc))?";
    	return orderBy.matches("\\s*"+col+"(\\s*,\\s*"+col+")*\\s*");
    }

    /**
     * 按查询条件查询代理提柜申请，无条件时默认查询当天的申请
     * @param flowCtrl
     */
    private void doProxyQuery(ServletCtrlUtil flowCtrl){
    	DBSets sel=(DBSets)flowCtrl.getCurrentReq().getAttribute("selCriteria");
    	/** 页码 ，若存在，则启用分页查询查询，否则查询结果为单个页面*/
    	Integer page=(Integer)flowCtrl.getCurrentReq().getAttribute("page");
    	/** 取得排序的字段 */
    	String orderBy=(String)flowCtrl.getCurrentReq().getAttribute("orderBy");
        try {
        	if(sel==null || sel.isEmpty()){
        		throw new UserException("err112");
        	}
    		String sql ="";
			sel.next();
        	if(!sel.getStringValue("bl_no").equals("")){
	    		sql=new StringBuffer(sql).append(" AND bl_no = '")
	    		.append(sel.getStringValue("bl_no").replaceAll("'", "''")).append("'").toString();
    		}
        	if(!sel.getStringValue("container_no").equals("")){
	    		sql=new StringBuffer(sql).append(
	    		" AND req_no in (select req_no from bms_proxy_container_dt where container_no = '")
	    		.append(sel.getStringValue("container_no").replaceAll("'", "''")).append("')").toString();
    		}
        	if(!sel.getStringValue("company").equals("")){
	    		sql=new StringBuffer(sql).append(" AND shipper_id like '")
	    		.append(sel.getStringValue("company").substring(0,7).replaceAll("'", "''")).append("%'").toString();
    		}
        	if(!sel.getStringValue("req_no").equals("")){
	    		sql=new StringBuffer(sql).append(" AND req_no like '%")
	    		.append(sel.getStringValue("req_no").replaceAll("'", "''")).append("%'").toString();
    		}
    		
    		if(!sel.getStringValue("f_status").equals("")){
	    		
	    		sql=new StringBuffer(sql).append(" AND f_status = '")
	    		.append(sel.getStringValue("f_status").replaceAll("'", "''")).append("'").toString();
    		}
    		
    		if(!sel.getStringValue("start_date").equals("")){
    			sql=new StringBuffer(sql).append(" AND trunc(req_date) >= to_date('")
    			.append(sel.getStringValue("start_date").replaceAll("'", "''")).append("','")
    			.append("YYYY-MM-DD").append("')").toString();
    		}
    		
    		if(!sel.getStringValue("end_date").equals("")){
    			sql=new StringBuffer(sql).append(" AND trunc(req_date) <= to_date('")
	    		.append(sel.getStringValue("end_date").replaceAll("'", "''")).append("','")
	    		.append("YYYY-MM-DD").append("')").toString();
    		}
    		if(orderBy!=null && isOrderByList(orderBy)){
    			orderBy=new StringBuffer(" ORDER BY ").append(orderBy.trim()).toString();
    		}else{
    			orderBy=" ORDER BY req_no";
    		}
    		if(sql.length()==0){
    			sql=new StringBuffer("req_no like 'PR").append(DateUtil.getNowStr("yyMMdd"))
    			.append("%'").toString();
    		}else{
    			// 去掉开头的 " AND "
    			sql=sql.substring(5);
    		}
    	    sql=new StringBuffer("SELECT R.* FROM bms_proxy_req R WHERE ")
    	    .append(sql)
    	    .append(orderBy).toString();
    	    
    	    DBSets db=null;
    	    if(page!=null && page.intValue()>0){   	    	
    	    	int rNum=DBTools.getCounts(sql);
    	        if(rNum>15){
    	        	flowCtrl.getCurrentReq().setAttribute("record_sum", new Integer(rNum));
    	        	db=DBTools.getPageSets(flowCtrl.getCurrUserID(),sql,page);
    	        }else{
    	        	/** 若查询结果不超过15条，则不分页 */
    	        	flowCtrl.getCurrentReq().removeAttribute("page");
    	        	db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
    	        }
    	    }else{
    	    	db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
    	    }
    		
    	    flowCtrl.getCurrentReq().setAttribute("proxyList", db);
    	    flowCtrl.toNextPage();
        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        }    	
    	
    }
    
    /**
     * 查看某个缴款单对应的费用记录
     * @param flowCtrl
     */
    private void doGetPayNoteFares(ServletCtrlUtil flowCtrl){
    	String noteNo=(String)flowCtrl.getCurrentReq().getAttribute("noteNo");
    	if(noteNo!=null){
    		noteNo=noteNo.replaceAll("'", "''");
    	}
    	
    	try {
    		//缴款单基础信息
        		String sql=new StringBuffer(
        			"SELECT * FROM fms_pay_note WHERE note_no='")
        			.append(noteNo).append("'").toString();
        		DBSets payNote=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
        		if(payNote.isEmpty()){
        			throw new UserException("err110");
        		}
        		//状态为4的缴款单，其费用记录存放在备份表中
        		String fTab="fms_fare_record";
        		payNote.next();
            	if(payNote.getStringValue("status").equals("4")){
            		fTab="fms_fare_record_bak";
            	}
            	
            	//统计费用项目
            	sql=new StringBuffer("SELECT DISTINCT s.fare_cd,s.fare_name,s.opa_type,fin_type")
            		.append(" FROM ").append(fTab).append(" r,fms_fare_setup s ")
            		.append(" WHERE r.fare_cd = s.fare_cd ")
            		.append("AND r.note_no ='").append(noteNo).append("'")
            		.toString();
            	DBSets db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);

            	//查询某缴款单对应的费用记录，关联舱单与船舶取船名
            	sql=new StringBuffer(
                	"SELECT r.*,s.fare_name,g.chn_name as ship_name FROM ")
        		    .append(fTab).append(" r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ")
        		    .append("WHERE r.fare_cd = s.fare_cd ")
        		    .append("AND r.manifest_no=m.manifest_no(+) ")
        		    .append("AND m.ship_id=g.ship_id(+) ")
        		    .append("AND r.note_no = '")
        		    .append(noteNo)
        		    .append("' ORDER BY r.manifest_no,r.bl_no,r.container_no,r.fare_cd desc")
        		    .toString();
                DBSets fares=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
                
            	flowCtrl.getCurrentReq().setAttribute("payNote", payNote);
            	flowCtrl.getCurrentReq().setAttribute("fareCounts", db);
            	flowCtrl.getCurrentReq().setAttribute("fareList", fares);
            	flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
    }
    
    /**
     * 查看某个缴款单对应的费用记录 for Customer_Service
     * @param flowCtrl
     */
    private void doGetPayNoteFares_for_CS(ServletCtrlUtil flowCtrl){
    	String noteNo=(String)flowCtrl.getCurrentReq().getAttribute("noteNo");
    	if(noteNo!=null){
    		noteNo=noteNo.replaceAll("'", "''");
    	}
    	
    	try {
    		//缴款单基础信息
    			String sql=new StringBuffer(
    			"SELECT * FROM fms_pay_note_customer WHERE note_no='")
    			.append(noteNo).append("'").toString();
        		sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
        		DBSets payNote=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
        		if(payNote!=null && !payNote.isEmpty()){
	        		//状态为4的缴款单，其费用记录存放在备份表中
	        		String fTab="fms_fare_record_customer";
	        		payNote.next();
	            	if(payNote.getStringValue("status").equals("4")){
	            		fTab="fms_fare_record_customer_bak";
	            	}
	            	
	            	//统计费用项目
	            	sql=new StringBuffer("SELECT DISTINCT s.fare_cd,s.fare_name,s.opa_type,fin_type")
	            		.append(" FROM ").append(fTab).append(" r,fms_fare_setup s ")
	            		.append(" WHERE r.fare_cd = s.fare_cd ")
	            		.append("AND r.note_no ='").append(noteNo).append("'")
	            		.toString();
	            	sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
	            	DBSets db=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
	
	            	//查询某缴款单对应的费用记录，关联舱单与船舶取船名
	            	sql=new StringBuffer(
	                	"SELECT r.*,s.fare_name,g.chn_name as ship_name FROM ")
	        		    .append(fTab).append(" r,fms_fare_setup s,bms_manifest_hd m,gen_ship g ")
	        		    .append("WHERE r.fare_cd = s.fare_cd ")
	        		    .append("AND r.manifest_no=m.manifest_no(+) ")
	        		    .append("AND m.ship_id=g.ship_id(+) ")
	        		    .append("AND r.note_no = '")
	        		    .append(noteNo)
	        		    .append("'")
	        		    .toString();
	        		sql=new StringBuffer(sql).append(" union (").append(sql.replaceAll("_customer", "")).append(")").toString();//追加资料来源
	        		sql=new StringBuffer("select * from (").append(sql).append(")").append(" ORDER BY manifest_no,bl_no,container_no,fare_cd desc").toString();
	                DBSets fares=DBTools.getDBSets(flowCtrl.getCurrUserID(),sql);
	                
	            	flowCtrl.getCurrentReq().setAttribute("payNote_for_CS", payNote);
	            	flowCtrl.getCurrentReq().setAttribute("fareCounts", db);
	            	flowCtrl.getCurrentReq().setAttribute("fareList", fares);
        		}
            	flowCtrl.toNextPage();
		} catch (UserException ue) {
			flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
			flowCtrl.toErrorPage();
		}
    }
    
    private void doSingleNew(ServletCtrlUtil flowCtrl){
    	try {
    		String vNo=flowCtrl.getParameter("voucher_no");//放柜\出闸,提空(租箱),多次提柜
        	String blNo=flowCtrl.getParameter("bl_no");//重箱换单,
        	String berthNo=flowCtrl.getParameter("berth_in");//港务代理费
        	String noteNo=flowCtrl.getParameter("note_no");//绑扎费,杂费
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
        	DBSets t=null;
        	String c="";
        	if(vNo!=null && !vNo.equals("")){
        		if(vNo.startsWith("E")){
        			//放柜\出闸,提空(租箱)
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT E.*,B.manifest_no,B.dt_type,G.ct_size,G.ct_type")
        			.append(" FROM yms_equipment_receipt E,bms_bill_lading B,gen_container G ")
        			.append("WHERE E.bl_no=B.bl_no(+) ")
        			.append("AND G.container_no=E.container_no ")
        			.append("AND E.req_no='").append(vNo.replaceAll("'", "''")).append("'")
        			.toString());
        			if(t.isEmpty()){
            			throw new UserException("err112");
            		}
        			t.next();
        			db.setValue("voucher_no", vNo);
        			db.setValue("container_no", t.getStringValue("container_no"));
        			db.setValue("bl_no", new StringBuffer(String.valueOf(t.getStringValue("bl_no"))).append(";").toString());
        			db.setValue("manifest_no", t.getStringValue("manifest_no"));
        			db.setValue("fare_date", t.getValue("req_date"));
        			db.setValue("condition", new StringBuffer(String.valueOf(t.getStringValue("dt_type"))).append(";")
        					.append(t.getStringValue("ct_size")).append(";")
        					.append(t.getStringValue("ct_type")).append(";").toString());
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			"SELECT * FROM fms_fare_setup WHERE opa_type in ('Q','O') ORDER BY fare_cd");
            		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
        		}else if(vNo.startsWith("P")){
        			//多次提柜
        			t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT R.bl_no,R.opa_date,R.proxy_type,B.manifest_no,B.dt_type")
        			.append(" FROM bms_proxy_req R,bms_bill_lading B ")
        			.append("WHERE R.bl_no=B.bl_no(+) ").append("AND R.req_no='")
        			.append(vNo.replaceAll("'", "''")).append("'").toString());
            		if(t.isEmpty()){
            			throw new UserException("err112");
            		}
            		t.next();
            		db.setValue("voucher_no", vNo);
            		db.setValue("bl_no", new StringBuffer(String.valueOf(t.getStringValue("bl_no"))).append(";").toString());
            		db.setValue("manifest_no", t.getStringValue("manifest_no"));
            		db.setValue("fare_date", t.getValue("opa_date"));
            		if(t.getStringValue("proxy_type").equals("C")){
            			//多提柜时，按请求中的柜号取出柜子信息
            			String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
            			if(ctNos!=null && ctNos.length>0){
            				c=new StringBuffer("('").append(ctNos[0].replaceAll("'", "''")).toString();
            				for(int i=1;i<ctNos.length;i++){
            					c=new StringBuffer(c).append("','").append(ctNos[i].replaceAll("'", "''")).toString();
            				}
            				c=new StringBuffer(c).append("')").toString();
            				DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),
                			new StringBuffer("SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in ")
                			.append(c).toString());
                			if(!ct.isEmpty()){
                				ct.next();
                				db.setValue("container_no", ct.getStringValue("container_no"));
                				db.setValue("condition", new StringBuffer(String.valueOf(t.getStringValue("dt_type"))).append(";")
                						.append(ct.getStringValue("ct_size")).append(";")
                						.append(ct.getStringValue("ct_type")).append(";").toString());
                				//其余柜子拼成串传到页面
                				c="";
                				while(ct.next()){
                					c=new StringBuffer(c).append(ct.getStringValue("container_no")).append("|")
                					  .append(t.getStringValue("dt_type")).append(";")
                					  .append(ct.getStringValue("ct_size")).append(";")
                					  .append(ct.getStringValue("ct_type")).append(";|").toString();
                				}
                				if(!c.equals("")){
                					flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
                				}
                			}	
            			}
            		}
            		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
            		"SELECT * FROM fms_fare_setup WHERE opa_type in ('C','O') ORDER BY fare_cd");
            		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
        		}
	    	}
	    	if(blNo!=null && !blNo.equals("")){
	    		//重箱换单
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date")
	    		.append(" FROM bms_manifest_hd M,bms_bill_lading B ")
	    		.append("WHERE M.manifest_no=B.manifest_no ")
	    		.append("AND B.bl_no='")
	    		.append(blNo.replaceAll("'", "''")).append("'")
	    		.toString());
	    		if(t.isEmpty()){
	    			throw new UserException("err112");
        		}
	    		t.next();
		    	db.setValue("bl_no",new StringBuffer(blNo).append(";").toString());
		    	db.setValue("manifest_no",t.getStringValue("manifest_no"));
		    	db.setValue("fare_date",t.getValue("bl_date"));
            	//按请求中的柜号取出柜子信息
		    	String[] ctNos=flowCtrl.getCurrentReq().getParameterValues("container_no");
        		if(ctNos!=null && ctNos.length>0){
        			c=new StringBuffer("('").append(ctNos[0].replaceAll("'", "''")).toString();
        			for(int i=1;i<ctNos.length;i++){
        				c=new StringBuffer(c).append("','").append(ctNos[i].replaceAll("'", "''")).toString();
        			}
        			c=new StringBuffer(c).append("')").toString();
        			DBSets ct=DBTools.getDBSets(flowCtrl.getCurrUserID(),
        			new StringBuffer("SELECT container_no,ct_size,ct_type FROM gen_container WHERE container_no in ")
        			.append(c).toString());
        			if(!ct.isEmpty()){
        				ct.next();
        				db.setValue("container_no", ct.getStringValue("container_no"));
        				db.setValue("condition", new StringBuffer(String.valueOf(t.getStringValue("dt_type")))
        						.append(";").append(ct.getStringValue("ct_size")).append(";")
        						.append(ct.getStringValue("ct_type")).append(";").toString());
        				//其余柜子拼成串传到页面
        				c="";
        				while(ct.next()){
        					c=new StringBuffer(c).append(ct.getStringValue("container_no")).append("|")
        					  .append(t.getStringValue("dt_type")).append(";")
        					  .append(ct.getStringValue("ct_size")).append(";")
        					  .append(ct.getStringValue("ct_type")).append(";|").toString();
        				}
        				if(!c.equals("")){
        					flowCtrl.getCurrentReq().setAttribute("multiContainer",c);
        				}
        			}	
        		}
        		
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('Z','Q','G','C','O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(berthNo!=null && !berthNo.equals("")){
	    		//港务代理费
	    		db.setValue("berth_in", berthNo);
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT in_date FROM bms_berth_act WHERE berth_in='")
	    		.append(berthNo.replaceAll("'", "''")).append("'").toString());
	    		if(t.isEmpty()){
	    			throw new UserException("err112");
        		}
	    		t.next();
	    		db.setValue("fare_date",t.getValue("in_date"));
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('K','O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(noteNo!=null && !noteNo.equals("")){
	    		//绑扎费,杂费
	    		db.setValue("note_no", noteNo);
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		"SELECT * FROM fms_fare_setup WHERE opa_type in ('O') ORDER BY fare_cd");
	    		flowCtrl.getCurrentReq().setAttribute("fareLst", t);
	    	}else if(vNo==null || vNo.equals("")){
	    		//未提供任何凭证号时报错
	    		throw new UserException("err112");
	    	}
	    	if(blNo!=null && !blNo.equals("")){
	    		t=DBTools.getDBSets(flowCtrl.getCurrUserID(),
	    		new StringBuffer("SELECT M.manifest_no,B.dt_type,NVL(M.ar_date,M.st_date) as bl_date")
	    		.append(" FROM bms_manifest_hd M,bms_bill_lading B ")
	    		.append("WHERE M.manifest_no=B.manifest_no ")
	    		.append("AND B.bl_no='").append(blNo.replaceAll("'", "''")).append("'")
	    		.toString());
	    		if(t!=null && !t.isEmpty()){
	    			t.next();
			    	db.setValue("fare_date",t.getValue("bl_date"));
	    		}
	    	}
	    	flowCtrl.getCurrentReq().setAttribute("fareRecord", db);
	        flowCtrl.toNextPage();
		} catch (UserException ue) {
	    	flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
	    	flowCtrl.toErrorPage();
		}
    }

}
