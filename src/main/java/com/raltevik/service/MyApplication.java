package com.raltevik.service;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.raltevik.utils.CarModelsSortModel;

/**
 * Holds what the screens hand on to each other: the car model picked from the brand list with
 * its picture, and whether the home screen opens My records next.
 */
public class MyApplication extends Application {

	private CarModelsSortModel chooseCarModel;
	private Drawable chooseCarModelDrawable;
	private boolean isGoOpenMyRecords = false;

	public CarModelsSortModel getChooseCarModel() {
		return chooseCarModel;
	}

	public void setChooseCarModel(CarModelsSortModel chooseCarModel) {
		this.chooseCarModel = chooseCarModel;
	}

	public Drawable getChooseCarModelDrawable() {
		return chooseCarModelDrawable;
	}

	public void setChooseCarModelDrawable(Drawable chooseCarModelDrawable) {
		this.chooseCarModelDrawable = chooseCarModelDrawable;
	}

	public boolean getIsGoOpenMyRecords() {
		return isGoOpenMyRecords;
	}

	public void setIsGoOpenMyRecords(boolean isGoOpenMyRecords) {
		this.isGoOpenMyRecords = isGoOpenMyRecords;
	}

	public String getDeviceType() {
		return Build.MODEL;
	}

	/**
	 * The versionName of the manifest.
	 */
	public String getVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MyApplication", "version", e);
			return "";
		}
	}
}
