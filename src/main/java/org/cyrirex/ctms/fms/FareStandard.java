/*
 * Loads one contract's fare rows from fms_fare_a_dt into memory and answers fare lookups from
 * them. init must run first. It groups rows by fare code into fareSets, and each code holds either
 * a single FareDetail or a table from condition string to FareDetail. The lookup methods build a
 * condition key by appending ';' after each field. When no exact row exists, they retry with blank
 * fields as wildcards. computerCtCy and computerBulkCy instead scan every condition of one code
 * and sum charges over day bands.
 */
package org.cyrirex.ctms.fms;

import com.handau.util.StringSpliter;
import com.handau.util.db.DBTools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

public class FareStandard {
	/**
	 * Maps each fare code to a FareDetail when the code's first row had a null condition, and
	 * otherwise to a Hashtable from condition string to FareDetail. It stays null until init runs,
	 * so the lookup methods throw NullPointerException before then.
	 */
	protected Hashtable fareSets=null;
	public static final String STANDARD="STANDARD";
	/**
	 * Ends every field in a condition key, so a blank field shows as an empty slot: ';' alone is
	 * the all-blank key, and ";20;;" means size 20 with status and type blank.
	 */
	public static final String CONDITION_SEPARATION=";";
	public static final String CIY="CIY";
	public static final String CEY="CEY";
	public static final String CV ="CRV";
	public static final String CV1="CR01";
	public static final String CV2="CR02";
	public static final String CV3="CR03";
	public static final String BY ="BY";
	public static final String S01="S01";
	public static final String S02="S02";
	public static final String S03="S03";
	public static final String S04="S04";
		
	private String contractNo=null;
	
