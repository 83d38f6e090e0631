/*
 * A plain holder for one car model, with every field kept as a String. The brand list's rows are
 * grouped by title and titleId. The model also travels between screens through MyApplication. Only
 * id, name, title and titleId can be read back. The other fields are set but have no getter here.
 */
package com.raltevik.utils;

/**
 * A car model of the brand list; title and titleId name its factory, the list's section.
 */
public class CarModelsSortModel {

	private String id;
	private String name;
	private String brandId;
	private String carType;
	private String factoryId;
	private String imgurl1;
	private String imgurl2;
	private String isImportant;
	private String isOffProduction;
	private String type;
	/**
	 * The section heading the model is grouped under. titleId is its key.
	 */
	private String title;
	private String titleId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public void setCarType(String carType) {
		this.carType = carType;
	}

	public void setFactoryId(String factoryId) {
		this.factoryId = factoryId;
	}

	public void setImgurl1(String imgurl1) {
		this.imgurl1 = imgurl1;
	}

	public void setImgurl2(String imgurl2) {
		this.imgurl2 = imgurl2;
	}

	public void setIsImportant(String isImportant) {
		this.isImportant = isImportant;
	}

	public void setIsOffProduction(String isOffProduction) {
		this.isOffProduction = isOffProduction;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleId() {
		return titleId;
	}

	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}
}
