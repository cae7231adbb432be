/*
 * Computes port, handling, vehicle and storage fares for manifests, bills of lading and equipment
 * receipts. It writes one row per charge into FMS_FARE_RECORD, or into fms_fare_record_customer
 * for the *_for_CS methods, and flags the source rows as computed. Manifest-level methods load a
 * manifest and its bills, resolve each payer's agreement lines through getFareStandard, and pass
 * bills, containers and receipts on to per-bill and per-receipt methods. parseExpression turns
 * each line's fare_value into an arithmetic expression, which is evaluated with its percent
 * discount only when no $V placeholder is left. FARE_COMPUTER_TIPS gathers user messages across
 * calls, and statFares and getTotalFareByNoteNo group and total saved records.
 */
package org.cyrirex.ctms.fms;

import com.handau.ctms.bms.manifest.BmsBillLadingBean;
import com.handau.ctms.bms.proxy.BmsProxyBean;
import com.handau.ctms.bms.proxy.BmsProxyReqDO;
import com.handau.ctms.gen.company.GenCompanyBean;
import com.handau.ctms.yms.eir.YmsReceiptBean;
import com.handau.util.DateUtil;
import com.handau.util.DoubleHash;
import com.handau.util.ExpressionParser;
import com.handau.util.Jmaths;
import com.handau.util.StringSpliter;
import com.handau.util.StringUtil;
import com.handau.util.UserException;
import com.handau.util.ValueFormat;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import com.handau.util.logging.MyLogger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * 描述：货款、费用相关。
 */
public class FareComputer {
	
	// 费用状态
	public static final String FARE_STATUS_RECORD="1";
	/**
	 * Fare record status codes. Several queries in this class treat a record with status "2" or
	 * above, other than "C", as confirmed. Such a record blocks recomputation of its receipt,
	 * request or bill.
	 */
	public static final String FARE_STATUS_CONFIRM="2";
	public static final String FARE_STATUS_IMPORT="3";
	
	/**
	 * Per-instance message buffer shown to the user. Most methods append to it, but doComputeCV
	 * and doComputeCV_for_CS overwrite it when a receipt is already billed, which drops earlier
	 * text. Apart from those overwrites nothing resets it, so one instance reused for several
	 * manifests keeps growing the text.
	 */
	public String FARE_COMPUTER_TIPS="";
	
	
	/**
	 * 功能：取jdcwDS数据源的Connection
	 * @return 成功：Connection, 失败：抛出异常
	 */
	public static Connection getCWDBConn()throws UserException {
		// Looks up the jdcwDS data source under java:comp/env through JNDI. A successful lookup
		// returns from inside the try. Any failure, whether a naming error, a missing resource or
		// a pool error, is printed, logged as SEVERE and then falls through to the throw below.
		// Callers therefore get either a Connection or UserException err120, never null.
		try{
			Context ctx = new InitialContext();
			DataSource ds=(DataSource)ctx.lookup("java:comp/env/jdbc/jdcwDS");
	
			return ds.getConnection();
		}catch(Exception nEx){
			nEx.printStackTrace();
			MyLogger.SysLog(LogLevel.SEVERE,"can not get connection:"+nEx.getMessage());
		}
		// Reached only when the try block threw.
		throw new UserException("err120");
	}

	/**
	 * 功能：把文本值中的单引号转义，用于拼入SQL字符串常量
	 * @param s 文本值
	 * @return 转义后的文本
	 */
	private static String escapeQuotes(String s) {
		// Doubles every single quote so a value can sit inside a '...' SQL literal: it's becomes
		// it''s. Null is returned as null, and string concatenation then writes the four letters
		// null between the quotes.
		return s==null?null:s.replace("'","''");
	}

	/**
	 * 功能：请款单数据上传到财务，目前为空实现
	 * @param trans 数据连接控制
	 * @param user 操作员
	 * @param payNote 付款通知单
	 * @param fares 费用记录
	 */
	public void importCWDB(DBTranscation trans,String user,DBSets payNote,DBSets fares)throws UserException{
	}
	
	/**
	 * 功能：列出费用明细，只建立字段，不填充记录
	 * @param fares 费用记录
	 * @return 费用明细
	 */
	public static DBSets listFares(DBSets fares) {
		// Builds the column layout of a fare detail list. The loop below only advances fares until
		// next() returns false, so the caller's cursor is left past the last record and the
		// returned set has no rows.
		DBSets list=new DBSets();
		String preFareName="";
		list.addField("date",20);
		list.addField("ship",0);
		list.addField("bl_no",0);
		list.addField("container_no",0);
		list.addField("condition",0);
		list.addField("fare_name",0);
		// With no input records the empty layout is returned straight away.
		if(fares.isEmpty()) {return list;}
		while(fares.next()) {
			fares.getStringValue("fare_name").equals(preFareName);
		}
			
		return list;
	}

	/**
	 * 功能：统计
	 * @param fares 费用记录
	 * @return 费用明细
	 */
	public static DBSets statFares(DBSets fares) {
		// Collapses fare records into one summary row per run of consecutive records that share
		// fare_cd, money_type, fare_name and the condition-derived text otStr. Only adjacent
		// records merge, so the input must be ordered by those keys; getTotalFareByNoteNo orders
		// by fare_cd,fare_name. Each row's desc lists what the run covered: bulk weight and
		// volume, container counts or unit prices, bill counts, and then the condition text.
		DBSets stat=new DBSets();
		stat.addField("fare_cd",0);	// 费用代码
		stat.addField("fare_name",0);	// 费用名称
		stat.addField("desc",0);	// 费用描述
		stat.addField("money",12);	// 费用金额
		stat.addField("money_type",0);	// 费用币种
		stat.addField("totalval",33);	// 各币种合计
		// Running total per currency, keyed by money_type. It grows as each group is emitted and
		// is attached only to the last summary row, in the totalval column.
		DoubleHash tV=new DoubleHash();
		if(fares.isEmpty()) {return stat;}
		
		String preFcd="";
		String preName="";
		String preMtype="";
		String preOt="";
		// v is the sum of the open group and m the value of the current record. ctNum counts
		// containers per condition key and ctPrice holds a unit value per key. blNum, bqty and
		// bcbm accumulate bill counts, gross weight and volume, and t is the description being
		// built.
		double v=0,m;
		String t="";
		DoubleHash ctNum = null;
		DoubleHash ctPrice = null;
		int blNum = 0;
		int bqty = 0; // 毛重
		float bcbm=0; // 体积
		while(fares.next()) {
			m=0;
			try{
				// A null fare_value, or one that is not a BigDecimal, throws here and becomes 0.
				// The next line drops zero-valued records before they can open a group or add a
				// container, so a run made only of zero records produces no row.
				m=((BigDecimal)fares.getValue("fare_value")).doubleValue();
			}catch(Exception e){
				m=0;		//费用字段为null时，变为m=0
			}
			if (m==0) continue;
			String fCd=fares.getStringValue("fare_cd");
			String otStr=""; 
			// Records without a fare_ref carry their condition text into the grouping key. For
			// container records the leading size key is cut off when a ';' sits at index 7, so
			// "F;20;GP;remark" becomes "remark". Records with a fare_ref get an empty otStr and
			// group only by code, currency and name.
			if(fares.getStringValue("fare_ref").equals("")){
				otStr=fares.getStringValue("condition");
				if(!fares.getStringValue("container_no").equals("")
						&&otStr.length()>=8&&otStr.charAt(7)==';') otStr=otStr.substring(8);
			}
			
			// A change in any of the four keys closes the previous group. preName is empty only
			// before the first record is taken, so that first pass emits nothing.
			if(!fCd.equals(preFcd)||!fares.getStringValue("money_type").equals(preMtype)
					||!otStr.equals(preOt)||!fares.getStringValue("fare_name").equals(preName)) {				
				if(!preName.equals("")) {
					// bqty>0 gates the weight/volume text. A bulk run whose weights are all zero
					// or unparseable shows no weight or volume, even if some volume was added.
					if(bqty>0){
						t+="毛重(KG)/体积(CBM): "+bqty+" / "+bcbm ;
					}
					if(ctNum!=null&&ctNum.size()>0){						
						ctNum.reFresh();
						// For codes not starting with Z or G, the description lists count and key:
						// two records keyed F;20;GP give "2-F;20;GP  ". For Z and G codes it shows
						// the value stored for the key, the count and the key without semicolons,
						// for example "450.0(2xF20GP) ".
						if(!preFcd.startsWith("Z")&&!preFcd.startsWith("G")){
							while(ctNum.next()){t+=(int)ctNum.getCurVal()+"-"+ctNum.getCurKey()+"  ";}} 
						else{	//装柜费、接柜费等按箱子单价
							while(ctNum.next()){t+=ctPrice.get(ctNum.getCurKey())+"("+(int)ctNum.getCurVal()+"x"+ctNum.getCurKey().replaceAll(";","")+") ";}}
						}
					if(blNum>0)t+="提单份数: "+blNum;
					t+=preOt;
					// Adds the closed group's sum v into the per-currency total before the row is
					// written.
					tV.valueSum(preMtype,v);
					stat.newRecord();
					stat.setValue("fare_cd",preFcd);
					stat.setValue("fare_name",preName);
					stat.setValue("desc",t);
					// new BigDecimal(double) keeps the exact binary value of v, so a sum such as
					// 0.1+0.2 is stored with all its digits rather than as 0.3.
					stat.setValue("money",new BigDecimal(v));
					stat.setValue("money_type",preMtype);					
				}
				// Opens the next group from the current record and clears every accumulator. The
				// current record's value is added just below, after this reset, so it counts
				// toward the new group.
				preFcd=fCd;
				preName=fares.getStringValue("fare_name");
				preMtype=fares.getStringValue("money_type");
				preOt=otStr;			
				v=0;
				ctNum=new DoubleHash();
				ctPrice=new DoubleHash();
				blNum=0;
				bqty=0;
				bcbm=0;
				t="";
			
			}	
			v+=m;
			if(!fares.getStringValue("container_no").equals("")) { 
				// Container records are counted by the first seven characters of condition when a
				// ';' appears at index 7 or later. So "F;20;GP;remark" and "F;20;GP" share the key
				// "F;20;GP", the same dt_type;ct_size;ct_type text that doCompute writes.
				String size=fares.getStringValue("condition");
				if (size.lastIndexOf(';') >= 7) {
					size = size.substring(0, 7);
				}
				ctNum.valueSum(size, 1);
				ctPrice.put(size, m);
			} else {
				t+=" ";
				// BULK;weight;volume; conditions add to the weight and volume totals. Weight is
				// parsed as an int, so "BULK;12.5;3;" throws before the volume is read and both
				// totals stay unchanged; the empty catch hides the error.
				if(fares.getStringValue("condition").startsWith("BULK;")){					
					StringSpliter sp = new StringSpliter(fares.getStringValue("condition"),";");
					try {
					sp.next();	//跳过标识BULK
					bqty += Integer.parseInt(sp.next());
					bcbm += Float.parseFloat(sp.next());
					} catch(Exception e) {};
				} else if (fares.getStringValue("condition").startsWith("BL;")){
					StringSpliter sp = new StringSpliter(fares.getStringValue("condition"),";");
					try {
						sp.next();	//跳过标识BL
						blNum += Integer.parseInt(sp.next());
					} catch(Exception e) {};
				}
			}
		}
		// Emits the last open group, which the loop itself never closes. Only this row receives
		// the per-currency totals in totalval.
		if(!preName.equals("")) {
			if(bqty>0){
				t+="毛重(KG)/体积(CBM): "+bqty+" / "+ bcbm ;	
			}	
			if(ctNum!=null&&ctNum.size()>0){
				ctNum.reFresh();
				if(!preFcd.startsWith("Z")&&!preFcd.startsWith("G")){
					while(ctNum.next()){t+=(int)ctNum.getCurVal()+"-"+ctNum.getCurKey()+"  ";}} 
				else{	//装柜费、接柜费等按箱子单价
					while(ctNum.next()){t+=ctPrice.get(ctNum.getCurKey())+"("+(int)ctNum.getCurVal()+"x"+ctNum.getCurKey().replaceAll(";","")+") ";}}
				}
			if(blNum>0) t+="提单份数: "+blNum;
			t+=preOt;
			tV.valueSum(preMtype,v);
			stat.newRecord();
			stat.setValue("fare_cd",preFcd);
			stat.setValue("fare_name",preName);
			stat.setValue("desc",t);
			stat.setValue("money",new BigDecimal(v));
			stat.setValue("money_type",preMtype);	
			stat.setValue("totalval",tV);				
		}
			
		return stat;
	}	
	