	public FareStandard() {
	}
	/**
	 * Repeated calls add to the same fareSets, so a code loaded earlier is replaced only if the
	 * new contract has rows for it. Any exception is printed and swallowed, and only the groups
	 * already stored remain.
	 */
	public void init(String cNo){
		Connection conn=null;
		try{
			conn=DBTools.getConnection();
			
			contractNo=cNo;
			if(contractNo==null||contractNo.equals(""))
				contractNo=STANDARD;
			// The ordering is required because grouping compares each row only with the previous
			// one. With unsorted codes, a code would split into several groups, and each later
			// group would replace the earlier one.
			String sql="select * from fms_fare_a_dt where contract_no=? order by fare_cd";
			PreparedStatement stat=conn.prepareStatement(sql);
			stat.setString(1,contractNo);
			ResultSet rst=stat.executeQuery();
			if(fareSets==null)
				fareSets=new Hashtable();
			// fCd holds the code of the current group and tmpHs its condition table. tmpHs is null
			// while the group is stored as a single FareDetail.
			String   fCd="";
			FareDetail fd=null;
			Hashtable  tmpHs=null;
			while(rst.next()){
				fd=new FareDetail();
				fd.seq=rst.getString("seq");
				fd.fareCd=rst.getString("fare_cd");
				fd.fareValue=rst.getDouble("fare_value");
				fd.condition=rst.getString("condition");
				fd.moneyType=rst.getString("money_type");
				fd.unitValue=rst.getDouble("unit_value");
				
				// When the code matches the previous row, the row joins that code's condition
				// table, and a repeated condition replaces the earlier one. If the group began
				// with a null-condition row, the rest of its rows are dropped; a later
				// null-condition row is dropped too, as no condition key can find it.
				if(fd.fareCd.equals(fCd)){
					if(tmpHs!=null&&fd.condition!=null)
						tmpHs.put(fd.condition,fd);
				}
				else{
					// When a new code starts, the previous group's table is stored first. The last
					// group is therefore stored by the extra put after the loop.
					if(tmpHs!=null)
						fareSets.put(fCd,tmpHs);
					tmpHs=null;
					fCd=fd.fareCd;
					if(fd.condition!=null){
						tmpHs=new Hashtable();
						tmpHs.put(fd.condition,fd);
					}
					else{
						fareSets.put(fCd,fd);
					}
				}
			}
			if(tmpHs!=null&&!fCd.equals(""))
				fareSets.put(fCd,tmpHs);
			
			rst.close();
			stat.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			// Errors from closing are ignored, as is the null connection left when getConnection
			// fails.
			try{conn.close();}catch(Exception et){}
		}
	}
	/**
	 * Works only for codes stored as a single FareDetail; a code holding a condition table makes
	 * the cast throw ClassCastException. An unknown code returns null.
	 */
	public FareDetail getSingleFare(String fareCd){
		return (FareDetail)fareSets.get(fareCd);
	}
	/**
	 * Tries the key ship + ';' (for example "A;") and then the blank key ';'. A null ship becomes
	 * "null;" through String.valueOf. A code stored as a single FareDetail makes the Hashtable
	 * cast throw.
	 */
	public FareDetail getShipFare(String fareCd,String ship){
		FareDetail fd=null;
		Hashtable tmp=(Hashtable)fareSets.get(fareCd);
		if(tmp!=null){
			fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(ship)).append(CONDITION_SEPARATION).toString());
			if(fd==null)
				fd=(FareDetail)tmp.get(CONDITION_SEPARATION);
		}
		return fd;
	}
	
	/**
	 * Tries four keys, most specific first. For status F, size 20 and type GP they are "F;20;GP;",
	 * "F;20;;", ";20;GP;" and ";20;;". Size is never blanked, so a row must name the size to
	 * match.
	 */
	public FareDetail getContainerFare(String fareCd,String status,String size,String type){
		FareDetail fd=null;
		Hashtable tmp=(Hashtable)fareSets.get(fareCd);
		if(tmp!=null){
			fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(status)).append(CONDITION_SEPARATION)
					                    .append(size).append(CONDITION_SEPARATION)
					                    .append(type).append(CONDITION_SEPARATION).toString());
			if(fd==null){
				fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(status)).append(CONDITION_SEPARATION)
	                .append(size).append(CONDITION_SEPARATION)
	                .append(CONDITION_SEPARATION).toString());
			}
			if(fd==null){
				fd=(FareDetail)tmp.get(new StringBuffer(CONDITION_SEPARATION)
	                .append(size).append(CONDITION_SEPARATION)
	                .append(type).append(CONDITION_SEPARATION).toString());
		
			}
			if(fd==null){
				fd=(FareDetail)tmp.get(new StringBuffer(CONDITION_SEPARATION)
	                .append(size).append(CONDITION_SEPARATION)
	                .append(CONDITION_SEPARATION).toString());
			}
		}
		return fd;
	}
	
	/**
	 * Looks only in the CRV table, using keys that start with an empty slot. For size 20, type GP
	 * and dest X it tries ";20;GP;X;" and then ";20;;X;". Destination is never blanked.
	 */
	public FareDetail getContainerCV(String dest, String size,String type){
		FareDetail fd=null;
		Hashtable tmp=(Hashtable)fareSets.get(CV);
		if(tmp!=null){
			fd=(FareDetail)tmp.get(new StringBuffer(CONDITION_SEPARATION)
					                    .append(size).append(CONDITION_SEPARATION)
					                    .append(type).append(CONDITION_SEPARATION)
					                    .append(dest).append(CONDITION_SEPARATION).toString());
			if(fd==null) {
				fd=(FareDetail)tmp.get(new StringBuffer(CONDITION_SEPARATION)
	                					.append(size).append(CONDITION_SEPARATION)
					                    .append(CONDITION_SEPARATION)
					                    .append(dest).append(CONDITION_SEPARATION).toString());
			}
		}
		return fd;
	}
	
	/**
	 * The code is built as "L" + ioType + "0", so ioType "I" selects "LI0". The condition key is
	 * dtType + ';', with no blank fallback.
	 */
	public FareDetail getBLminFare(String ioType,String dtType){
		FareDetail fd=null;
		Hashtable tmp=(Hashtable)fareSets.get(new StringBuffer("L").append(ioType).append("0").toString());
		if(tmp!=null){
			fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(dtType)).append(CONDITION_SEPARATION).toString());
		}
		return fd;
	}
	
	/**
	 * Uses the same dtType key as getBLminFare, but the code is given directly; there is no
	 * fallback.
	 */
	public FareDetail getBLFare(String fareCd,String dtType){
		FareDetail fd=null;
		Hashtable tmp=(Hashtable)fareSets.get(fareCd);
		if(tmp!=null){
			fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(dtType)).append(CONDITION_SEPARATION).toString());
		}
		return fd;
	}
	/**
	 * Computes a yard charge: 'I' selects the CIY table and any other char selects CEY. Each
	 * condition reads status;size;type;startDay;endDay. Of four passes, the first whose total is
	 * above zero wins: exact status and type, then blank type, then blank status, then both blank.
	 * Size must always match. Returns a new FareDetail with the code, the total and a currency, or
	 * null when the code is missing or every pass totals zero.
	 */
	public FareDetail computerCtCy(String status,String size,String type, int days,char ioway){
		FareDetail fd=null;
		String CY=null;
		if(ioway=='I')
			CY=CIY;
		else
			CY=CEY;
		Hashtable tmp=(Hashtable)fareSets.get(CY);
		
		double v=0;
		int    d=0;
		FareDetail f=new FareDetail();
		if(tmp!=null){
			String sta=null,sz=null,tp=null;
			int   sd=0,ed=0;
			Enumeration e=tmp.elements();
			while(e.hasMoreElements()){
				fd=(FareDetail)e.nextElement();
				try{
					StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
					sta=stk.next();
					sz=stk.next();
					tp=stk.next();
					// A parse failure leaves the fields read before it unchanged and sets ed to
					// 999, so the band runs up to day 999.
					sd=Integer.parseInt(stk.next());
					ed=Integer.parseInt(stk.next());
				}catch(Exception ex){
					ex.printStackTrace();
					ed=999;
				}
				// A band counts only the days after sd, up to ed. With band 3..10, fareValue 10,
				// unitValue 2 and days 12, d = 10 - 3 = 7 and the charge is 10 * ceil(3.5) = 40.
				// Days of 3 or fewer add nothing.
				if(sta.equalsIgnoreCase(status)&&tp.equalsIgnoreCase(type)&&sz.equalsIgnoreCase(size)&&days>sd){
					if(days<ed)
						d=days-sd;
					else
						d=ed-sd;
					// d is an int but unitValue is a double, so the division keeps the fraction
					// and a partial unit is charged in full.
					v+=fd.fareValue*Math.ceil(d/fd.unitValue);
				}
				// The currency comes from whichever entry the Hashtable enumerates first, whether
				// it matches or not. The later passes leave it unchanged.
				if(f.moneyType==null)
					f.moneyType=fd.moneyType;
			}
			if(v==0){
				e=tmp.elements();
				while(e.hasMoreElements()){
					fd=(FareDetail)e.nextElement();
					try{
						StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
						sta=stk.next();
						sz=stk.next();
						tp=stk.next();
						sd=Integer.parseInt(stk.next());
						ed=Integer.parseInt(stk.next());
					}catch(Exception ex){
						ex.printStackTrace();
						ed=999;
					}
					// The second pass treats a blank type in the row as a wildcard, and it parses
					// every row again.
					if(sta.equalsIgnoreCase(status)&&tp.equalsIgnoreCase("")&&sz.equalsIgnoreCase(size)&&days>sd){
						if(days<ed)
							d=days-sd;
						else
							d=ed-sd;
						v+=fd.fareValue*Math.ceil(d/fd.unitValue);
					}
				}
			}
			if(v==0){
				e=tmp.elements();
				while(e.hasMoreElements()){
					fd=(FareDetail)e.nextElement();
					try{
						StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
						sta=stk.next();
						sz=stk.next();
						tp=stk.next();
						sd=Integer.parseInt(stk.next());
						ed=Integer.parseInt(stk.next());
					}catch(Exception ex){
						ex.printStackTrace();
						ed=999;
					}
					// In the third pass, blank status is the wildcard and the type must match.
					if(sta.equalsIgnoreCase("")&&tp.equalsIgnoreCase(type)&&sz.equalsIgnoreCase(size)&&days>sd){
						if(days<ed)
							d=days-sd;
						else
							d=ed-sd;
						v+=fd.fareValue*Math.ceil(d/fd.unitValue);
					}
				}
			}
			if(v==0){
				e=tmp.elements();
				while(e.hasMoreElements()){
					fd=(FareDetail)e.nextElement();
					try{
						StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
						sta=stk.next();
						sz=stk.next();
						tp=stk.next();
						sd=Integer.parseInt(stk.next());
						ed=Integer.parseInt(stk.next());
					}catch(Exception ex){
						ex.printStackTrace();
						ed=999;
					}
					// In the last pass, only the size must match.
					if(sta.equalsIgnoreCase("")&&tp.equalsIgnoreCase("")&&sz.equalsIgnoreCase(size)&&days>sd){
						if(days<ed)
							d=days-sd;
						else
							d=ed-sd;
						v+=fd.fareValue*Math.ceil(d/fd.unitValue);
					}
				}
			}
		}

		// A total of zero or below returns null rather than a zero fare.
		if(v>0){
			f.fareCd=CY;
			f.fareValue=v;
		}
		else{
			f=null;
		}
		return f;
	}
	/**
	 * Computes a bulk yard charge from the BY table, whose conditions read
	 * station;startDay;endDay. It charges fareValue per day in each band, with no unit rounding.
	 * For days 7, band 0..5 at 3 and band 5..999 at 4 give 5*3 + 2*4 = 23. Rows with a blank
	 * station are tried only when the exact pass totals zero.
	 */
	public FareDetail computerBulkCy(String statNo,int days){
		FareDetail fd=null;
		String CY=BY;
		Hashtable tmp=(Hashtable)fareSets.get(CY);
		
		double v=0;
		int d=0;
		FareDetail f=new FareDetail();
		if(tmp!=null){
			String sta=null;
			int   sd=0,ed=0;
			Enumeration e=tmp.elements();
			while(e.hasMoreElements()){
				fd=(FareDetail)e.nextElement();
				try{
					StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
					sta=stk.next();
					// A parse failure here does not reset ed, so the row uses whatever sta, sd and
					// ed the previous row left.
					sd=Integer.parseInt(stk.next());
					ed=Integer.parseInt(stk.next());
				}catch(Exception ex){
					ex.printStackTrace();
				}
				if(sta.equalsIgnoreCase(statNo)&&days>sd){
					if(days<ed)
						d=days-sd;
					else
						d=ed-sd;
					v+=fd.fareValue*d;
				}
				if(f.moneyType==null)
					f.moneyType=fd.moneyType;
			}
			if(v==0){
				e=tmp.elements();
				while(e.hasMoreElements()){
					fd=(FareDetail)e.nextElement();
					try{
						StringSpliter stk=new StringSpliter(fd.condition,CONDITION_SEPARATION);
						sta=stk.next();
						sd=Integer.parseInt(stk.next());
						ed=Integer.parseInt(stk.next());
					}catch(Exception ex){
						ex.printStackTrace();
					}
					if(sta.equalsIgnoreCase("")&&days>sd){
						if(days<ed)
							d=days-sd;
						else
							d=ed-sd;
						v+=fd.fareValue*d;
					}
				}
			}
		}

		if(v>0){
			f.fareCd=CY;
			f.fareValue=v;
		}
		else{
			f=null;
		}
		return f;
	}
	/**
	 * Null until init runs. Afterwards it is STANDARD when init got a null or blank value.
	 */
	public String getContractNo(){
		return contractNo;
	}
	/**
	 * Uses the same key order as getShipFare: type + ';', then ';'. When the code is stored as a
	 * single FareDetail, the cast throws ClassCastException, and the catch returns that FareDetail
	 * whatever the type.
	 */
	public FareDetail getBulkFare(String fareCd,String type){
		FareDetail fd=null;
		try{
			Hashtable tmp=(Hashtable)fareSets.get(fareCd);
			if(tmp!=null){
				fd=(FareDetail)tmp.get(new StringBuffer(String.valueOf(type)).append(CONDITION_SEPARATION).toString());
				if(fd==null)
					fd=(FareDetail)tmp.get(CONDITION_SEPARATION);
			}
		}catch(ClassCastException ex){
			fd=(FareDetail)fareSets.get(fareCd);
		}
		return fd;
	}
	
	/**
	 * Connects through DriverManager, using the ctms.db.url system property or a built-in default
	 * URL. It repeats init's grouping for the STANDARD contract without reading unit_value, then
	 * prints the SC container fare for F/20/GP.
	 */
	public static void main(String[] args){
		Connection conn=null;
		try{
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
			conn=DriverManager.getConnection(System.getProperty("ctms.db.url","jdbc:oracle:thin:@203.0.113.10:1521:ctms"),"CTMSOWNER","<password>");
			String sql="select * from fms_fare_a_dt where contract_no='STANDARD' order by fare_cd";
			Statement stat=conn.createStatement();
			ResultSet rst=stat.executeQuery(sql);
			FareStandard f=new FareStandard();
			if(f.fareSets==null)
				f.fareSets=new Hashtable();
			String   fCd="";
			FareDetail fd=null;
			Hashtable  tmpHs=null;
			while(rst.next()){
				fd=new FareDetail();
				fd.seq=rst.getString("seq");
				fd.fareCd=rst.getString("fare_cd");
				fd.fareValue=rst.getDouble("fare_value");
				fd.condition=rst.getString("condition");
				fd.moneyType=rst.getString("money_type");
				if(fCd.equals(fd.fareCd)){
					if(tmpHs!=null&&fd.condition!=null)
					  tmpHs.put(fd.condition,fd);
				}
				else{
					if(tmpHs!=null)
						f.fareSets.put(fCd,tmpHs);
					tmpHs=null;
					fCd=fd.fareCd;
					if(fd.condition!=null){
						tmpHs=new Hashtable();
						tmpHs.put(fd.condition,fd);
					}
					else{
						f.fareSets.put(fCd,fd);
					}
				}
				
			}
			if(tmpHs!=null&&!fCd.equals(""))
				f.fareSets.put(fCd,tmpHs);
			
			rst.close();
			stat.close();
			fd=null;
			
			String status="F",size="20",type="GP";
			// fd is null when no key matches; getFareValue then throws inside the try, and the
			// trace is printed.
			fd=f.getContainerFare("SC",status,size,type);
			System.out.println(fd.getFareValue());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the fixed code "RMB" without reading the loaded rows.
	 */
	public String getDefMoneyType() {
		return "RMB";
	}
}
