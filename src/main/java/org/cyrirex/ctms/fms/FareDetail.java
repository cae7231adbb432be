/*
 * Holds one fare row: its code, amount, charging unit, condition key and currency, plus an
 * expression and a discount. It is Serializable, and FareStandard writes the protected fields
 * directly while loading rows, then stores each instance under its code or condition key.
 */
package org.cyrirex.ctms.fms;

import java.io.Serializable;

public class FareDetail implements Serializable{
	protected String  seq;
	protected String  fareCd;
	protected double  fareValue;
	/**
	 * For container yard fees, one charge covers this many days, so the charge is fareValue times
	 * ceil(days / unitValue).
	 */
	protected double  unitValue;
	/**
	 * Every field in this key ends in ';', as in "F;20;GP;" or "A;". FareStandard finds rows by
	 * this exact string.
	 */
	protected String  condition;
	protected String  moneyType;
	protected String  fareExp;
	/**
	 * Starts at 100 rather than 0 when no setter runs.
	 */
	protected double  discount=100;
	public double getDiscount() {
		return discount;
	}
	public void setDiscount(double discount) {
		this.discount = discount;
	}
	public String getFareExp() {
		return fareExp;
	}
	public void setFareExp(String fareExp) {
		this.fareExp = fareExp;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		this.condition = condition;
	}
	public String getFareCd() {
		return fareCd;
	}
	public void setFareCd(String fareCd) {
		this.fareCd = fareCd;
	}
	public double getFareValue() {
		return fareValue;
	}
	public void setFareValue(double fareValue) {
		this.fareValue = fareValue;
	}
	public String getMoneyType() {
		return moneyType;
	}
	public void setMoneyType(String moneyType) {
		this.moneyType = moneyType;
	}
	public String getSeq() {
		return seq;
	}
	public void setSeq(String seq) {
		this.seq = seq;
	}
	public double getUnitValue() {
		return unitValue;
	}
	public void setUnitValue(double unitValue) {
		this.unitValue = unitValue;
	}
}
