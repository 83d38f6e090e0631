/*
 * Orders CarModelsSortModel items ascending by title with String.compareTo, which compares UTF-16
 * code units.
 */
package com.raltevik.utils;

import java.util.Comparator;

/**
 * ListView排序比较器
 */
public class PinyinComparatorCarModels implements Comparator<CarModelsSortModel> {

	public int compare(CarModelsSortModel o1, CarModelsSortModel o2) {
		
		//升序
		return o1.getTitle().compareTo(o2.getTitle());
		
	}

}
