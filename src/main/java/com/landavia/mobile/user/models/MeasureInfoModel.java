/*
 * Holds a three-level tree of integers: an outer list of YearModel, each owning a list of
 * MonthModel, each owning a list of Integer day values. Callers build it with add at each level,
 * then read it back by index through size and the get methods. Each level can be put in descending
 * order with its own sort. Sorting is per level, so sorting the outer list leaves month and day
 * order untouched.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MeasureInfoModel {

	public static class YearModel {
		private Integer mValue;

		private List<MonthModel> mMonthDatas = new ArrayList<MonthModel>();

		public Integer getValue() {
			return mValue;
		}

		public void setValue(Integer value) {
			mValue = value;
		}

		public MonthModel getMonthData(int position) {
			return mMonthDatas.get(position);
		}

		public void add(MonthModel monthData) {
			mMonthDatas.add(monthData);
		}

		public int size() {
			return mMonthDatas.size();
		}

		// 按月从大到小排序
		public void sort() {

			Collections.sort(mMonthDatas, new Comparator<MonthModel>() {
				@Override
				public int compare(MonthModel lhs, MonthModel rhs) {

					// Subtracting puts larger values first: months 3 and 11 give compare(3, 11) =
					// 11 - 3 = 8, so 11 sorts ahead of 3.
					return rhs.getValue() - lhs.getValue();
				}
			});
		}
	}

	public static class MonthModel {
		private Integer mValue;

		private List<Integer> mDayDatas = new ArrayList<Integer>();

		public Integer getValue() {
			return mValue;
		}

		public int size() {
			return mDayDatas.size();
		}

		public void setValue(Integer value) {
			mValue = value;
		}

		public Integer getDayData(int position) {

			return mDayDatas.get(position);
		}

		public void add(Integer dayData) {

			mDayDatas.add(dayData);

		}

		// 按天从大到小排序
		public void sort() {
			Collections.sort(mDayDatas, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {

					return rhs - lhs;
				}
			});
		}
	}

	private List<YearModel> mYearDatas = new ArrayList<YearModel>();

	public YearModel getYearData(int position) {
		return mYearDatas.get(position);
	}

	public void add(YearModel yearData) {
		mYearDatas.add(yearData);
	}

	public int size() {
		return mYearDatas.size();
	}

	public void clear() {
		for (YearModel itemYear : mYearDatas) {
			// Inner lists are emptied in place, so any YearModel or MonthModel a caller still
			// holds becomes empty as well.
			for (MonthModel itemMonth : itemYear.mMonthDatas) {
				itemMonth.mDayDatas.clear();
			}
			itemYear.mMonthDatas.clear();
		}
		mYearDatas.clear();
	}

	// 按年份从大到小排序
	public void sort() {
		Collections.sort(mYearDatas, new Comparator<YearModel>() {
			@Override
			public int compare(YearModel lhs, YearModel rhs) {

				return rhs.getValue() - lhs.getValue();
			}
		});
	}

}
