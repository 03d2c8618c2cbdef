/*
 * Holds one health record detail with every value as a string: drug name, dosage, amount, usage
 * time, route and form, plus title, content, type, creation time and a list of picture strings.
 * Most fields have a getter and a setter. id is never exposed, and create_time and pic have
 * getters only.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

import java.util.List;

public class HealthRecordDet {
	/**
	 * transient keeps the in-memory Bitmap out of Java serialization, so only the pic strings are
	 * kept when the object is serialized.
	 */
	private transient Bitmap bt;
	private String id;
	private String drugName;
	private String dosage;//用药
	private String drug_use_num;//用量
	private String use_time;//用药时间
	private String inOut;//内外用药
	private String drugType; //药剂
	private String title;
	private String content;
	private String type;
	private String create_time;
	/**
	 * No method here assigns pic, so it starts null and getPic can return null; callers should
	 * check before iterating.
	 */
	private List<String> pic;
	public Bitmap getBt() {
		return bt;
	}
	public void setBt(Bitmap bt) {
		this.bt = bt;
	}
	public String getDrugName() {
		return drugName;
	}
	public void setDrugName(String drugName) {
		this.drugName = drugName;
	}
	public String getDosage() {
		return dosage;
	}
	public void setDosage(String dosage) {
		this.dosage = dosage;
	}
	public String getDrug_use_num() {
		return drug_use_num;
	}
	public void setDrug_use_num(String drug_use_num) {
		this.drug_use_num = drug_use_num;
	}
	public String getUse_time() {
		return use_time;
	}
	public void setUse_time(String use_time) {
		this.use_time = use_time;
	}
	public String getInOut() {
		return inOut;
	}
	public void setInOut(String inOut) {
		this.inOut = inOut;
	}
	public String getDrugType() {
		return drugType;
	}
	public void setDrugType(String drugType) {
		this.drugType = drugType;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCreate_time() {
		return create_time;
	}
	public List<String> getPic() {
		return pic;
	}
	@Override
	public String toString() {
		// bt is omitted, so the Bitmap never appears in the text; pic prints through
		// List.toString, or as null.
		return "HealthRecordDet [id=" + id + ", drugName=" + drugName + ", dosage=" + dosage + ", drug_use_num=" + drug_use_num + ", use_time=" + use_time + ", inOut=" + inOut + ", drugType=" + drugType + ", title=" + title + ", content=" + content + ", type=" + type + ", create_time=" + create_time + ", pic=" + pic + "]";
	}
	
}
