/*
 * A plain holder for one home-ranking row. MainActivity fills it straight from the ranking JSON's
 * userName, cityName, carModel, carModelName and spend, and HomeRankSortAdapter reads it.
 */
package com.raltevik.utils;

/**
 * One row of the home ranking: carModel is the car model's id.
 */
public class HomeRankSortModel {

	private String carModel;
	private String carModelName;
	private String cityName;
	private String userName;
	/**
	 * Kept as the server's text and never parsed into a number here.
	 */
	private String spend;

	public String getCarModel() {
		return carModel;
	}

	public void setCarModel(String carModel) {
		this.carModel = carModel;
	}

	public String getCarModelName() {
		return carModelName;
	}

	public void setCarModelName(String carModelName) {
		this.carModelName = carModelName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSpend() {
		return spend;
	}

	public void setSpend(String spend) {
		this.spend = spend;
	}
}