	/**
	 * 功能：核算费用
	 * @param bl 提单信息
	 *        payer 付款人
	 * 		  fStandard 费用协议
	 *		  user 操作员
	 *        ct 提单柜子
	 * @return Void
	 */
	public void doCompute(DBSets bl, String payer, DBSets fStandard,String user,DBSets ct)throws UserException,Exception {
				
		// Without agreement lines the method only notes the fact in the tips and returns. No fare
		// rows are written and the bill's f_status is left unchanged, so the bill stays eligible
		// for a later run.
		if(fStandard.isEmpty()) {
			FARE_COMPUTER_TIPS+="没有相应协议！";return;						
		}		
		
		// fDt collects every charge for this bill and is inserted in one call at the end.
		// setSqlStr columns hold SQL text rather than values: the sequence nextVal, SYSDATE and
		// quoted constants. They are set once here before any row exists, and setValue then fills
		// the per-row columns.
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间		
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
		// bl_no is stored with a trailing ';' so that later bills sharing a container can be
		// appended as bl_no||'X;'. Those bills are found by prefixing ';' and matching '%;X;%':
		// ";A1;B2;" matches '%;B2;%' but not '%;2;%'.
		fDt.setSqlStr("bl_no","'"+bl.getStringValue("bl_no")+";'");
		fDt.setSqlStr("manifest_no","'"+bl.getStringValue("manifest_no")+"'");
		fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)bl.getValue("bl_date")));

		// 解析运输费用表达式对象
		ExpressionParser parse=new ExpressionParser();
		// ct_Lst is the comma-joined text of the bill's containers plus its proxy containers.
		// addBL2ProxysCtsFareTrans runs before the proxy list is read. Below, the list is only
		// searched with indexOf and compared with the empty string.
		String ct_Lst = "";
		BmsBillLadingBean bean = new BmsBillLadingBean();
		ct_Lst = bean.getCtLstOfBLforG(bl.getStringValue("bl_no"),"0");
		// 把代理箱加入提单的费用核算
		bean.addBL2ProxysCtsFareTrans(bl.getStringValue("bl_no"),"0");
		String proxyCt_Lst = bean.getProxysCtsOfBLforG(bl.getStringValue("bl_no"),"0");
		if(!proxyCt_Lst.equalsIgnoreCase("")){
			ct_Lst += ","+proxyCt_Lst;
		}
		while(fStandard.next()){			
			// Skips G002 for an "F" bill whose manifest_type contains E, when ct_Lst is empty and
			// PinOfBillLading returns false for the bill.
			if(bl.getStringValue("dt_type").equals("F")
					&& fStandard.getStringValue("fare_cd").equalsIgnoreCase("G002")
					&& ct_Lst.equalsIgnoreCase("")
					&& (bl.getStringValue("manifest_type").indexOf("E")>-1
						&&!bean.PinOfBillLading(bl.getStringValue("bl_no"),"0")))
				continue;
						
			if((fStandard.getStringValue("io_type").equals("I")&&bl.getStringValue("manifest_type").indexOf("I")==-1)
					||(fStandard.getStringValue("io_type").equals("E")&&bl.getStringValue("manifest_type").indexOf("E")==-1))
				continue;
			if((fStandard.getStringValue("trade_type").equals("N")&&bl.getStringValue("manifest_type").indexOf("N")==-1)
						||(fStandard.getStringValue("trade_type").equals("W")&&bl.getStringValue("manifest_type").indexOf("W")==-1))
					continue;
			if(fStandard.getStringValue("ship_load").equals("O"))	//不核算外港杂费
				continue;
			// spec_condition T marks lines meant only for bills with an empty ship_name, and such
			// bills take only T lines, so the two tests split the lines into mutually exclusive
			// sets. Lines marked U are also dropped while upload_count is "0".
			if((!bl.getStringValue("ship_name").equals(""))&&(fStandard.getStringValue("spec_condition").equals("T")))
							continue;
			if((bl.getStringValue("ship_name").equals(""))&&(!fStandard.getStringValue("spec_condition").equals("T")))
				continue;
			if((bl.getStringValue("upload_count").equals("0"))&&(fStandard.getStringValue("spec_condition").equals("U")))
				continue; //没有上传舱单的提单，不计算此费用
			// exp stays null when no branch resolves a bill-level expression, which stops the
			// common block after the branches from adding a row. bQty tags the row's condition so
			// that statFares can total weight, volume or bill counts.
			String exp=null;
			String bQty="";
			if(bl.getStringValue("dt_type").equals("O")) {		//物品柜
				if(fStandard.getStringValue("cargo_type").equals("G"))continue;
				// For dt_type O bills the bill row itself supplies the $V values. A '*' left in
				// the resolved expression marks a quantity-based charge, whose condition records
				// gross weight and volume as BULK;gw;cbm;. Otherwise a per-bill line (fare_unit B)
				// is tagged BL;1;.
				exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
				if(exp.indexOf("*")>-1)
					bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";
				else if(fStandard.getStringValue("fare_unit").equals("B")) 
					bQty="BL;1;";	//统计提单件数 
			} else {
				// Container bills skip bulk-only lines (cargo_type B). A line restricted by
				// ct_status E or F must also match the bill's dt_type.
				if(fStandard.getStringValue("cargo_type").equals("B"))continue;
				if((fStandard.getStringValue("ct_status").equals("E")&&bl.getStringValue("dt_type").equals("F"))// 协议约束柜类型
						||(fStandard.getStringValue("ct_status").equals("F")&&bl.getStringValue("dt_type").equals("E")))
					continue;
				if(fStandard.getStringValue("fare_unit").equals("B")){	//提单收费
					// Per-bill lines on container bills are resolved against the bill row, the
					// same way as for dt_type O.
					exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
					if(exp.indexOf("*")>-1)
						bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";
					else if(fStandard.getStringValue("fare_unit").equals("B")) 
						bQty="BL;1;";	
				} else if(fStandard.getStringValue("fare_unit").equals("C")) {	//箱子收费								
					// Per-container lines with spec_condition F are not charged here.
					if(fStandard.getStringValue("spec_condition").equals("F"))
						continue;
					// ct is null for dt_type O bills, as doGetBlCts builds it, hence the null
					// test. When built by doGetBlCts, it holds only containers not yet charged
					// under another bill of the manifest. Each container gets its own row.
					if(ct!=null&&!ct.isEmpty()){					
						while(ct.next()) {
							// The test on ct_Lst is a substring search on the comma-joined text,
							// so a container number contained inside a longer one also counts as
							// listed.
							if(((fStandard.getStringValue("fare_cd").equalsIgnoreCase("G001")
								||fStandard.getStringValue("fare_cd").equalsIgnoreCase("G008"))&&fStandard.getStringValue("io_type").equals("E"))){
								// 出口的G001、G008只对ct_Lst中的柜产生费用
								if(ct_Lst.indexOf(ct.getStringValue("container_no"))==-1||ct_Lst.equalsIgnoreCase(""))
									continue;							
							}
							exp=parseExpression(ct,fStandard.getStringValue("fare_value"));
							if(exp!=null){
								fDt.newRecord();
								fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
								fDt.setValue("money_type",fStandard.getStringValue("money_type"));
								fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
								fDt.setValue("container_no",ct.getStringValue("container_no"));
								// condition is dt_type;ct_size;ct_type, for example "F;20;GP", the
								// seven-character key that statFares groups containers by.
								fDt.setValue("condition",bl.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type"));
								fDt.setValue("fare_exp",exp);				
								// Evaluation happens only when every placeholder was replaced;
								// otherwise fare_value stays unset and fare_exp keeps the open
								// expression. discount is a percentage and 100 means none: an
								// expression worth 300 with discount 80 stores 240.00 plus the
								// discount. A null or non-BigDecimal discount keeps 100. Any
								// evaluation error replaces fare_exp with "$V{M}".
								if(exp.indexOf("$V")==-1) {
									try {
										double discount = 100;	//discount
										try {
											discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
										} catch (Exception e) {
										}
										if(discount!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									} 
									catch(Exception e) {
										fDt.setValue("fare_exp","$V{M}");
									}			
								}
								// Cleared so nothing carries into the bill-level block. The
								// continue after the loop also bypasses that block for
								// per-container lines.
								exp=null;
																		
							}
						}
					}
					continue;
					
				}
			}
			// One row per bill-level line, with no container_no and with the BULK or BL tag as
			// condition when one was set.
			if(exp!=null) {
				fDt.newRecord();
				if(bQty.length()>0)fDt.setValue("condition",bQty);				
				fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
				fDt.setValue("money_type",fStandard.getStringValue("money_type"));
				fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
				fDt.setValue("fare_exp",exp);
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = 100;	// discount
						try {
							discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
						} catch (Exception e) {
						}
						if(discount!=100){	
							fDt.setValue("discount",discount+"");
							fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额							
						}
						else{
							// 四舍五入，保留小数点后两位
							fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
						}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
		}
		// All rows go in one insert. The bill's f_status is then set to "1" even when no row was
		// produced, so computeFaresByManifest will not pick this bill again.
		if(!fDt.isEmpty())
			DBTools.insertDB(fDt, "FMS_FARE_RECORD", user);
		
		DBSets b = new DBSets();
		b.addPkField("bl_no", 0);
		b.addField("f_status", 1);
		b.newRecord();
		b.setValue("bl_no", bl.getValue("bl_no"));
		b.setValue("f_status", "1");
		DBTools.updateDB(b,"BMS_BILL_LADING",user);
		return ;
	}
	
	/**
	 * 功能：解析运输费用表达式
	 * @param paraHs   集中变量Set
	 * @param exp 表达式
	 * @param trans 数据库连接管理
	 * @return 解析后的表达式
	 */			
	public String parseExpression_oldversion(DBSets paraHs,String exp,DBTranscation trans)throws Exception{
		// Performs the same $V placeholder substitution as parseExpression; the codes and the skip
		// rule are described there.
		String newExp=exp;
		int sIdx=0;
		int idx;
		idx = newExp.indexOf("$V");
		while(idx>-1) {
			char t = newExp.charAt(idx+3);
					
			String v = null;
			if(t=='1')
				v = "'" + paraHs.getStringValue("ct_size")+"'";
			else if(t=='2')
				v = "'" + paraHs.getStringValue("ct_type")+"'";
			else if(t=='3')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_gw"));
			else if(t=='4')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_nw"));
			else if(t=='5')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_cbm"));
			else if(t=='6')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_pkgs"));
			else if(t=='0')
				v = StringUtil.noEmptyString(paraHs.getStringValue("times"));
			else if(t=='B'){
				v = StringUtil.noEmptyString(paraHs.getStringValue("subtenancy"));
				if(v==null) v="0";
			}
			else if(t=='E'){
				v = StringUtil.noEmptyString(paraHs.getStringValue("days"));
			}
			else if(t=='G')//箱子两次进门标志
			{
				if(paraHs.getStringValue("double_eir").equals(""))
					v = "0";
				else
					v = "1";
			}
			if(v!=null)
				newExp = StringUtil.replaceString(newExp,"$V{"+t+"}",v);
			else sIdx=idx+5;			
			idx=newExp.indexOf("$V",sIdx);
		}
		return newExp;
	}
	
	/**
	 * 功能：取当前客户某时点生效的费用协议
	 * @param companyId  付款客户
	 * @param blDate 提单日
	 * @param ope 作业类型 
	 * @return 协议详情
	 */
	public DBSets getFareStandard(String companyId,Timestamp blDate,String ope)throws Exception{
		
		// Finds the agreements valid on blDate: general ones (standard '0') for everybody, plus
		// this payer's own agreements. A payer link counts when it is active (status '1') or was
		// closed (status '0') no earlier than blDate. Ordering by standard descending puts a
		// payer-specific agreement first and the general one after it, and the branches below read
		// the first row and then the next.
		try {
			String sqlStr="SELECT F.contract_no,F.standard FROM fms_fare_a_hd F,fms_fare_a_payer P"
				+" WHERE F.contract_no=P.contract_no(+) AND ("
				+StringUtil.toSQLdate(blDate)+" BETWEEN F.valid_s_date AND F.valid_e_date)"			
				+" AND (standard='0' OR (standard!='0' AND P.payer='"+escapeQuotes(companyId)+"'"
				+" AND (P.status='1' OR (P.status='0' AND "+StringUtil.toSQLdate(blDate)
				+" BETWEEN F.valid_s_date AND P.last_modi_time)))) ORDER BY F.standard DESC";			
			DBSets db=DBTools.getDBSets("SYSTEM",sqlStr);		
			// No valid agreement at all raises err161.
			if(db.isEmpty())throw new UserException("err161");
			db.next();
			// General agreement: all its lines whose fare code belongs to an operation type in
			// ope. ope is raw SQL list text such as "('Z','G','O')" and is inserted as given.
			if(db.getStringValue("standard").equals("0")) {	//统一费用标准
				sqlStr="SELECT D.*,'0' as standard FROM fms_fare_a_dt D,fms_fare_setup S"
					+" WHERE D.fare_cd=S.fare_cd AND S.opa_type in "+ope+" and contract_no='"+db.getStringValue("contract_no")+"'";					
			} else if(db.getStringValue("standard").equals("1")) {	//折扣费用标准
				String discountContr=db.getStringValue("contract_no");	//折扣协议				
				if(!db.next()||!db.getStringValue("standard").equals("0"))throw new UserException("err161");	                    
				String standardContr=db.getStringValue("contract_no");	//标准协议
				sqlStr="SELECT F.contract_no FROM fms_fare_a_discount D,fms_fare_a_dt F"
					+" WHERE D.seq=F.seq AND D.contract_no='"+discountContr+"'";
				db=DBTools.getDBSets("SYSTEM",sqlStr);
				if(!db.isEmpty()){
					db.next();
					standardContr=db.getStringValue("contract_no");	//标准协议
				}
					
				// Lines of the base contract, outer-joined to the discounts below 100. Lines
				// without one get discount 100, so a line discounted to 90 yields 90 and every
				// other line yields 100.
				sqlStr="SELECT seq,discount FROM fms_fare_a_discount WHERE discount<100 AND contract_no='"+discountContr+"'";
				sqlStr="SELECT F.*,NVL(D.discount,100) as discount,'1' as standard FROM fms_fare_a_dt F,fms_fare_setup S,("+sqlStr+") D"
					+" WHERE F.seq=D.seq(+) AND F.fare_cd=S.fare_cd AND S.opa_type in "+ope+" and contract_no='"+standardContr+"'";					
			} else {	//附加费用标准
				sqlStr="SELECT D.*,'2' as standard FROM fms_fare_a_dt D,fms_fare_setup S"
					+" WHERE S.opa_type in "+ope+" AND D.fare_cd=S.fare_cd AND (contract_no='"
					+db.getStringValue("contract_no")+"' OR ";
				if(!db.next()||!db.getStringValue("standard").equals("0"))throw new UserException("err161");				
				sqlStr+="(contract_no='"+db.getStringValue("contract_no")+"' AND S.fare_type!='I')) ";
			}
			db=DBTools.getDBSets("SYSTEM",sqlStr);	
			return db;		
		} catch(UserException ue) {
			throw ue;
		} catch(Exception e) {
			throw new UserException("err001",e);
		}				
	}	
	
	/**
	 * 功能：计算单个提入柜堆存费
	 * @param reqNo  提柜交接单号
	 * 		  user 操作员
	 * @return void
	 */
	public void computeEirCyFare(String reqNo, String user) throws UserException,SQLException,Exception
	{
		try {
			// A storage charge (a fare code starting with D) already tied to this receipt as
			// voucher blocks recomputation.
			DBSets ctDb= DBTools.getDBSets(user,"SELECT record_no FROM fms_fare_record WHERE fare_cd like 'D%' AND voucher_no='"+escapeQuotes(reqNo)+"'");
			if(!ctDb.isEmpty())	//已经计费不能再计算
				return;
			// Only receipts with a recorded gate exit (pass_out_time not null) and ct_in_status
			// 'N' qualify. The join also needs the container history, company and bill rows, so
			// any missing link returns without charging.
			String sqlStr="SELECT B.manifest_no,R.bl_no,R.ct_out_status,R.company_id,G.chn_name as company,C.ct_size,C.ct_type,C.container_no,O.pass_out_time,H.discharge_date,H.load_date "
			+" FROM yms_equipment_receipt R,gen_container C,yms_gate_ctrl O,yms_container_history H,gen_company G,bms_bill_lading B "
			+" WHERE R.company_id=G.company_id AND C.container_no = R.container_no AND R.req_no=O.req_no AND H.ex_opa_no=R.req_no AND H.container_no = C.container_no"
			+" AND O.pass_out_time is not null AND R.ct_in_status='N' AND R.req_no = '"+escapeQuotes(reqNo)+"'"+" and B.bl_no=R.bl_no";
			ctDb=DBTools.getDBSets(user,sqlStr);
			
			if(ctDb.isEmpty())	//未出门不能计算堆存费
				return;
			
			ctDb.next();
			Timestamp dt;
			int days=0;
			Hashtable fHs=new Hashtable();
			FareDetail fd;
			
			// The gate exit time ends the storage period. It is also used as fare_date and as the
			// date for agreement lookup.
			Timestamp exDate=(Timestamp)ctDb.getValue("pass_out_time");		//结算时点
			ExpressionParser parse=new ExpressionParser();
			DBSets fDt=new DBSets();
			fDt.addField("record_no",10);		//费用流水号
			fDt.addField("bl_no",0);		//提单号
			fDt.addField("manifest_no",0);		//舱单号
			fDt.addField("voucher_no",0);		//交接单号
			fDt.addField("container_no",0);		//柜号
			fDt.addField("condition",0);		//描述
			fDt.addField("fare_cd",0);		//费用代码
			fDt.addField("fare_value",11);		//费用值
			fDt.addField("fare_exp",0);		//费用说明
			fDt.addField("fare_date",20);		//费用日期
			fDt.addField("discount",10);		//discount
			fDt.addField("fare_ref",0);		//协议
			fDt.addField("money_type",0);		//币种
			fDt.addField("payer",0);			//付款人
			fDt.addField("user_id",0);			//操作员
			fDt.addField("record_time",21);		//记录时间
			fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
			// user_id is the fixed text CTMS here, not the user argument.
			fDt.setSqlStr("user_id","'CTMS'");
			fDt.setSqlStr("record_time","SYSDATE");
			fDt.setSqlStr("fare_date",StringUtil.toSQLdate(exDate));
			fDt.setSqlStr("voucher_no","'"+escapeQuotes(reqNo)+"'");
			fDt.setSqlStr("manifest_no","'"+ctDb.getStringValue("manifest_no")+"'");
			
			// 删除已核算的堆存费记录，以便重新核算
			DBSets tmpDb = new DBSets();
			tmpDb.addPkField("pk", 0);
			tmpDb.newRecord();
			tmpDb.setSqlStr("pk", "container_no = '"+ctDb.getStringValue("container_no")+"'"
				+" AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type='D')"
				+" AND ';'||bl_no like '%;"+ctDb.getStringValue("bl_no")+";%'");
			DBTools.deleteDB(tmpDb,"FMS_FARE_RECORD",user);
			
			Timestamp disDate = (Timestamp)ctDb.getValue("discharge_date");
			Timestamp loadDate = (Timestamp)ctDb.getValue("load_date");
			// Finished container changes (换柜) between discharge and exit split the stay into
			// segments, ordered by confirm_date. Each segment is charged to the company the
			// container was handed over from.
			sqlStr="SELECT S.req_no,S.subtenancy_date,S.from_company,C.chn_name as company "
				+" FROM yms_subtenancy_req S,yms_subtenancy_container_dt D,gen_company C "
				+" WHERE S.req_no=D.req_no AND S.from_company=C.company_id AND S.status='F'"
				+" AND D.container_no='"+ctDb.getStringValue("container_no")+"'"
				+" AND subtenancy_date >= "+StringUtil.toSQLdate(disDate)
				+" AND subtenancy_date <= "+StringUtil.toSQLdate(exDate) + " order by s.confirm_date";
			DBSets t=DBTools.getDBSets(user,sqlStr);								
			// ct is a one-row parameter set for parseExpression. $V{1} and $V{2} read size and
			// type, $V{B} the subtenancy flag ("1" for the first segment, "0" after a change) and
			// $V{E} the days of the current segment.
			DBSets ct=new DBSets();
			ct.addField("ct_size",0);
			ct.addField("ct_type",0);
			ct.addField("subtenancy",0);
			ct.addField("days",0);		
			ct.newRecord();
			ct.setValue("ct_size",ctDb.getValue("ct_size"));
			ct.setValue("ct_type",ctDb.getValue("ct_type"));
			ct.setValue("subtenancy","1");			
			String subtenancyStr="";
			if(!t.isEmpty()){
				Timestamp subT=null;
				t.next();
				// Walks the change requests in order. Each segment runs from disDate to the change
				// date. A zero-day segment is skipped without charge and without moving the start
				// date, and the next request, if any, is examined.
				while(true){
					 subT=(Timestamp)t.getValue("subtenancy_date");
					
					if(disDate==null){
						ct.setValue("days","");
						days=-1;
					}else{
						// Days are whatever DateUtil.compareDays returns for the two timestamps; a
						// result of 0 skips the segment.
						days=DateUtil.compareDays(subT,disDate);
						if(days==0)
						{
							if (t.next())
								continue;
							else
								break;
						}						
						ct.setValue("days",days+"");
					}
					dt=subT;	// 本段堆存截止日期
					// Agreements are loaded once per company and cached in fHs for the rest of
					// this call.
					fd=getExCtCyFare(t.getStringValue("from_company"),fHs,exDate);
					// 找不到此客户的协议时不作处理
					if (fd != null)
					{
						String exp=parseExpression(ct,fd.getFareExp());
						if(exp!=null){
							fDt.newRecord();
							fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
							fDt.setValue("payer",t.getStringValue("company"));
							fDt.setValue("fare_cd",fd.getFareCd());
							fDt.setValue("money_type",fd.getMoneyType());
							fDt.setValue("fare_ref",fd.getSeq());
							fDt.setValue("container_no",ctDb.getStringValue("container_no"));
							fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));
							// Timestamp.getYear counts from 1900 and getMonth from 0, hence the
							// +1900 and +1 in the displayed date.
							String disDateStr=disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
							String dtStr=dt.getYear()+1900+"-"+(dt.getMonth()+1)+"-"+dt.getDate();
							int freeDays=0;
							// Billable days in the first segment (subtenancyStr still empty) are
							// days minus the free days read from the expression, never below "0";
							// after a change they are the full days. With the expression
							// "($V{E}-7)*10", 10 days leave 3 billable and 5 days leave "0". A
							// negative days value shows the $V{E} placeholder instead.
							fDt.setValue("condition","E;"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+dtStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
							fDt.setValue("fare_exp",exp);				
							if(exp.indexOf("$V")==-1) {
								try {
									double discount = fd.getDiscount();						
										if(fd.getDiscount()!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									 
								} catch(Exception e) {
									fDt.setValue("fare_exp","$V{M}");
								}			
							}
						}
						// 换柜后从换柜日期开始计算
						disDate = dt;
						ct.setValue("subtenancy","0");
						subtenancyStr = "(换柜)";
					}

					if(t.next())
						continue;
					else
						break;
				} // while(true)
			} // !t.isEmpty()
			
			if(disDate==null){
				ct.setValue("days","");
				days=-1;
			} else {
				// Final segment, from the last start (discharge or last change) to the gate exit,
				// charged to the receipt's own company.
				days=DateUtil.compareDays(exDate,disDate);
				ct.setValue("days",days+"");
			}
			
			// 最后一段没有堆存天数或找不到协议时不计此段，换柜段的费用照样保存
			fd=days==0?null:getExCtCyFare(ctDb.getStringValue("company_id"),fHs,exDate);
			
			String exp=fd==null?null:parseExpression(ct,fd.getFareExp());
			if(exp!=null){
				fDt.newRecord();
				fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
				fDt.setValue("payer",ctDb.getStringValue("company"));
				fDt.setValue("fare_cd",fd.getFareCd());
				fDt.setValue("money_type",fd.getMoneyType());
				fDt.setValue("fare_ref",fd.getSeq());
				fDt.setValue("container_no",ctDb.getStringValue("container_no"));
				fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));					
				String disDateStr=disDate==null?"":disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
				String exDateStr=exDate.getYear()+1900+"-"+(exDate.getMonth()+1)+"-"+exDate.getDate();
				int freeDays=0;
				// This row's condition starts with the receipt's ct_out_status instead of the
				// fixed "E" used for change segments.
				fDt.setValue("condition",ctDb.getValue("ct_out_status")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+exDateStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
				fDt.setValue("fare_exp",exp);				
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = fd.getDiscount();						
							if(fd.getDiscount()!=100){	
								fDt.setValue("discount",discount+"");
								fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
							}
							else{
								// 四舍五入，保留小数点后两位
								fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
							}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
			if(!fDt.isEmpty())
				DBTools.insertDB(fDt,"FMS_FARE_RECORD",user);
		}catch(UserException ue){throw ue;}catch(Exception e){throw new UserException("err001",e);}
		return;
	} // computeEirCyFare
	
	/**
	 * 功能：计算某舱单的费用
	 * @param conn 数据库连接
	 *        manifestNo 舱单号
	 *        confirmUser 确认操作员
	 *		  regUser 操作员
	 *        compute_flag 为"0"时已核算过的舱单不再核算
	 * @return void
	 */
	public void computeFaresByManifest(Connection conn,String manifestNo,String confirmUser,String regUser,String compute_flag) throws UserException,SQLException,Exception
	{
		DBTranscation trans=DBTranscation.getInstance(conn);
		// The manifest must exist (err110) and have status F (err213) before anything is computed.
		String sqlStr="SELECT * FROM bms_manifest_hd WHERE manifest_no='"+escapeQuotes(manifestNo)+"'";
		DBSets mDb=trans.getDBSets(regUser,sqlStr);
		
		if(mDb.isEmpty()) throw new UserException("err110");
		mDb.next();
		
		if(!mDb.getStringValue("status").equals("F"))throw new UserException("err213");		
		String mNo = mDb.getStringValue("manifest_no");
		
		// f_status "0" marks a manifest never computed: it becomes "3" when it has no bills and
		// "1" otherwise, and computing goes on. An already computed manifest returns when
		// compute_flag is "0". Any other flag recomputes; then only bills and receipts still at
		// f_status "0" get port, handling and vehicle fares, while storage is rebuilt for all
		// unconfirmed bills.
		if( mDb.getStringValue("f_status").equals("0")){
			DBSets b = new DBSets();
			b.addPkField("manifest_no", 0);
			b.addField("f_status", 1);
			b.newRecord();
			b.setValue("manifest_no", mNo);
			// 舱单没有任何提单时状态置为3
			DBSets t = trans.getDBSets(regUser,"SELECT bl_no FROM bms_bill_lading WHERE manifest_no='"+mNo+"'");
			if(t.isEmpty())
				b.setValue("f_status", "3");
			else
				b.setValue("f_status", "1");
			trans.updateDB(b,"BMS_MANIFEST_HD",confirmUser);
		}
		else if(compute_flag.equalsIgnoreCase("0"))
			return;
		
		// bl_date is the manifest's ar_date, or st_date when that is null, and is the date used to
		// pick agreements and stamp fare_date. ship_id is exposed as ship_name for the
		// spec_condition T test in doCompute.
		sqlStr="Select B.*,C.chn_name as company_name,M.ship_id as ship_name,M.f_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date,M.upload_count"
			   + " FROM bms_bill_lading B,gen_company C,bms_manifest_hd M WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND B.manifest_no = '" + mNo +"'";
		
		DBSets blDb=trans.getDBSets(regUser,sqlStr);
		String company = "";
		DBSets fDb = null;
		
		if(!blDb.isEmpty())
		{
			while (blDb.next())
			{
				// Port and handling fares are computed only for bills still at f_status "0";
				// doCompute moves the bill to "1", so a second run leaves it alone. doGetBlCts
				// runs first because it appends this bill to the rows of containers already
				// charged and returns the containers still to be charged.
				if (blDb.getStringValue("f_status").equalsIgnoreCase("0"))
				{
					company = blDb.getStringValue("company_id");
					fDb = getFareStandard(company, (Timestamp)blDb.getValue("bl_date"), "('Z','G','O')");
					DBSets ct = doGetBlCts(blDb,regUser);
					doCompute(blDb,blDb.getStringValue("company_name"),fDb,regUser,ct);
				}
				// A bill's receipts are those listed by getEirLstOfBLforQ or carrying its bl_no.
				// When the manifest number contains "E" and trade_type is "2", only receipts whose
				// gate pass reason is 'S' are taken, in gate-in order. A bill with no manifest row
				// gets no receipt processing.
				BmsBillLadingBean bean_bl = new BmsBillLadingBean();
				String eir_Lst = bean_bl.getEirLstOfBLforQ(blDb.getStringValue("bl_no"));
				String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no" 
							 + " FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L'"
							 + " AND (E.req_no in (" + eir_Lst + ") or E.bl_no='"+ blDb.getStringValue("bl_no") +"')";
				String sql_t =  "select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='"+blDb.getStringValue("bl_no")+"'"; 
				DBSets db_t = trans.getDBSets(confirmUser, sql_t);
				if(db_t.isEmpty())
						continue;
				else
				{
					db_t.next();
					if(db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2"))
					{
						sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no" 
						 + " FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L'"
						 + " AND (E.req_no in (" + eir_Lst + ") or E.bl_no='"+ blDb.getStringValue("bl_no") +"')" 
						 + " AND E.req_no=Y.req_no(+) and pass_reason='S'";
						sql = sql + " order by pass_in_time";
					}
				}
				DBSets db_eir = trans.getDBSets(confirmUser, sql);
				if(!db_eir.isEmpty())
				{
					while (db_eir.next())
					{
						// Receipts already computed (f_status not "0") are skipped here.
						// doComputeCV handles recomputation when it is called directly.
						if (!db_eir.getStringValue("f_status").equalsIgnoreCase("0"))
							continue;						
						
						// Vehicle fee payer: first the receipt's v_company; if that is empty, the
						// value YmsReceiptBean derives from the vehicle; if still empty and the
						// driver is self ('S'), the consignee. Without a payer the receipt is only
						// reported on standard output.
						String v_company = db_eir.getStringValue("v_company");
						if(v_company.equalsIgnoreCase("") || v_company == null)
						{
							YmsReceiptBean eir = new YmsReceiptBean();
							eir.setVCompanyByVehicle(db_eir.getStringValue("req_no"));
							v_company = eir.getVCompanyByVehicle(db_eir.getStringValue("req_no"));
						}
						
						// 仍然没有付费人且是自拉时，以收货人为付费人
						if((v_company.equalsIgnoreCase("") || v_company == null) && db_eir.getStringValue("self").equalsIgnoreCase("S"))
						{
							v_company = db_eir.getStringValue("consignee");
						}
						if(!v_company.equalsIgnoreCase("") && v_company != null)
							doComputeCV(db_eir.getStringValue("req_no"),v_company, regUser);
						else
							System.out.println("没找到车辆管理费付费人，不核算。");
					}
				}
			}
		}
		FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "港口费用、装卸费用、车辆管理费核算正常结束！";
		// Manifests whose manifest_type contains "I" stop here; storage fares below are computed
		// only for the others.
		if(mDb.getStringValue("manifest_type").indexOf("I") > -1)
			return;
		// Bills whose storage fares are already confirmed (status "2" or above, not "C") are
		// excluded. Each bl_no ends with ';', so "A1;" and "B2;" concatenate to "A1;B2;", lose the
		// last ';' and become 'A1','B2' for the NOT IN list. An empty result becomes 'null', so
		// the list is never empty.
		sqlStr = "SELECT bl_no FROM fms_fare_record R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND S.opa_type = 'D' and R.manifest_no='"+mNo+"'";
		DBSets tDb = trans.getDBSets(regUser, sqlStr);
		String bl_Lst = "";
		if(!tDb.isEmpty())
		{
			while(tDb.next())
			{
				if(bl_Lst.indexOf(tDb.getStringValue("bl_no")) == -1)
					bl_Lst += tDb.getStringValue("bl_no");
			}
			if(!bl_Lst.equalsIgnoreCase(""))
				bl_Lst = "'"+bl_Lst.substring(0,bl_Lst.length()-1).replaceAll(";","','")+"'";
		}
		if(!bl_Lst.equalsIgnoreCase(""))
			FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "有以下提单已经确认堆存费：(" + bl_Lst + ")。";
		else
			bl_Lst = "'null'";
		// The ordering puts all rows of one container next to each other, which the ctNo check in
		// the loop needs in order to merge bills sharing a container.
		sqlStr="SELECT B.bl_no,B.dt_type,B.company_id,G.chn_name as company,C.ct_size,C.ct_type,C.container_no,H.discharge_date,H.load_date "
			+" FROM bms_bill_lading B,bms_bl_containers_dt R,gen_container C,yms_operate_req O,yms_container_history H,gen_company G "
			+" WHERE B.bl_no = R.bl_no AND B.company_id=G.company_id AND C.container_no = R.container_no AND B.manifest_no=O.voucher_no AND H.ex_opa_no=O.req_no AND H.container_no = C.container_no "
			+" AND B.manifest_no = '"+mNo+"' "
			+ "and B.bl_no not in ("+bl_Lst+")"
			+" ORDER BY C.ct_size,C.ct_type,B.dt_type,C.container_no";
		
		DBSets ctDb=trans.getDBSets(regUser,sqlStr);	

		if(ctDb.isEmpty()) {
			FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "舱单号"+mNo+"所有堆存费均已开计费单!";
			return;		// 此舱单的所有堆存费都开计费单了
		}
		
		Hashtable fHs=new Hashtable();
		Timestamp dt;
		int days=0;
		FareDetail fd;
		
		// The manifest's st_date ends every storage period and dates the records.
		Timestamp exDate=(Timestamp)mDb.getValue("st_date");		//结算时点
		ExpressionParser parse=new ExpressionParser();
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
		fDt.setSqlStr("manifest_no","'"+mNo+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(regUser)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate(exDate));
		String ctNo = "";
		while(ctDb.next()) 
		{
			// 删除已核算的堆存费记录，以便重新核算
			DBSets tmpDb = new DBSets();
			tmpDb.addPkField("pk", 0);
			tmpDb.newRecord();
			tmpDb.setSqlStr("pk", "container_no = '"+ctDb.getStringValue("container_no")+"'"
				+" AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type='D')"
				+" AND ';'||bl_no like '%;"+ctDb.getStringValue("bl_no")+";%'");
			trans.deleteDB(tmpDb,"FMS_FARE_RECORD",regUser);
			
			// This check works only because the ORDER BY keeps a container's rows adjacent. For
			// example, a row's "A1;" in fDt becomes "A1;B2;". The delete above still runs for
			// every bill of the container.
			if(ctDb.getStringValue("container_no").equals(ctNo)){// 同一箱号只把提单号追加到此箱费用记录的bl_no，不再计算
				fDt.isEmpty();
				while(fDt.next())
					if(fDt.getStringValue("container_no").equals(ctNo))
						fDt.setValue("bl_no",fDt.getStringValue("bl_no")+ctDb.getStringValue("bl_no")+";");
				continue;
			}		
			ctNo = ctDb.getStringValue("container_no");
			Timestamp disDate = (Timestamp)ctDb.getValue("discharge_date");
			
			// 没有拆柜日期的柜子只作提示，继续处理下一个柜
			if(disDate==null){
				MyLogger.showSysTips("提单号"+ctDb.getStringValue("bl_no")+" 柜号"+ctDb.getStringValue("container_no")+" 没有拆柜日期 !");
				FARE_COMPUTER_TIPS += "提单号"+ctDb.getStringValue("bl_no")+" 柜号"+ctDb.getStringValue("container_no")+" 没有拆柜日期 !\n";
				continue;
			}
			
			Timestamp loadDate = (Timestamp)ctDb.getValue("load_date");
			
			sqlStr="SELECT S.req_no,S.subtenancy_date,S.from_company,C.chn_name as company "
				+" FROM yms_subtenancy_req S,yms_subtenancy_container_dt D,gen_company C "
				+" WHERE S.req_no=D.req_no AND S.from_company=C.company_id AND S.status='F'"
				+" AND D.container_no='"+ctDb.getStringValue("container_no")+"'"
				+" AND subtenancy_date >= "+StringUtil.toSQLdate(disDate)
				+" AND subtenancy_date <= "+StringUtil.toSQLdate(exDate) + " order by s.confirm_date";
			DBSets t=trans.getDBSets(regUser,sqlStr);								
			DBSets ct=new DBSets();
			ct.addField("ct_size",0);
			ct.addField("ct_type",0);
			ct.addField("subtenancy",0);
			ct.addField("days",0);		
			ct.newRecord();
			ct.setValue("ct_size",ctDb.getValue("ct_size"));
			ct.setValue("ct_type",ctDb.getValue("ct_type"));
			ct.setValue("subtenancy","1");			
			String subtenancyStr="";
			if(!t.isEmpty()){
				Timestamp subT=null;
				t.next();
				while(true){
					 subT=(Timestamp)t.getValue("subtenancy_date");
					
					if(disDate==null){
						ct.setValue("days","");
						days=-1;
					}else{
						days=DateUtil.compareDays(subT,disDate);
						if(days==0)
						{
							if (t.next())
								continue;
							else
								break;
						}						
						ct.setValue("days",days+"");
					}
					dt=subT;	// 本段堆存截止日期
					fd=getExCtCyFare(t.getStringValue("from_company"),fHs,exDate);
					// 找不到此客户的协议时不作处理
					if (fd != null)
					{
						String exp=parseExpression(ct,fd.getFareExp());
						if(exp!=null){
							fDt.newRecord();
							fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
							fDt.setValue("payer",t.getStringValue("company"));
							fDt.setValue("fare_cd",fd.getFareCd());
							fDt.setValue("money_type",fd.getMoneyType());
							fDt.setValue("fare_ref",fd.getSeq());
							fDt.setValue("container_no",ctDb.getStringValue("container_no"));
							fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));
							String disDateStr=disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
							String dtStr=dt.getYear()+1900+"-"+(dt.getMonth()+1)+"-"+dt.getDate();
							int freeDays=0;
							fDt.setValue("condition","E;"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+dtStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
							fDt.setValue("fare_exp",exp);				
							if(exp.indexOf("$V")==-1) {
								try {
									double discount = fd.getDiscount();						
										if(fd.getDiscount()!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									 
								} catch(Exception e) {
									fDt.setValue("fare_exp","$V{M}");
								}			
							}
						}
						// 换柜后从换柜日期开始计算
						disDate = dt;
						ct.setValue("subtenancy","0");
						subtenancyStr = "(换柜)";
					}
					if(t.next())
						continue;
					else
						break;
				} // while(true)
			} // !t.isEmpty()
			
			if(disDate==null){
				ct.setValue("days","");
				days=-1;
			} else {
				days=DateUtil.compareDays(exDate,disDate);
				// Zero days in the final segment means no final charge. Segment charges already
				// added stay in fDt.
				if (days == 0)
					continue;
				ct.setValue("days",days+"");
			}
			
			// No agreement for the container's company leaves the final segment uncharged.
			fd=getExCtCyFare(ctDb.getStringValue("company_id"),fHs,exDate);
			if (fd == null)
				continue;
			
			String exp=parseExpression(ct,fd.getFareExp());
			if(exp!=null){
				fDt.newRecord();
				fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
				fDt.setValue("payer",ctDb.getStringValue("company"));
				fDt.setValue("fare_cd",fd.getFareCd());
				fDt.setValue("money_type",fd.getMoneyType());
				fDt.setValue("fare_ref",fd.getSeq());
				fDt.setValue("container_no",ctDb.getStringValue("container_no"));
				fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));					
				String disDateStr=disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
				String exDateStr=exDate.getYear()+1900+"-"+(exDate.getMonth()+1)+"-"+exDate.getDate();
				int freeDays=0;
				fDt.setValue("condition",ctDb.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+exDateStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
				fDt.setValue("fare_exp",exp);				
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = fd.getDiscount();						
							if(fd.getDiscount()!=100){	
								fDt.setValue("discount",discount+"");
								fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
							}
							else{
								// 四舍五入，保留小数点后两位
								fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
							}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}	
		} // while(ctDb.next())
		FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "堆存费核算结束！";
		// All storage rows of the manifest are inserted in one call, through the same transaction
		// as the status update.
		if(!fDt.isEmpty())
			trans.insertDB(fDt,"FMS_FARE_RECORD",regUser);
	} 
	
	/**
	 * 功能：取出口提前柜堆存费用协议
	 * @param companyId  付款客户
	 * @param fHs  已加载协议
	 * @param blDate 提单日
	 * @return 协议详情
	 */
	private FareDetail getExCtCyFare(String companyId,Hashtable fHs,Timestamp blDate)throws Exception{
		// Agreement lines are cached per company in fHs. On a miss the storage agreement ('D'
		// operations) is loaded, and the first line that is not import-only, is charged per
		// container (fare_unit C) and is not bulk-only is kept. If lines exist but none qualify,
		// err161 is raised. No lines at all gives null, which is not cached. getFareStandard
		// itself throws err161 when the company has no valid agreement.
		FareDetail fd=(FareDetail)fHs.get(companyId);
		if(fd==null){	//还没有加载此客户的费用信息
			DBSets db=getFareStandard(companyId, blDate, "('D')");
			if(!db.isEmpty()){			
				fd=new FareDetail();
				while(db.next()){
					if(db.getStringValue("io_type").equals("I")||!db.getStringValue("fare_unit").equals("C")||db.getStringValue("cargo_type").equals("B"))continue;
					fd.setSeq(db.getStringValue("seq"));
					fd.setFareCd(db.getStringValue("fare_cd"));
					fd.setFareExp(db.getStringValue("fare_value"));
					fd.setMoneyType(db.getStringValue("money_type"));
					try{
						// A missing or non-BigDecimal discount leaves the FareDetail default.
						fd.setDiscount(((BigDecimal)db.getValue("discount")).doubleValue());
					}catch(Exception e){
						
					}
					break;
				}
				if(fd.getFareCd()==null)throw new UserException("err161");				
				fHs.put(companyId,fd);
			}	
		}
		return fd;
	}
	
	/**
	 * 功能：计算车辆管理费
	 * @param reqNo 交接单号
	 * 		  payer 付款客户
	 *		  user 操作员
	 * @return void
	 */
	public void doComputeCV(String reqNo,String payer,String user) throws Exception{
		// Payers whose name contains this fixed text are not charged a vehicle fee. The method
		// returns before touching the receipt.
		if(payer.indexOf("佛山新港")>-1){	// 此付费人不核收车辆管理费
			System.out.println("付费人是‘佛山新港’，不予核收车辆管理费。");
			return;
		}
		// Loads the receipt with its container, bill and manifest data; bl_date is the manifest's
		// ar_date or else st_date. Without a matching row nothing happens.
		String sql="SELECT E.req_no,E.container_no,E.req_date,E.self,E.er_type,E.req_type,E.f_status,E.ct_in_status,E.fare_area,E.double_eir,C.ct_size,C.ct_type,B.bl_no,B.dt_type,B.manifest_no,B.company_id ,E.vehicle1_no,NVL(M.ar_date,M.st_date) as bl_date"
			+" FROM yms_equipment_receipt E,gen_container C,bms_bill_lading B ,bms_manifest_hd M WHERE E.container_no = C.container_no AND E.bl_no = B.bl_no(+) AND E.req_no = '"
			+ escapeQuotes(reqNo) +"' "+"AND M.manifest_no=B.manifest_no";

		DBSets db=DBTools.getDBSets(user,sql);
		
		if(db.isEmpty())return ;
		db.next();
		// A receipt already computed may be recomputed only when none of its records, current or
		// in the _bak table, is confirmed (status "2" or above, not "C"). Otherwise a message
		// replaces the tips and the method returns. The union query is built by renaming the table
		// in the first query.
		if(!db.getStringValue("f_status").equals("0")){
			sql="SELECT record_no,status FROM fms_fare_record WHERE status>='2' AND status!='C' AND voucher_no='"+escapeQuotes(reqNo)+"'";
			sql+=" union ("+sql.replaceAll("fms_fare_record","fms_fare_record_bak")+")";
			DBSets t=DBTools.getDBSets(user,sql);
			if(!t.isEmpty()){
				// 费用已开单，不能重新核算
				t.next();
				FARE_COMPUTER_TIPS="(交接单"+reqNo+"车辆管理费、或交接单出单费的费用状态是"+t.getStringValue("status")+">1)不能重新核算!";
				return;
			}

			// Deletes every record carrying this receipt as voucher, storage rows included.
			// computeEirCyFare returns early while a D record with this voucher exists, so running
			// it after this delete lets the receipt's storage rows be rebuilt.
			t=new DBSets();
			t.addPkField("voucher_no",0);
			t.newRecord();
			t.setValue("voucher_no",reqNo);
			
			// 删除此交接单已核算的费用，以便重新核算
			DBTools.deleteDB(t,"FMS_FARE_RECORD",user);			
		}
		else{
			// First computation: the receipt is flagged as computed before any fare is written.
			DBSets t=new DBSets();
			t.addPkField("req_no",0);
			t.addField("f_status",1);
			t.newRecord();
			t.setValue("req_no",reqNo);
			t.setValue("f_status","1");
			DBTools.updateDB(t,"YMS_EQUIPMENT_RECEIPT",user);
		}		
			
		if(db.getStringValue("ct_in_status").equals("N")) // 如果是新进柜则计算堆存费
			computeEirCyFare(reqNo,user);		
			
		String companyId=db.getStringValue("company_id");
		// A named payer is mapped to a company by Chinese or short name. When no company matches,
		// companyId becomes null and the agreement lookup below runs with it. Without a payer
		// name, the receipt's company supplies both the id and the name.
		if(payer!=null&&!payer.equals("")){			
			sql="SELECT company_id FROM gen_company WHERE (chn_name='"+escapeQuotes(payer)+"' or shot_name='"+escapeQuotes(payer)+"')";
			DBSets t=DBTools.getDBSets(user,sql);
			if(t.isEmpty())companyId=null;
			else {
				t.next();
				companyId=t.getStringValue("company_id");
			}
		} else {
			sql="SELECT chn_name FROM gen_company WHERE company_id='"+companyId+"'";
			DBSets t=DBTools.getDBSets(user,sql);
			if(!t.isEmpty());
			t.next();
			payer=t.getStringValue("chn_name");
		}
			
		// Vehicle fee agreements ('Q' operations) valid on the receipt date; if there are no
		// lines, there is no charge.
		DBSets fStandard=getFareStandard(companyId, (Timestamp)db.getValue("req_date"), "('Q')");		
		if(fStandard.isEmpty())return;
	
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("voucher_no",0);		//交接单号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间		
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
		fDt.setSqlStr("bl_no","'"+db.getStringValue("bl_no")+";'");
		fDt.setSqlStr("manifest_no","'"+db.getStringValue("manifest_no")+"'");
		fDt.setSqlStr("voucher_no","'"+db.getStringValue("req_no")+"'");
		fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)db.getValue("bl_date")));

	
		// 解析运输费用表达式对象
		ExpressionParser parse=new ExpressionParser();
		
		int recordNum = 0;		// 记录费用的数量
		while(fStandard.next()){
			// Only Q003 and Q005 lines are charged here. The line's io_type must match the
			// receipt's req_type, lines with spec_condition T need er_type "C", and a line with a
			// fare_area charges only receipts in that area.
			if(!fStandard.getStringValue("fare_cd").equals("Q003")&&!fStandard.getStringValue("fare_cd").equals("Q005"))continue;//只核算Q003、Q005
			if((fStandard.getStringValue("io_type").equals("I")&&!db.getStringValue("req_type").equals("I"))		//运输类型是进
					||(fStandard.getStringValue("io_type").equals("E")&&!db.getStringValue("req_type").equals("E")))	//运输类型是出
				continue;
			if((fStandard.getStringValue("spec_condition").equals("T"))&& (!db.getStringValue("er_type").equals("C")))//此费用只有陆退产生
				continue;
			if(!fStandard.getStringValue("fare_area").equals(""))	
				if(!db.getStringValue("fare_area").equals(fStandard.getStringValue("fare_area")))	//地区不一样不产生车辆管理费
					continue;
			String exp=parseExpression(db,fStandard.getStringValue("fare_value"));
			if(exp!=null){
				recordNum++;
				fDt.newRecord();
				fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
				fDt.setValue("money_type",fStandard.getStringValue("money_type"));
				fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
				fDt.setValue("container_no",db.getStringValue("container_no"));
				// A missing dt_type, as on a receipt without a bill, is shown as "F". When the
				// receipt has a number, it and the vehicle are appended, for example
				// "F;20;GP;R001;V1".
				fDt.setValue("condition",(db.getValue("dt_type")!=null?db.getValue("dt_type"):"F")+";"
					+db.getStringValue("ct_size")+";"+db.getStringValue("ct_type")
					+(db.getStringValue("req_no").equalsIgnoreCase("")?"":(";"+db.getStringValue("req_no")+";"+db.getStringValue("vehicle1_no"))));
				fDt.setValue("fare_exp",exp);
				if(exp.indexOf("$V")==-1) {
					try {
						 
						double discount = 100;	//discount
						try{
							discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
						}catch(Exception e){
							
						}
						if(discount!=100){	
							fDt.setValue("discount",discount+"");
							fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额
						}
						else{
							// 四舍五入，保留小数点后两位
							fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
						}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
				
		}
		// recordNum counts the rows built, so the insert is skipped when no line matched.
		if(recordNum != 0)
			DBTools.insertDB(fDt, "FMS_FARE_RECORD", user);
	}	

	/**
	 * 功能：处理代理申请单的费用状态
	 * @param trans 数据连接控制
	 *        reqNo 代理申请单号
	 *        payer 付款客户
	 *		  user 操作员
	 * @return void
	 */
	public void doComputePR(DBTranscation trans,String reqNo,String payer,String user) throws Exception{
		// Only manages status and earlier records; no fare is computed here. The request must
		// exist (err112).
		String sql ="SELECT * FROM bms_proxy_req WHERE req_no = '"+ escapeQuotes(reqNo) +"'";
		DBSets db=trans.getDBSets(user,sql);
		if (db.isEmpty()) throw new UserException("err112");
		db.next();
		// If the request was already computed, confirmed records (status "2" or above) block with
		// err214; otherwise all its records are deleted so they can be rebuilt. A request not yet
		// computed just gets f_status "1".
		if(!db.getStringValue("f_status").equals("0")){
			sql="SELECT record_no FROM fms_fare_record WHERE status>='2' AND voucher_no='"+escapeQuotes(reqNo)+"'";
			DBSets t=trans.getDBSets(user,sql);		
			if(!t.isEmpty()) throw new UserException("err214");	
			t=new DBSets();
			t.addPkField("voucher_no",0);
			t.newRecord();
			t.setValue("voucher_no", reqNo);
			trans.deleteDB(t,"FMS_FARE_RECORD",user);				
		}else{
			DBSets t=new DBSets();
			t.addPkField("req_no",0);
			t.addField("f_status",1);
			t.newRecord();
			t.setValue("req_no",reqNo);
			t.setValue("f_status","1");
			trans.updateDB(t,"BMS_PROXY_REQ",user);
		}	
	}
	
	
	/**
	 * 功能：计算某出口舱单下柜子的堆存费
	 * @param conn 数据库连接
	 *        manifestNo 舱单号
	 *		  user 操作员
	 * @return void
	 */
	public void computeCyFaresByExManifest(Connection conn,String manifestNo,String user) throws UserException,SQLException,Exception
	{
		// Runs the storage part of computeFaresByManifest on its own, with the same manifest
		// checks, the same exclusion of bills with confirmed storage fares and the same segment
		// logic per container. It computes no port, handling or vehicle fares and makes no
		// manifest status change.
		DBTranscation trans=DBTranscation.getInstance(conn);
		String sqlStr="SELECT * FROM bms_manifest_hd WHERE manifest_no='"+escapeQuotes(manifestNo)+"'";
		DBSets mDb=trans.getDBSets(user,sqlStr);
		
		if(mDb.isEmpty()) throw new UserException("err110");
		mDb.next();
		
		if(!mDb.getStringValue("status").equals("F"))throw new UserException("err213");		
		String mNo = mDb.getStringValue("manifest_no");
		
		// Manifests whose manifest_type contains "I" get no storage computation.
		if(mDb.getStringValue("manifest_type").indexOf("I") > -1)
			return;
		sqlStr = "SELECT bl_no FROM fms_fare_record R,fms_fare_setup S WHERE R.fare_cd=S.fare_cd AND R.status>='2' AND R.status!='C' AND S.opa_type = 'D' and R.manifest_no='"+mNo+"'";
		DBSets tDb = trans.getDBSets(user, sqlStr);
		String bl_Lst = "";
		if(!tDb.isEmpty())
		{
			while(tDb.next())
			{
				if(bl_Lst.indexOf(tDb.getStringValue("bl_no")) == -1)
					bl_Lst += tDb.getStringValue("bl_no");
			}
			if(!bl_Lst.equalsIgnoreCase(""))
				bl_Lst = "'"+bl_Lst.substring(0,bl_Lst.length()-1).replaceAll(";","','")+"'";
		}
		if(!bl_Lst.equalsIgnoreCase(""))
			FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "有以下提单已经确认堆存费：(" + bl_Lst + ")";
		else
			bl_Lst = "'null'";
		sqlStr="SELECT B.manifest_no,B.bl_no,B.dt_type,B.company_id,G.chn_name as company,C.ct_size,C.ct_type,C.container_no,H.discharge_date,H.load_date "
			+" FROM bms_bill_lading B,bms_bl_containers_dt R,gen_container C,yms_operate_req O,yms_container_history H,gen_company G "
			+" WHERE B.bl_no = R.bl_no AND B.company_id=G.company_id AND C.container_no = R.container_no AND B.manifest_no=O.voucher_no AND H.ex_opa_no=O.req_no AND H.container_no = C.container_no "
			+" AND B.manifest_no = '"+mNo+"' "
			+ "and B.bl_no not in ("+bl_Lst+")"
			+" ORDER BY C.ct_size,C.ct_type,B.dt_type,C.container_no";
				
		DBSets ctDb=trans.getDBSets(user,sqlStr);	

		if(ctDb.isEmpty()) {
			FARE_COMPUTER_TIPS =  FARE_COMPUTER_TIPS + "舱单号"+mNo+"所有堆存费均已开计费单";
			return;		// 此舱单的所有堆存费都开计费单了
		}
		
		Hashtable fHs=new Hashtable();
		Timestamp dt;
		int days=0;
		FareDetail fd;
		
		Timestamp exDate=(Timestamp)mDb.getValue("st_date");		//结算时点
		ExpressionParser parse=new ExpressionParser();
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD.nextVal");
		fDt.setSqlStr("manifest_no","'"+mNo+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate(exDate));
		String ctNo = "";
		while(ctDb.next()) 
		{
			// 删除已核算的堆存费记录，以便重新核算
			DBSets tmpDb = new DBSets();
			tmpDb.addPkField("pk", 0);
			tmpDb.newRecord();
			tmpDb.setSqlStr("pk", "container_no = '"+ctDb.getStringValue("container_no")+"'"
				+" AND fare_cd in (SELECT fare_cd FROM fms_fare_setup WHERE opa_type='D')"
				+" AND ';'||bl_no like '%;"+ctDb.getStringValue("bl_no")+";%'");
			trans.deleteDB(tmpDb,"FMS_FARE_RECORD",user);
			
			// Adjacent rows of the same container only extend bl_no of rows already built, as in
			// computeFaresByManifest.
			if(ctDb.getStringValue("container_no").equals(ctNo)){// 同一箱号只把提单号追加到此箱费用记录的bl_no，不再计算
				fDt.isEmpty();
				while(fDt.next())
					if(fDt.getStringValue("container_no").equals(ctNo))
						fDt.setValue("bl_no",fDt.getStringValue("bl_no")+ctDb.getStringValue("bl_no")+";");
				continue;
			}		
			ctNo = ctDb.getStringValue("container_no");
			Timestamp disDate = (Timestamp)ctDb.getValue("discharge_date");
			
			// 没有拆柜日期的柜子只作提示，继续处理下一个柜
			if(disDate==null){
				MyLogger.showSysTips("提单号"+ctDb.getStringValue("bl_no")+" 柜号"+ctDb.getStringValue("container_no")+" 没有拆柜日期 !");
				FARE_COMPUTER_TIPS += "提单号"+ctDb.getStringValue("bl_no")+" 柜号"+ctDb.getStringValue("container_no")+" 没有拆柜日期 !\n";
				continue;
			}
			
			Timestamp loadDate = (Timestamp)ctDb.getValue("load_date");
			
			sqlStr="SELECT S.req_no,S.subtenancy_date,S.from_company,C.chn_name as company "
				+" FROM yms_subtenancy_req S,yms_subtenancy_container_dt D,gen_company C "
				+" WHERE S.req_no=D.req_no AND S.from_company=C.company_id AND S.status='F'"
				+" AND D.container_no='"+ctDb.getStringValue("container_no")+"'"
				+" AND subtenancy_date >= "+StringUtil.toSQLdate(disDate)
				+" AND subtenancy_date <= "+StringUtil.toSQLdate(exDate) + " order by s.confirm_date";
			DBSets t=trans.getDBSets(user,sqlStr);								
			DBSets ct=new DBSets();
			ct.addField("ct_size",0);
			ct.addField("ct_type",0);
			ct.addField("subtenancy",0);
			ct.addField("days",0);		
			ct.newRecord();
			ct.setValue("ct_size",ctDb.getValue("ct_size"));
			ct.setValue("ct_type",ctDb.getValue("ct_type"));
			ct.setValue("subtenancy","1");			
			String subtenancyStr="";
			if(!t.isEmpty()){
				Timestamp subT=null;
				t.next();
				while(true){
					 subT=(Timestamp)t.getValue("subtenancy_date");
					
					if(disDate==null){
						ct.setValue("days","");
						days=-1;
					}else{
						days=DateUtil.compareDays(subT,disDate);
						if(days==0)
						{
							if (t.next())
								continue;
							else
								break;
						}						
						ct.setValue("days",days+"");
					}
					dt=subT;	// 本段堆存截止日期
					fd=getExCtCyFare(t.getStringValue("from_company"),fHs,exDate);
					// 找不到此客户的协议时不作处理
					if (fd != null)
					{
						String exp=parseExpression(ct,fd.getFareExp());
						if(exp!=null){
							fDt.newRecord();
							fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
							fDt.setValue("payer",t.getStringValue("company"));
							fDt.setValue("fare_cd",fd.getFareCd());
							fDt.setValue("money_type",fd.getMoneyType());
							fDt.setValue("fare_ref",fd.getSeq());
							fDt.setValue("container_no",ctDb.getStringValue("container_no"));
							fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));
							String disDateStr=disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
							String dtStr=dt.getYear()+1900+"-"+(dt.getMonth()+1)+"-"+dt.getDate();
							int freeDays=0;
							fDt.setValue("condition","E;"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+dtStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
							fDt.setValue("fare_exp",exp);				
							if(exp.indexOf("$V")==-1) {
								try {
									double discount = fd.getDiscount();						
										if(fd.getDiscount()!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									 
								} catch(Exception e) {
									fDt.setValue("fare_exp","$V{M}");
								}			
							}
						}
						// 换柜后从换柜日期开始计算
						disDate = dt;
						ct.setValue("subtenancy","0");
						subtenancyStr = "(换柜)";
					}
					if(t.next())
						continue;
					else
						break;
				} // while(true)
			} // !t.isEmpty()
			
			if(disDate==null){
				ct.setValue("days","");
				days=-1;
			} else {
				// Final segment up to the manifest's st_date; zero days skips it.
				days=DateUtil.compareDays(exDate,disDate);
				if (days == 0)
					continue;
				ct.setValue("days",days+"");
			}
			
			fd=getExCtCyFare(ctDb.getStringValue("company_id"),fHs,exDate);
			if (fd == null)
				continue;
			
			String exp=parseExpression(ct,fd.getFareExp());
			if(exp!=null){
				fDt.newRecord();
				fDt.setValue("bl_no",ctDb.getStringValue("bl_no")+";");
				fDt.setValue("payer",ctDb.getStringValue("company"));
				fDt.setValue("fare_cd",fd.getFareCd());
				fDt.setValue("money_type",fd.getMoneyType());
				fDt.setValue("fare_ref",fd.getSeq());
				fDt.setValue("container_no",ctDb.getStringValue("container_no"));
				fDt.setValue("voucher_no",ctDb.getStringValue("seq_no"));					
				String disDateStr=disDate.getYear()+1900+"-"+(disDate.getMonth()+1)+"-"+disDate.getDate();
				String exDateStr=exDate.getYear()+1900+"-"+(exDate.getMonth()+1)+"-"+exDate.getDate();
				int freeDays=0;
				fDt.setValue("condition",ctDb.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type")+";堆存天数:"+(days<0?"$V{E}":(days+""))+subtenancyStr+"("+disDateStr+"~"+exDateStr+")"+"计费天数:"+(subtenancyStr.equalsIgnoreCase("")?((days - (freeDays=Integer.parseInt(freeFareDays(fd.getFareExp()))))>=0?(days - freeDays):"0"):days+""));
				fDt.setValue("fare_exp",exp);				
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = fd.getDiscount();						
							if(fd.getDiscount()!=100){	
								fDt.setValue("discount",discount+"");
								fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0));	
							}
							else{
								// 四舍五入，保留小数点后两位
								fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
							}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}	
		} // while(ctDb.next())
		FARE_COMPUTER_TIPS = FARE_COMPUTER_TIPS + "堆存费核算结束！";
		if(!fDt.isEmpty())
			trans.insertDB(fDt,"FMS_FARE_RECORD",user);
	} 
	
	/**
	 * 功能：计算车辆运输费
	 * @param reqNo 交接单号
	 * 		  payer 付款客户
	 *		  user 操作员
	 * @return void
	 */
	public void doComputeCV_for_CS(String reqNo,String payer,String user) throws Exception{
		// Customer-side counterpart of doComputeCV. It works on cf_status and the
		// fms_fare_record_customer tables, charges Q001 and Q005, also matches driver_type against
		// the receipt's self value, and computes no storage. A missing receipt raises err112.
		String sql="SELECT E.req_no,E.container_no,E.req_date,E.self,E.er_type,E.req_type,E.cf_status,E.ct_in_status,E.fare_area,E.double_eir,C.ct_size,C.ct_type,B.bl_no,B.dt_type,B.manifest_no"
			+",B.company_id ,NVL(M.ar_date,M.st_date) as bl_date"
			+" FROM yms_equipment_receipt E,gen_container C,bms_bill_lading B ,bms_manifest_hd M WHERE E.container_no = C.container_no AND E.bl_no = B.bl_no(+) AND E.req_no = '"
			+ escapeQuotes(reqNo) +"' "+"AND M.manifest_no=B.manifest_no";
		try{
			DBSets db=DBTools.getDBSets(user,sql);
			
			if(db.isEmpty())throw new UserException("err112");
			db.next();
			// Recomputation is refused, with a message and a return, while any record of the
			// receipt, current or backed up, is confirmed. Otherwise the receipt's customer
			// records are deleted.
			if(!db.getStringValue("cf_status").equals("0")){
				sql="SELECT record_no,status FROM fms_fare_record_customer WHERE status>='2' AND status!='C' AND voucher_no='"+escapeQuotes(reqNo)+"'";
				sql+=" union ("+sql.replaceAll("fms_fare_record_customer","fms_fare_record_customer_bak")+")";
				DBSets t=DBTools.getDBSets(user,sql);
				if(!t.isEmpty()){
					// 费用已开单，不能重新核算
					t.next();
					FARE_COMPUTER_TIPS="(交接单"+reqNo+"车辆运输费、或交接单打单费费用状态是"+t.getStringValue("status")+">1)不能重新核算!";
					return;
				}

				t=new DBSets();
				t.addPkField("voucher_no",0);
				t.newRecord();
				t.setValue("voucher_no",reqNo);
				
				// 删除此交接单已核算的费用，以便重新核算
				DBTools.deleteDB(t,"fms_fare_record_customer",user);			
			}
			else{
				DBSets t=new DBSets();
				t.addPkField("req_no",0);
				t.addField("cf_status",1);
				t.newRecord();
				t.setValue("req_no",reqNo);
				t.setValue("cf_status","1");
				DBTools.updateDB(t,"YMS_EQUIPMENT_RECEIPT",user);
			}	
			
			String companyId=db.getStringValue("company_id");
			// The payer name is mapped to a company id as in doComputeCV; no match leaves
			// companyId null.
			if(payer!=null&&!payer.equals("")){			
				sql="SELECT company_id FROM gen_company WHERE (chn_name='"+escapeQuotes(payer)+"' or shot_name='"+escapeQuotes(payer)+"')";
				DBSets t=DBTools.getDBSets(user,sql);
				if(t.isEmpty())companyId=null;
				else {
					t.next();
					companyId=t.getStringValue("company_id");
				}
			} else {
				sql="SELECT chn_name FROM gen_company WHERE company_id='"+companyId+"'";
				DBSets t=DBTools.getDBSets(user,sql);
				if(!t.isEmpty());
				t.next();
				payer=t.getStringValue("chn_name");
			}
				
			DBSets fStandard=getFareStandard(companyId, (Timestamp)db.getValue("req_date"), "('Q')");		
			if(!fStandard.isEmpty()){
				DBSets fDt=new DBSets();
				fDt.addField("record_no",10);		//费用流水号
				fDt.addField("bl_no",0);		//提单号
				fDt.addField("manifest_no",0);		//舱单号
				fDt.addField("container_no",0);		//柜号
				fDt.addField("voucher_no",0);		//交接单号
				fDt.addField("condition",0);		//描述
				fDt.addField("fare_cd",0);		//费用代码
				fDt.addField("fare_value",11);		//费用值
				fDt.addField("fare_exp",0);		//费用说明
				fDt.addField("fare_date",20);		//费用日期
				fDt.addField("discount",10);		//discount
				fDt.addField("fare_ref",0);		//协议
				fDt.addField("money_type",0);		//币种
				fDt.addField("payer",0);			//付款人
				fDt.addField("user_id",0);			//操作员
				fDt.addField("record_time",21);		//记录时间		
				fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
				fDt.setSqlStr("bl_no","'"+db.getStringValue("bl_no")+";'");
				fDt.setSqlStr("manifest_no","'"+db.getStringValue("manifest_no")+"'");
				fDt.setSqlStr("voucher_no","'"+db.getStringValue("req_no")+"'");
				fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
				fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
				fDt.setSqlStr("record_time","SYSDATE");
				fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)db.getValue("bl_date")));
			
				
				// 解析运输费用表达式对象
				ExpressionParser parse=new ExpressionParser();
				
				int recordNum = 0;		// 记录费用的数量
				while(fStandard.next()){
					if(!fStandard.getStringValue("fare_cd").equals("Q001")&&!fStandard.getStringValue("fare_cd").equals("Q005"))continue;//只核算Q001、Q005
					if((fStandard.getStringValue("io_type").equals("I")&&!db.getStringValue("req_type").equals("I"))		//运输类型是进
							||(fStandard.getStringValue("io_type").equals("E")&&!db.getStringValue("req_type").equals("E")))	//运输类型是出
						continue;
					// A driver_type of O, S or W on the line must equal the receipt's self value;
					// other values match every receipt.
					if((fStandard.getStringValue("driver_type").equals("O")&&!db.getStringValue("self").equals("O"))
							||(fStandard.getStringValue("driver_type").equals("S")&&!db.getStringValue("self").equals("S"))
							||(fStandard.getStringValue("driver_type").equals("W")&&!db.getStringValue("self").equals("W"))
							)
						continue;
					if((fStandard.getStringValue("spec_condition").equals("T"))&& (!db.getStringValue("er_type").equals("C")))//此费用只有陆退产生
						continue;
					if(!fStandard.getStringValue("fare_area").equals(""))	
						if(!db.getStringValue("fare_area").equals(fStandard.getStringValue("fare_area")))	//地区不一样不产生此费用
							continue;
					String exp=parseExpression(db,fStandard.getStringValue("fare_value"));
					if(exp!=null){
						recordNum++;
						fDt.newRecord();
						fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
						fDt.setValue("money_type",fStandard.getStringValue("money_type"));
						fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
						fDt.setValue("container_no",db.getStringValue("container_no"));
						// When the line is tied to a fare_area, the area is added to the condition
						// text after dt_type;ct_size;ct_type.
						fDt.setValue("condition",db.getValue("dt_type")+";"+db.getValue("ct_size")+";"
								+db.getValue("ct_type")+(fStandard.getStringValue("fare_area").equals("")?
										"":";拖运地区:"+db.getStringValue("fare_area")));
						fDt.setValue("fare_exp",exp);
						if(exp.indexOf("$V")==-1) {
							try {
								 
								double discount = 100;	//discount
								try{
									discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
								}catch(Exception e){
									
								}
								if(discount!=100){	
									fDt.setValue("discount",discount+"");
									fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额
								}
								else{
									// 四舍五入，保留小数点后两位
									fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
								}
							} catch(Exception e) {
								fDt.setValue("fare_exp","$V{M}");
							}			
						}
					}
						
				}
				if(recordNum != 0)
					DBTools.insertDB(fDt, "fms_fare_record_customer", user);
			}
		}catch(UserException ue){throw ue;}catch(Exception e){throw new UserException("err001",e);}
	}	
	
	/**
	 * 功能：核算某柜的费用（客服版）
	 * @param bl 提单信息
	 *        payer 付款人
	 * 		  fStandard 费用协议
	 *		  user 操作员
	 *        ctNo 柜号
	 * @return Void
	 */
	public void doCompute_for_CS(DBSets bl, String payer, DBSets fStandard,String user,String ctNo) throws UserException,Exception
	{
		// Charges G001 and G008 for one container of a bill in the customer table; an empty
		// agreement raises err161. For container bills, a container that already has a G001 row in
		// this manifest is not charged again. Instead, the bill is appended to that container's
		// rows that lack it, and the method returns.
		if(fStandard.isEmpty()) {
			throw new UserException("err161");			
		}		
		
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间		
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
		fDt.setSqlStr("bl_no","'"+bl.getStringValue("bl_no")+";'");
		fDt.setSqlStr("manifest_no","'"+bl.getStringValue("manifest_no")+"'");
		fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)bl.getValue("bl_date")));
		DBSets ct = null;
		if(!bl.getStringValue("dt_type").equals("O"))
		{
			String sql="SELECT distinct container_no"
				+" FROM fms_fare_record_customer WHERE manifest_no='"+bl.getStringValue("manifest_no")+"'"
				+" AND container_no='"+escapeQuotes(ctNo)+"'"
				+" AND fare_cd='G001'";			
			ct = DBTools.getDBSets(user,sql);
			
			// 此柜已核算过G001时，只把本提单号追加到已有记录
			if(!ct.isEmpty())
			{
				ct=new DBSets();
				ct.addPkField("manifest_no",0);
				ct.addField("bl_no",0);
				ct.newRecord();				
				// The pk field holds the whole WHERE clause, and bl_no gets the SQL expression
				// bl_no||'B2;'. So "A1;" becomes "A1;B2;", but only in rows not already listing
				// this bill.
				ct.setSqlStr("manifest_no","manifest_no='"+bl.getStringValue("manifest_no")
					+"' AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%'"
					+" AND container_no ='"+escapeQuotes(ctNo)+"'");
				ct.setSqlStr("bl_no","bl_no||'"+bl.getStringValue("bl_no")+";'");

				DBTools.updateDB(ct,"fms_fare_record_customer",user);
				return;
			}			

			// Otherwise ct becomes the given container, with its size and type, if it belongs to
			// the bill. For dt_type O bills ct stays null.
			sql="SELECT D.container_no,G.ct_size,G.ct_type"
				+" FROM bms_bl_containers_dt D,gen_container G"
				+" WHERE D.container_no=G.container_no"
				+" AND D.bl_no ='"+bl.getStringValue("bl_no")+"' ";
			sql+=" and D.container_no='"+escapeQuotes(ctNo)+"'";
			ct = DBTools.getDBSets(user,sql);	//取提单所属的箱子
		}

		// 解析运输费用表达式对象
		ExpressionParser parse=new ExpressionParser();
		
		while(fStandard.next()) 
		{
			// 只核算G001、G008，且不核算进口的
			if((!fStandard.getStringValue("fare_cd").equalsIgnoreCase("G001")
					&&!fStandard.getStringValue("fare_cd").equalsIgnoreCase("G008"))
					||((fStandard.getStringValue("fare_cd").equalsIgnoreCase("G001")
					||fStandard.getStringValue("fare_cd").equalsIgnoreCase("G008"))
					&&fStandard.getStringValue("io_type").equals("I")))
						continue;
			
			// Same io_type, trade_type, ship, ship_load and upload filters as in doCompute.
			if((fStandard.getStringValue("io_type").equals("I")&&bl.getStringValue("manifest_type").indexOf("I")==-1)
					||(fStandard.getStringValue("io_type").equals("E")&&bl.getStringValue("manifest_type").indexOf("E")==-1))
				continue;
			
			if((fStandard.getStringValue("trade_type").equals("N")&&bl.getStringValue("manifest_type").indexOf("N")==-1)
						||(fStandard.getStringValue("trade_type").equals("W")&&bl.getStringValue("manifest_type").indexOf("W")==-1))
					continue;
			if(fStandard.getStringValue("ship_load").equals("O"))	//不核算外港杂费
				continue;
			if((!bl.getStringValue("ship_name").equals(""))&&(fStandard.getStringValue("spec_condition").equals("T")))
					continue;
			if((bl.getStringValue("ship_name").equals(""))&&(!fStandard.getStringValue("spec_condition").equals("T")))
				continue;
			if((bl.getStringValue("upload_count").equals("0"))&&(fStandard.getStringValue("spec_condition").equals("U")))
				continue; //没有上传舱单的提单，不计算费用
			String exp=null;
			String bQty="";
			if(bl.getStringValue("dt_type").equals("O")) {		//物品柜
				if(fStandard.getStringValue("cargo_type").equals("G"))continue;
				exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
				if(exp.indexOf("*")>-1)
					bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";	
				else if(fStandard.getStringValue("fare_unit").equals("B")) 
					bQty="BL;1;";	//统计提单件数 
			} else {
				if(fStandard.getStringValue("cargo_type").equals("B"))continue;//物品柜
				if((fStandard.getStringValue("ct_status").equals("E")&&bl.getStringValue("dt_type").equals("F"))// 协议约束柜类型
						||(fStandard.getStringValue("ct_status").equals("F")&&bl.getStringValue("dt_type").equals("E")))
					continue;
				if(fStandard.getStringValue("fare_unit").equals("B")){	//提单收费
					exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
					if(exp.indexOf("*")>-1)
						bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";
					else if(fStandard.getStringValue("fare_unit").equals("B")) 
						bQty="BL;1;";	//统计提单件数 
				} else if(fStandard.getStringValue("fare_unit").equals("C")) {	//箱子收费
					if(fStandard.getStringValue("spec_condition").equals("F"))
						continue;
					
					// ct is set only for container bills, which are the only ones that reach this
					// branch. Each row is charged at the container's size and type.
					if(!ct.isEmpty()) 
					{
						while(ct.next()) 
						{										
							exp=parseExpression(ct,fStandard.getStringValue("fare_value"));
							if(exp!=null){
								fDt.newRecord();
								fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));	
								fDt.setValue("money_type",fStandard.getStringValue("money_type"));
								fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
								fDt.setValue("container_no",ct.getStringValue("container_no"));
								fDt.setValue("condition",bl.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type"));
								fDt.setValue("fare_exp",exp);
								if(exp.indexOf("$V")==-1) {
									try {
										double discount = 100;	//discount
										try{
											discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
										}catch(Exception e){
											
										}
										if(discount!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									} 
									catch(Exception e) {
										fDt.setValue("fare_exp","$V{M}");
									}			
								}
								exp=null;									
									
							}
						}
					}
					
					continue;					
				}
			}
			if(exp!=null) {
				fDt.newRecord();
				if(bQty.length()>0)fDt.setValue("condition",bQty);				
				fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
				fDt.setValue("money_type",fStandard.getStringValue("money_type"));
				fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
				fDt.setValue("fare_exp",exp);
				if(exp.indexOf("$V")==-1) {
					try {
						 
						double discount = 100;	//discount
						try{
							discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
						}catch(Exception e){
							
						}
						if(discount!=100){	
							fDt.setValue("discount",discount+"");
							fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额
						}
						else{
							// 四舍五入，保留小数点后两位
							fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
						}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
		}
		// No bill status is set here; the caller marks cf_status after all containers of the bill
		// are done.
		if(!fDt.isEmpty())
			DBTools.insertDB(fDt, "fms_fare_record_customer", user);
		return ;
	}
	
	/**
	 * 功能：计算某舱单的费用（客服版）
	 * @param conn 数据库连接
	 *        manifestNo 舱单号
	 *        confirmUser 确认操作员
	 *		  regUser 操作员
	 *        compute_flag 为"0"时已核算过的舱单不再核算
	 * @return void
	 */
	public void computeFaresByManifest_for_CS(Connection conn,String manifestNo,String confirmUser,String regUser,String compute_flag) throws UserException,SQLException,Exception
	{
		// Customer-side counterpart of computeFaresByManifest, driven by cf_status. For each bill
		// still at cf_status "0" it charges vehicle transport fees per receipt, then G001/G008 per
		// container from each container's latest receipt. It then charges G002 once per bill and
		// the proxy containers without receipts, and finally marks the bill.
		DBTranscation trans=DBTranscation.getInstance(conn);
		String sqlStr="SELECT * FROM bms_manifest_hd WHERE manifest_no='"+escapeQuotes(manifestNo)+"'";
		DBSets mDb=trans.getDBSets(regUser,sqlStr);
		
		if(mDb.isEmpty()) throw new UserException("err110");
		mDb.next();
		
		if(!mDb.getStringValue("status").equals("F"))throw new UserException("err213");	
		String mNo = mDb.getStringValue("manifest_no");
		
		// Same status handling as in computeFaresByManifest, on cf_status: "3" for a manifest
		// without bills and "1" otherwise. An already computed manifest returns when compute_flag
		// is "0".
		if(mDb.getStringValue("cf_status").equals("0")){
			DBSets b = new DBSets();
			b.addPkField("manifest_no", 0);
			b.addField("cf_status", 1);
			b.newRecord();
			b.setValue("manifest_no", mNo);
			// 舱单没有任何提单时状态置为3
			DBSets t = trans.getDBSets(regUser,"SELECT bl_no FROM bms_bill_lading WHERE manifest_no='"+mNo+"'");
			if(t.isEmpty())
				b.setValue("cf_status", "3");
			else
				b.setValue("cf_status", "1");
			trans.updateDB(b,"BMS_MANIFEST_HD",confirmUser);
		}
		else if(compute_flag.equalsIgnoreCase("0"))
			return;
		
		sqlStr="Select B.*,C.chn_name as company_name,M.ship_id as ship_name,M.cf_status as m_status,M.manifest_type,NVL(M.ar_date,M.st_date) as bl_date"
				+",M.upload_count"
				+" FROM bms_bill_lading B,gen_company C,bms_manifest_hd M"
					+" WHERE B.company_id=C.company_id AND B.manifest_no = M.manifest_no AND B.manifest_no = '" + mNo +"'";
		DBSets blDb=trans.getDBSets(regUser,sqlStr);
	
		if(!blDb.isEmpty())
		{
			while (blDb.next())
			{
				if (blDb.getStringValue("cf_status").equals("0"))
				{
					BmsBillLadingBean bean_bl = new BmsBillLadingBean();
					// Proxy containers come as comma-separated "container/request" entries. Quotes
					// are stripped so the text can be split below.
					String proxyCt_Lst = bean_bl.getProxysCtsOfBLforG(blDb.getStringValue("bl_no"),"1");
					if(!proxyCt_Lst.equalsIgnoreCase(""))
					{
						proxyCt_Lst = proxyCt_Lst.replaceAll("'","");
					}	
					// 取提交接单
					String eir_Lst = bean_bl.getEirLstOfBLforQ(blDb.getStringValue("bl_no"));
					// 取出口交接单
					String eir_Lst1 = bean_bl.getCEirLstOfExBL(blDb.getStringValue("bl_no"));
					String sql = "SELECT E.*,G.ct_size,G.ct_type ,'' as pass_in_time,'' as vehicle_no" 
						 + " FROM yms_equipment_receipt E,gen_container G WHERE E.container_no=G.container_no AND E.status!='L'"
						 + " AND (E.req_no in (" + eir_Lst + ") or E.bl_no='"+ blDb.getStringValue("bl_no") +"')" ;
					String sql_t =  "select M.manifest_no,M.trade_type from bms_manifest_hd M,bms_bill_lading B where M.manifest_no = B.manifest_no and B.bl_no='"+blDb.getStringValue("bl_no")+"'"; 
					DBSets db_t = trans.getDBSets(confirmUser, sql_t);					
					
					// Unlike computeFaresByManifest, a bill whose manifest row cannot be found
					// aborts the whole run with err110.
					if(db_t.isEmpty())
						throw new UserException("err110");
					else
					{
						db_t.next();
						if(db_t.getStringValue("manifest_no").indexOf("E") > -1 && db_t.getStringValue("trade_type").equalsIgnoreCase("2"))
						{
							sql = "SELECT E.*,G.ct_size,G.ct_type ,pass_in_time,vehicle_no" 
							 + " FROM yms_equipment_receipt E,gen_container G ,yms_gate_ctrl Y WHERE E.container_no=G.container_no AND E.status!='L'"
							 + " AND (E.req_no in (" + eir_Lst + ") or E.bl_no='"+ blDb.getStringValue("bl_no") +"')" 
							 + " AND E.req_no=Y.req_no(+) and pass_reason='S'";
						}
					}
					DBSets db_eir = trans.getDBSets(confirmUser, sql);					
					
					if(db_eir != null && !db_eir.isEmpty())
					{
						while (db_eir.next())
						{
							// 已核算过费用的交接单跳过
							if (!db_eir.getStringValue("cf_status").equalsIgnoreCase("0"))
								continue;
							// The payer for the transport fee is the consignee. It is replaced by
							// the consigner when the consignee is empty, is unknown to
							// GenCompanyBean, or the receipt is an export with c_fare "0". Only
							// receipts with an outside driver ('O') are charged.
							String consignee = db_eir.getStringValue("consignee");
							GenCompanyBean bean = new GenCompanyBean();								
							// 没有收货人、查不到收货人、或出口不收费时，以发货人为付款人
							if(consignee.equalsIgnoreCase("")||consignee==null||bean.getCompanyId(consignee).equalsIgnoreCase("")
									||(db_eir.getStringValue("c_fare").equalsIgnoreCase("0")&&db_eir.getStringValue("req_type").equalsIgnoreCase("E")))
								consignee = db_eir.getStringValue("consigner");
							if(db_eir.getStringValue("self").equalsIgnoreCase("O"))// 外请司机才计车辆运输费
							{								
								doComputeCV_for_CS(db_eir.getStringValue("req_no"),consignee, regUser);
							}
						}
					}
					// Export receipts returned by getCEirLstOfExBL are added to the request list
					// inside the same query text.
					if(!eir_Lst1.equalsIgnoreCase("")){
						sql = sql.replaceAll(eir_Lst, eir_Lst+","+eir_Lst1);
					}
					// 计算柜成本费用，每个柜取最近的交接单
					String sql_C = "select container_no,max(req_date) as req_date from ("
						+sql+") E group by container_no";
					// Keeps, for each container, the receipt rows with its latest req_date. Two
					// receipts sharing the latest date both remain, and ct_Lst below then charges
					// the container once.
					String sql_G = "select E.* from ("+sql+") E,("+sql_C+") C "
						+"where E.container_no=C.container_no and E.req_date=C.req_date";
					DBSets db_eir_G = trans.getDBSets(confirmUser, sql_G);
					
					int ic=0;
					if(db_eir_G != null && !db_eir_G.isEmpty())
					{
						String c_company = "";
						DBSets c_fDb = null;
						String ct_Lst = "";
						while(db_eir_G.next())
						{	
							// Receipts with c_fare "0" give no container charges. The consignee is
							// mapped to a company id by Chinese or short name, and the id is empty
							// when unknown.
							if (db_eir_G.getStringValue("c_fare").equalsIgnoreCase("0"))
								continue;							
							// 根据收货人名称找到客户代码
							String consignee = db_eir_G.getStringValue("consignee");
							sql= "SELECT company_id FROM gen_company WHERE chn_name='"+escapeQuotes(consignee)+"' or shot_name='"+escapeQuotes(consignee)+"'";
							DBSets t=trans.getDBSets(regUser,sql);
							if(t.isEmpty())
								c_company="";
							else 
							{
								t.next();
								c_company = t.getStringValue("company_id");
							}								
							// Agreement for container ('G') fares of the consignee's company,
							// valid on the bill date. doCompute_for_CS and doCompute_for_CS_G002
							// throw err161 when it has no lines.
							c_fDb = getFareStandard(c_company, (Timestamp)blDb.getValue("bl_date"), "('G')");												
							// ct_Lst is a ';'-joined text of the containers already charged for
							// this bill, searched with indexOf.
							if(ct_Lst.indexOf(db_eir_G.getStringValue("container_no"))==-1){// 计算过的柜子不再计算
								doCompute_for_CS(blDb,consignee,c_fDb,regUser,db_eir_G.getStringValue("container_no"));
								ct_Lst += db_eir_G.getStringValue("container_no")+";";			
							}
							
							// 从代理箱列表中去掉已有交接单的箱子
							if(proxyCt_Lst.indexOf(db_eir_G.getStringValue("container_no"))>-1)
								proxyCt_Lst = proxyCt_Lst.replaceAll(db_eir_G.getStringValue("container_no"),"");							
							
							// ic makes G002 run once per bill: with the first receipt that passes
							// the c_fare test, or failing that with the first proxy container. The
							// payer and agreement of that entry are used.
							if(ic==0)
							{	
								// G002一提单只计算一次
								doCompute_for_CS_G002(blDb,consignee,c_fDb,regUser);	
								ic++;
							}
						}
					}
					
					// 计算提单的代理箱，格式为 柜号/申请单号,...
					String ctNo = "";
					String req_no = "";
					// Splits proxyCt_Lst one entry at a time. After a container with a receipt was
					// removed above, "C1/R1,C2/R2" may read "/R1,C2/R2". The first entry then
					// yields an empty container and is skipped, and the second charges C2 with
					// request R2.
					while(!proxyCt_Lst.equalsIgnoreCase(""))
					{	
						if(proxyCt_Lst.indexOf(",")>-1){
							ctNo = proxyCt_Lst.substring(0,proxyCt_Lst.indexOf(","));
							proxyCt_Lst = proxyCt_Lst.substring(proxyCt_Lst.indexOf(",")+1);
						}else{
							ctNo = proxyCt_Lst;
							proxyCt_Lst = "";
						}
						if(ctNo.indexOf("/")>-1){
							req_no = ctNo.substring(ctNo.indexOf("/")+1);
							ctNo = ctNo.substring(0,ctNo.indexOf("/"));
							if(!ctNo.equalsIgnoreCase(""))
							{	
								BmsProxyBean bean_xy = new BmsProxyBean();
								// The proxy request's consigner is the payer, and that consigner's
								// company selects the agreement.
								BmsProxyReqDO dt_xy = bean_xy.getDetail(req_no);
								String consignee = dt_xy.getConsigner();									
								GenCompanyBean bean = new GenCompanyBean();	
								String c_company = bean.getCompanyId(consignee);
								DBSets c_fDb = getFareStandard(c_company, (Timestamp)blDb.getValue("bl_date"), "('G')");													
								doCompute_for_CS(blDb,consignee,c_fDb,regUser,ctNo);			
								if(ic==0)
								{	
									// G002一提单只计算一次
									doCompute_for_CS_G002(blDb,consignee,c_fDb,regUser);	
									ic++;
								}
							}
						}
					}
					
					// Marks the bill as computed on the customer side once receipts and proxy
					// containers are done.
					DBSets b = new DBSets();
					b.addPkField("bl_no", 0);
					b.addField("cf_status", 1);
					b.newRecord();
					b.setValue("bl_no", blDb.getValue("bl_no"));
					b.setValue("cf_status", "1");
					trans.updateDB(b,"BMS_BILL_LADING",regUser);
				}
			}
		}
	}

	/**
	 * 功能：核算提单的G002费用（客服版）
	 * @param bl  bl信息
	 * 		  payer 付款客户
	 * 		  fStandard	协议
	 * 		  user 登陆用户
	 * @return void
	 */
	public void doCompute_for_CS_G002(DBSets bl, String payer, DBSets fStandard,String user) throws UserException,Exception
	{
		// Charges G002 for one bill in the customer table, using export and unrestricted lines
		// only and the same filters as doCompute. It then sets the bill's cf_status to "1". An
		// empty agreement raises err161.
		if(fStandard.isEmpty()) {
			throw new UserException("err161");			
		}		
		
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间		
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
		fDt.setSqlStr("bl_no","'"+bl.getStringValue("bl_no")+";'");
		fDt.setSqlStr("manifest_no","'"+bl.getStringValue("manifest_no")+"'");
		fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)bl.getValue("bl_date")));
		DBSets ct = null;
		String cts = "";
		if(!bl.getStringValue("dt_type").equals("O"))
		{
			// Containers of this bill already charged under another bill of the manifest get this
			// bill appended to their rows and are left out of the charge.
			String sql="SELECT container_no"
				+" FROM bms_bl_containers_dt WHERE bl_no='"+bl.getStringValue("bl_no")+"'"
				+" AND container_no in (SELECT distinct container_no"
				+" FROM fms_fare_record_customer WHERE manifest_no='"+bl.getStringValue("manifest_no")+"'"
				+" AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%' )";			
			ct = DBTools.getDBSets(user,sql);
			
			if(!ct.isEmpty())
			{
				// cts is an IN list closed with a 'null' item, for example ('C1','C2','null'), and
				// ('null') when empty, so the NOT IN below always has at least one item.
				cts = "('";
				while(ct.next())
				{
					cts += ct.getStringValue("container_no")+"','";
				}
				cts += "null')";
				ct=new DBSets();
				ct.addPkField("manifest_no",0);
				ct.addField("bl_no",0);
				ct.newRecord();				
				ct.setSqlStr("manifest_no","manifest_no='"+bl.getStringValue("manifest_no")
					+"' AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%'"
					+" AND container_no in "+cts+"");
				ct.setSqlStr("bl_no","bl_no||'"+bl.getStringValue("bl_no")+";'");

				DBTools.updateDB(ct,"FMS_FARE_RECORD_CUSTOMER",user);
			}
			else
			{
				cts = "('null')";
			}

			sql="SELECT D.container_no,G.ct_size,G.ct_type"
				+" FROM bms_bl_containers_dt D,gen_container G"
				+" WHERE D.container_no=G.container_no"
				+" AND D.bl_no ='"+bl.getStringValue("bl_no")+"' "
				+" AND D.container_no not in "+cts+"";	//只取未计算的箱子
			ct = DBTools.getDBSets(user,sql);
		}

		// 解析运输费用表达式对象
		ExpressionParser parse=new ExpressionParser();
		
		while(fStandard.next()) 
		{
			// 只核算G002，且不核算进口的
			if(!fStandard.getStringValue("fare_cd").equalsIgnoreCase("G002"))
				continue;
			if(fStandard.getStringValue("fare_cd").equalsIgnoreCase("G002")
					&&fStandard.getStringValue("io_type").equals("I"))
						continue;
			
			if((fStandard.getStringValue("io_type").equals("I")&&bl.getStringValue("manifest_type").indexOf("I")==-1)
					||(fStandard.getStringValue("io_type").equals("E")&&bl.getStringValue("manifest_type").indexOf("E")==-1))
				continue;
			
			if((fStandard.getStringValue("trade_type").equals("N")&&bl.getStringValue("manifest_type").indexOf("N")==-1)
						||(fStandard.getStringValue("trade_type").equals("W")&&bl.getStringValue("manifest_type").indexOf("W")==-1))
					continue;
			if(fStandard.getStringValue("ship_load").equals("O"))	//不核算外港杂费
				continue;
			if((!bl.getStringValue("ship_name").equals(""))&&(fStandard.getStringValue("spec_condition").equals("T")))
					continue;
			if((bl.getStringValue("ship_name").equals(""))&&(!fStandard.getStringValue("spec_condition").equals("T")))
				continue;
			if((bl.getStringValue("upload_count").equals("0"))&&(fStandard.getStringValue("spec_condition").equals("U")))
				continue; //没有上传舱单的提单，不计算费用
			String exp=null;
			String bQty="";
			if(bl.getStringValue("dt_type").equals("O")) {		//物品柜
				if(fStandard.getStringValue("cargo_type").equals("G"))continue;
				exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
				if(exp.indexOf("*")>-1)
					bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";	
				else if(fStandard.getStringValue("fare_unit").equals("B")) 
					bQty="BL;1;";	//统计提单件数 
			} else {
				if(fStandard.getStringValue("cargo_type").equals("B"))continue;//物品柜
				if((fStandard.getStringValue("ct_status").equals("E")&&bl.getStringValue("dt_type").equals("F"))// 协议约束柜类型
						||(fStandard.getStringValue("ct_status").equals("F")&&bl.getStringValue("dt_type").equals("E")))
					continue;
				if(fStandard.getStringValue("fare_unit").equals("B")){	//提单收费
					exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
					if(exp.indexOf("*")>-1)
						bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";	
					else if(fStandard.getStringValue("fare_unit").equals("B")) 
						bQty="BL;1;";	//统计提单件数 
				} else if(fStandard.getStringValue("fare_unit").equals("C")) {	//箱子收费								
					if(fStandard.getStringValue("spec_condition").equals("F"))
						continue;
					// ct is null for dt_type O bills, but this branch is reached only by other
					// bills.
					if(!ct.isEmpty()) 
					{
						while(ct.next())
						{
							exp=parseExpression(ct,fStandard.getStringValue("fare_value"));
							if(exp!=null){
								fDt.newRecord();
								fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));	
								fDt.setValue("money_type",fStandard.getStringValue("money_type"));
								fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
								fDt.setValue("container_no",ct.getStringValue("container_no"));
								fDt.setValue("condition",bl.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type"));
								fDt.setValue("fare_exp",exp);				
								if(exp.indexOf("$V")==-1) {
									try {
										double discount = 100;	//discount
										try{
											discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
										}catch(Exception e){
										}
										if(discount!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}
									} 
									catch(Exception e) {
										fDt.setValue("fare_exp","$V{M}");
									}			
								}
								exp=null;									
							}
						}
					}									
					continue;
				}
			}
			if(exp!=null) {
				fDt.newRecord();
				if(bQty.length()>0)fDt.setValue("condition",bQty);
				fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
				fDt.setValue("money_type",fStandard.getStringValue("money_type"));
				fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
				fDt.setValue("fare_exp",exp);
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = 100;	//discount
						try{
							discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
						}catch(Exception e){
							
						}
						if(discount!=100){	
							fDt.setValue("discount",discount+"");
							fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额
						}
						else{
							// 四舍五入，保留小数点后两位
							fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
						}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
		}
		if(!fDt.isEmpty())
			DBTools.insertDB(fDt, "FMS_FARE_RECORD_CUSTOMER", user);

		DBSets b = new DBSets();
		b.addPkField("bl_no", 0);
		b.addField("cf_status", 1);
		b.newRecord();
		b.setValue("bl_no", bl.getValue("bl_no"));
		b.setValue("cf_status", "1");
		DBTools.updateDB(b,"BMS_BILL_LADING",user);
		
		return ;
	}
	
	/**
	 * 功能：获取提单所包含的箱柜
	 * @param bl 提单对象
	 *		  user 操作员
	 * @return 箱柜详情，物品柜提单返回null
	 */
	public DBSets doGetBlCts(DBSets bl,String user)throws UserException,Exception {
		// Returns the bill's containers, with size and type, that no other bill of the manifest
		// has charged yet. As a side effect it appends this bill to the FMS_FARE_RECORD rows of
		// containers already charged. For dt_type O bills it returns null. It must run before
		// doCompute for the same bill, as computeFaresByManifest does.
		try{
			DBSets ct = null;
			String cts = "";
			
			if(!bl.getStringValue("dt_type").equals("O"))
			{
				String sql="SELECT container_no"
					+" FROM bms_bl_containers_dt WHERE bl_no='"+bl.getStringValue("bl_no")+"'"
					+" AND container_no in (SELECT distinct container_no"
					+" FROM fms_fare_record WHERE manifest_no='"+bl.getStringValue("manifest_no")+"'"
					+" AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%' )";			
				ct = DBTools.getDBSets(user,sql);
				
				// 已被其他提单核算过的箱子，只把本提单号追加到已有记录
				if(!ct.isEmpty())
				{
					// IN list closed with 'null', for example ('C1','C2','null'), and ('null')
					// when nothing was charged, so the NOT IN list always has an item.
					cts = "('";
					while(ct.next())
					{
						cts += ct.getStringValue("container_no")+"','";
					}
					cts += "null')";
					ct=new DBSets();
					ct.addPkField("manifest_no",0);
					ct.addField("bl_no",0);
					ct.newRecord();				
					ct.setSqlStr("manifest_no","manifest_no='"+bl.getStringValue("manifest_no")
						+"' AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%'"
						+" AND container_no in "+cts+"");
					ct.setSqlStr("bl_no","bl_no||'"+bl.getStringValue("bl_no")+";'");

					DBTools.updateDB(ct,"FMS_FARE_RECORD",user);
				}
				else
				{
					cts = "('null')";
				}

				sql="SELECT D.container_no,G.ct_size,G.ct_type"
					+" FROM bms_bl_containers_dt D,gen_container G"
					+" WHERE D.container_no=G.container_no"
					+" AND D.bl_no ='"+bl.getStringValue("bl_no")+"' "
					+" AND D.container_no not in "+cts+"";	//只取未计算的箱子
				ct = DBTools.getDBSets(user,sql);
			}
			return ct;
		}catch(UserException ue){throw ue;}catch(Exception e){throw new UserException("err001",e);}
	}
	
	/**
	 * 功能：解析免费堆存天数表达式，取第一个"-"后面的数字
	 * @param	exp 表达式
	 * @return 堆存免费天数
	 */ 
	public String freeFareDays(String exp){
		// Returns the run of digits right after the first '-': "($V{E}-7)*10" gives "7", "a-b"
		// gives "0" and text without '-' gives "0". Callers pass the result to Integer.parseInt,
		// so a run beyond int range makes them throw NumberFormatException.
		String newExp = "";
		String rtExp = "";
		if(exp.indexOf("-")==-1)
			return "0";
		else
			newExp = exp.substring(exp.indexOf("-")+1);
		while(!newExp.equalsIgnoreCase("")&&"0123456789".indexOf(newExp.substring(0,1))!=-1)
		{	
			rtExp += newExp.substring(0,1);
			newExp = newExp.substring(1);
		}
		if(rtExp.equalsIgnoreCase(""))
			return "0";
		else
			return rtExp;		
	}
	
	/**
	 * 功能：根据请款单号得到合计的费用
	 * @param	note_no 请款单号
	 * @return 各币种的总费用，以空格分开，如"1,200.0RMB 30.0USD"
	 */	 
	public String getTotalFareByNoteNo(String note_no) throws UserException {
		
		// Finds the pay note in the customer or business table, then totals its records per
		// currency through statFares. Totals come from the totalval hash on statFares's last row.
		// Each currency is formatted with pattern ###,###,###.0 followed by its code, joined by
		// spaces in the hash's iteration order.
		String sql = null;
		DBSets fares,db,payNote;
		DoubleHash tV;
		String fareStr = "";
		String sql1;
		try{
			sql = "SELECT * FROM fms_pay_note_customer WHERE note_no='"+ escapeQuotes(note_no)+"'";
			// replaceAll strips "_customer" to build the same query on the business table, so
			// fms_pay_note_customer becomes fms_pay_note.
			sql += " union ("+sql.replaceAll("_customer","")+")";
			payNote=DBTools.getDBSets("SYSTEM",sql);
			if(payNote.isEmpty())throw new UserException("err110");	//没有找到该请款单
			payNote.next();
			// Status "4" reads the _bak tables. fms_fare_record_customer_bak also becomes
			// fms_fare_record_bak after the rename below.
			if (payNote.getStringValue("status").equals("4"))
			{
				sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name FROM fms_fare_record_customer_bak r,fms_fare_setup s "
					+" WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ escapeQuotes(note_no)+"'";
			}
			else
			{
				sql = "SELECT r.*,s.fare_name||'(客服)' as fare_name FROM fms_fare_record_customer r,fms_fare_setup s "
					+" WHERE r.fare_cd = s.fare_cd AND r.note_no ='"+ escapeQuotes(note_no)+"'";
			}
			// The business half labels fare names (业务) instead of (客服), so the same fare code from
			// both sides falls into separate groups in statFares.
			sql1=sql.replaceAll("_customer","").replaceAll("客服","业务");
			sql=sql+" union ("+sql1+")";
			sql = "select * from ("+sql+")";

			db = DBTools.getDBSets("SYSTEM", sql + " ORDER BY fare_cd,fare_name");
			fares=statFares(db);
			// Only the last summary row carries the totals. No rows at all, whether from no
			// records or only zero values, gives a single RMB entry of 0.
			if(fares.last()){
				tV=(DoubleHash)fares.getValue("totalval");}
			else  {
				tV=new DoubleHash();
				tV.put("RMB",0);
			}
			tV.reFresh();
			while(tV.next()) 
			{
				fareStr += (fareStr.equals("")?"":" ")+Jmaths.formatNumber(tV.getCurVal(),"###,###,###.0")+tV.getCurKey();	
			}

			return fareStr;
		} catch(UserException ue) {
			throw ue;
		} catch(Exception e) {
			throw new UserException("err001",e);
		}		
	}
	
	/**
	 * 功能：根据请款单号得到合计的费用
	 * @param	note_no 请款单号
	 * 		    status 请款单状态，为"4"时取备份表
	 * @return 总费用
	 */	 
	public String getTotalFareByNoteNo(String note_no,String status) throws UserException {

		String sql = null;
		// Default returned when the note has no records or the sum is null.
		String fareStr = "0.0";
		try{
			if (status.equals("4"))
			{
				sql = "SELECT r.* FROM fms_fare_record_customer_bak r "
					+" WHERE r.note_no ='"+ escapeQuotes(note_no)+"'";
			}
			else
			{
				sql = "SELECT r.* FROM fms_fare_record_customer r "
					+" WHERE r.note_no ='"+ escapeQuotes(note_no)+"'";
			}
			String sql1=sql.replaceAll("_customer","");
			sql=sql+" union ("+sql1+")";
			// Sums fare_value over the customer and business rows of the note; the rename again
			// drops "_customer" from the table name. A non-empty sum is formatted with pattern
			// ###,###,##0.00.
			sql = "select sum(fare_value) as faresum from ("+sql+")";					
			DBSets db = DBTools.getDBSets("SYSTEM", sql);
	
			if(db != null && !db.isEmpty())
			{
				if(db.next())
				{
					if(db.getStringValue("faresum")!= null && !db.getStringValue("faresum").equalsIgnoreCase(""))
						fareStr = Jmaths.formatNumber(Double.parseDouble(db.getStringValue("faresum")), "###,###,##0.00");	
				}
			}
			return fareStr;
		} catch(UserException ue) {
			throw ue;
		} catch(Exception e) {
			throw new UserException("err001",e);
		}		
	}
	
	/**
	 * 功能：解析运输费用表达式
	 * @param paraHs   集中变量Set
	 * @param exp 表达式
	 * @return 解析后的表达式
	 */			
	public String parseExpression(DBSets paraHs,String exp){
		// Replaces each $V{c} placeholder with a value from the current row of paraHs; the code c
		// is the character three places after "$V". Codes: 1 ct_size and 2 ct_type (both quoted),
		// 3 total_gw, 4 total_nw, 5 total_cbm, 6 total_pkgs, 0 times, B subtenancy (default "0"),
		// E days, and G, which is "1" if double_eir is non-empty and "0" otherwise. For example,
		// "$V{3}*0.5" with total_gw 2000 becomes "2000*0.5".
		String newExp=exp;
		int sIdx=0;
		int idx;
		idx = newExp.indexOf("$V");
		while(idx>-1) {
			// A "$V" within the last three characters makes charAt throw
			// StringIndexOutOfBoundsException.
			char t = newExp.charAt(idx+3);
					
			String v = null;
			if(t=='1')
				v = "'" + paraHs.getStringValue("ct_size")+"'";
			else if(t=='2')
				v = "'" + paraHs.getStringValue("ct_type")+"'";
			else if(t=='3')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_gw"));
			else if(t=='4')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_nw"));
			else if(t=='5')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_cbm"));
			else if(t=='6')
				v = StringUtil.noEmptyString(paraHs.getStringValue("total_pkgs"));
			else if(t=='0')
				v = StringUtil.noEmptyString(paraHs.getStringValue("times"));
			else if(t=='B'){
				v = StringUtil.noEmptyString(paraHs.getStringValue("subtenancy"));
				if(v==null) v="0";
			}
			else if(t=='E'){
				v = StringUtil.noEmptyString(paraHs.getStringValue("days"));
			}
			else if(t=='G')//箱子两次进门标志
			{
				if(paraHs.getStringValue("double_eir").equals(""))
					v = "0";
				else
					v = "1";
			}
			// With no value, the search resumes five characters later, past the "$V{c}" text, so
			// the placeholder stays in the result and callers leave fare_value unset. After a
			// replacement the search restarts from the same start position.
			if(v!=null)
				newExp = StringUtil.replaceString(newExp,"$V{"+t+"}",v);
			else sIdx=idx+5;			
			idx=newExp.indexOf("$V",sIdx);
		}
		return newExp;
	}

	/**
	 * 功能：核算提单的G002费用（客服版，旧版本，使用事务连接）
	 * @param bl 提单信息
	 *        payer 付款人
	 * 		  fStandard 费用协议
	 * 		  trans 事务连接
	 *		  user 操作员
	 * @return Void
	 */
	public void doCompute_for_CS_G002_oldversion(DBSets bl, String payer, DBSets fStandard,DBTranscation trans,String user) throws UserException,Exception
	{
		// Same G002 logic as doCompute_for_CS_G002, but every query and update runs through trans,
		// and it ends by setting the bill's f_status rather than cf_status.
		if(fStandard.isEmpty()) {
			throw new UserException("err161");			
		}		
		
		DBSets fDt=new DBSets();
		fDt.addField("record_no",10);		//费用流水号
		fDt.addField("bl_no",0);		//提单号
		fDt.addField("manifest_no",0);		//舱单号
		fDt.addField("container_no",0);		//柜号
		fDt.addField("condition",0);		//描述
		fDt.addField("fare_cd",0);		//费用代码
		fDt.addField("fare_value",11);		//费用值
		fDt.addField("fare_exp",0);		//费用说明
		fDt.addField("fare_date",20);		//费用日期
		fDt.addField("discount",10);		//discount
		fDt.addField("fare_ref",0);		//协议
		fDt.addField("money_type",0);		//币种
		fDt.addField("payer",0);			//付款人
		fDt.addField("user_id",0);			//操作员
		fDt.addField("record_time",21);		//记录时间		
		fDt.setSqlStr("record_no","SEQ_FMS_FARE_RECORD_CUSTOMER.nextVal");
		fDt.setSqlStr("bl_no","'"+bl.getStringValue("bl_no")+";'");
		fDt.setSqlStr("manifest_no","'"+bl.getStringValue("manifest_no")+"'");
		fDt.setSqlStr("payer","'"+escapeQuotes(payer)+"'");
		fDt.setSqlStr("user_id","'"+escapeQuotes(user)+"'");
		fDt.setSqlStr("record_time","SYSDATE");
		fDt.setSqlStr("fare_date",StringUtil.toSQLdate((Timestamp)bl.getValue("bl_date")));
		DBSets ct = null;
		String cts = "";
		if(!bl.getStringValue("dt_type").equals("O"))
		{
			String sql="SELECT container_no"
				+" FROM bms_bl_containers_dt WHERE bl_no='"+bl.getStringValue("bl_no")+"'"
				+" AND container_no in (SELECT distinct container_no"
				+" FROM fms_fare_record_customer WHERE manifest_no='"+bl.getStringValue("manifest_no")+"'"
				+" AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%' )";			
			ct = trans.getDBSets(user,sql);
			
			if(!ct.isEmpty())
			{
				cts = "('";
				while(ct.next())
				{
					cts += ct.getStringValue("container_no")+"','";
				}
				cts += "null')";
				ct=new DBSets();
				ct.addPkField("manifest_no",0);
				ct.addField("bl_no",0);
				ct.newRecord();				
				ct.setSqlStr("manifest_no","manifest_no='"+bl.getStringValue("manifest_no")
					+"' AND ';'||bl_no not like '%;"+bl.getStringValue("bl_no")+";%'"
					+" AND container_no in "+cts+"");
				ct.setSqlStr("bl_no","bl_no||'"+bl.getStringValue("bl_no")+";'");

				trans.updateDB(ct,"FMS_FARE_RECORD_CUSTOMER",user);
			}
			else
			{
				cts = "('null')";
			}

			sql="SELECT D.container_no,G.ct_size,G.ct_type"
				+" FROM bms_bl_containers_dt D,gen_container G"
				+" WHERE D.container_no=G.container_no"
				+" AND D.bl_no ='"+bl.getStringValue("bl_no")+"' "
				+" AND D.container_no not in "+cts+"";	//只取未计算的箱子
			ct = trans.getDBSets(user,sql);
		}

		// 解析运输费用表达式对象
		ExpressionParser parse=new ExpressionParser();
		
		while(fStandard.next()) 
		{
			// 只核算G002，且不核算进口的
			if(!fStandard.getStringValue("fare_cd").equalsIgnoreCase("G002"))
				continue;
			if(fStandard.getStringValue("fare_cd").equalsIgnoreCase("G002")
					&&fStandard.getStringValue("io_type").equals("I"))
						continue;
			
			if((fStandard.getStringValue("io_type").equals("I")&&bl.getStringValue("manifest_type").indexOf("I")==-1)
					||(fStandard.getStringValue("io_type").equals("E")&&bl.getStringValue("manifest_type").indexOf("E")==-1))
				continue;
			
			if((fStandard.getStringValue("trade_type").equals("N")&&bl.getStringValue("manifest_type").indexOf("N")==-1)
						||(fStandard.getStringValue("trade_type").equals("W")&&bl.getStringValue("manifest_type").indexOf("W")==-1))
					continue;
			if(fStandard.getStringValue("ship_load").equals("O"))	//不核算外港杂费
				continue;
			if((!bl.getStringValue("ship_name").equals(""))&&(fStandard.getStringValue("spec_condition").equals("T")))
					continue;
			if((bl.getStringValue("ship_name").equals(""))&&(!fStandard.getStringValue("spec_condition").equals("T")))
				continue;
			if((bl.getStringValue("upload_count").equals("0"))&&(fStandard.getStringValue("spec_condition").equals("U")))
				continue; //没有上传舱单的提单，不计算费用
			String exp=null;
			String bQty="";
			if(bl.getStringValue("dt_type").equals("O")) {		//物品柜
				if(fStandard.getStringValue("cargo_type").equals("G"))continue;
				exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
				if(exp.indexOf("*")>-1)
					bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";	
				else if(fStandard.getStringValue("fare_unit").equals("B")) 
					bQty="BL;1;";	//统计提单件数 
			} else {
				if(fStandard.getStringValue("cargo_type").equals("B"))continue;//物品柜
				if((fStandard.getStringValue("ct_status").equals("E")&&bl.getStringValue("dt_type").equals("F"))// 协议约束柜类型
						||(fStandard.getStringValue("ct_status").equals("F")&&bl.getStringValue("dt_type").equals("E")))
					continue;
				if(fStandard.getStringValue("fare_unit").equals("B")){	//提单收费
					exp=parseExpression(bl,fStandard.getStringValue("fare_value"));
					if(exp.indexOf("*")>-1)
						bQty="BULK;"+bl.getStringValue("total_gw")+";"+bl.getStringValue("total_cbm")+";";	
					else if(fStandard.getStringValue("fare_unit").equals("B")) 
						bQty="BL;1;";	//统计提单件数 
				} else if(fStandard.getStringValue("fare_unit").equals("C")) {	//箱子收费								
					if(fStandard.getStringValue("spec_condition").equals("F"))
						continue;
					if(!ct.isEmpty()) 
					{
						while(ct.next())
						{										
							exp=parseExpression(ct,fStandard.getStringValue("fare_value"));
							if(exp!=null){
								fDt.newRecord();
								fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));	
								fDt.setValue("money_type",fStandard.getStringValue("money_type"));
								fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
								fDt.setValue("container_no",ct.getStringValue("container_no"));
								fDt.setValue("condition",bl.getValue("dt_type")+";"+ct.getValue("ct_size")+";"+ct.getValue("ct_type"));
								fDt.setValue("fare_exp",exp);				
								if(exp.indexOf("$V")==-1) {
									try {
										double discount = 100;	//discount
										try{
											discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
										}catch(Exception e){
										}
										if(discount!=100){	
											fDt.setValue("discount",discount+"");
											fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	
										}
										else{
											// 四舍五入，保留小数点后两位
											fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
										}													
									} 
									catch(Exception e) {
										fDt.setValue("fare_exp","$V{M}");
									}			
								}
								exp=null;									
							}
						}
					}									
					continue;
				}
			}
			if(exp!=null) {
				fDt.newRecord();
				if(bQty.length()>0)fDt.setValue("condition",bQty);
				fDt.setValue("fare_cd",fStandard.getStringValue("fare_cd"));
				fDt.setValue("money_type",fStandard.getStringValue("money_type"));
				fDt.setValue("fare_ref",fStandard.getStringValue("seq"));
				fDt.setValue("fare_exp",exp);
				if(exp.indexOf("$V")==-1) {
					try {
						double discount = 100;	//discount
						try{
							discount = ((BigDecimal)fStandard.getValue("discount")).doubleValue();
						}catch(Exception e){
							
						}
						if(discount!=100){	
							fDt.setValue("discount",discount+"");
							fDt.setValue("fare_value",ValueFormat.formatNumber(parse.evaluate(exp)*discount/100.0,"#####0.00"));	//打折后金额
						}
						else{
							// 四舍五入，保留小数点后两位
							fDt.setValue("fare_value",parse.evaluate(exp,"#####0.00"));
						}
					} catch(Exception e) {
						fDt.setValue("fare_exp","$V{M}");
					}			
				}
			}
		}
		if(!fDt.isEmpty())
			trans.insertDB(fDt, "FMS_FARE_RECORD_CUSTOMER", user);

		DBSets b = new DBSets();
		b.addPkField("bl_no", 0);
		b.addField("f_status", 1);
		b.newRecord();
		b.setValue("bl_no", bl.getValue("bl_no"));
		b.setValue("f_status", "1");
		trans.updateDB(b,"BMS_BILL_LADING",user);
		
		return ;
	}
	
}
