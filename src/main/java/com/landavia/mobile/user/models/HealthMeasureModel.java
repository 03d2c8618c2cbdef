/*
 * Describes one chart of health measurements: a name, integer bounds, a count, a last date, a list
 * of Y bands and a list of series points. Bands and series are filled with addYBands and addSeries
 * and read back by index. clear empties both lists but leaves the scalar fields as they were.
 */
package com.landavia.mobile.user.models;

import java.util.ArrayList;
import java.util.List;

public class HealthMeasureModel {
	private String showName;
	private int maxnum;
	private int minnum;
	private int count;
	private String lastDate;
	private List<YBandModel> mYBands = new ArrayList<HealthMeasureModel.YBandModel>();
	private List<SeriesModel> mSeries = new ArrayList<HealthMeasureModel.SeriesModel>();


	public void clear(){
		mYBands.clear();
		mSeries.clear();
	}
	
	
	public void setShowName(String showName) {
		this.showName = showName;
	}
	public void setMaxnum(int maxnum) {
		this.maxnum = maxnum;
	}

	public void setMinnum(int minnum) {
		this.minnum = minnum;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLastDate(String lastDate) {
		this.lastDate = lastDate;
	}

	public void addYBands(YBandModel model) {
		mYBands.add(model);
	}

	public void addSeries(SeriesModel model) {
		mSeries.add(model);
	}

	public int sizeOfYBands() {
		return mYBands.size();
	}

	public int sizeOfSeries() {
		return mSeries.size();
	}

	public boolean isEmptySeries() {
		return mSeries.isEmpty();
	}

	public boolean isEmptyYBands() {
		return mYBands.isEmpty();
	}

	public YBandModel getYBands(int i) {
		// Falls back to the last band when i runs past the list, and returns null only when there
		// are no bands. With 3 bands, index 1 gives band 1 and index 5 gives band 2; with 0 bands
		// any index gives null. A negative i still reaches get and throws.
		return i < mYBands.size() ? mYBands.get(i) : (mYBands.size() > 0 ? mYBands.get(mYBands.size() - 1) : null);
	}

	public SeriesModel getSeries(int i) {
		// Unlike getYBands, this has no fallback and throws for any index outside
		// 0..sizeOfSeries()-1.
		return mSeries.get(i);
	}

	/**
	 * One horizontal band with a label, an integer value, a height and a color string; height can
	 * be set but not read back here.
	 */
	public static class YBandModel {
		private String label;
		private int value;
		private int height;
		private String color;

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}
	}

	/**
	 * One data point with an integer xLabel, a string xValue, a string yLabel and an integer
	 * yValue; cnt can be set but not read back here.
	 */
	public static class SeriesModel {
		private int xLabel;
		private String xValue;
		private String yLabel;
		private int yValue;
		private int cnt;

		public int getxLabel() {
			return xLabel;
		}

		public void setxLabel(int xLabel) {
			this.xLabel = xLabel;
		}

		public String getxValue() {
			return xValue;
		}

		public void setxValue(String xValue) {
			this.xValue = xValue;
		}

		public String getyLabel() {
			return yLabel;
		}

		public void setyLabel(String yLabel) {
			this.yLabel = yLabel;
		}

		public int getyValue() {
			return yValue;
		}

		public void setyValue(int yValue) {
			this.yValue = yValue;
		}

		public void setCnt(int cnt) {
			this.cnt = cnt;
		}

	}
}
