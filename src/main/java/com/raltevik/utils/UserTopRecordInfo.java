/*
 * Plain mutable holder pairing a car model drawable with a top-record string. Both fields start
 * null until their setters are called.
 */
package com.raltevik.utils;

import android.graphics.drawable.Drawable;

public class UserTopRecordInfo {
	
	private Drawable carModelDrawable;
	private String topRecord;
	
	
	public Drawable getCarModelDrawable() {
		return carModelDrawable;
	}
	public void setCarModelDrawable(Drawable carModelDrawable) {
		this.carModelDrawable = carModelDrawable;
	}
	public String getTopRecord() {
		return topRecord;
	}
	public void setTopRecord(String topRecord) {
		this.topRecord = topRecord;
	}
	

}
