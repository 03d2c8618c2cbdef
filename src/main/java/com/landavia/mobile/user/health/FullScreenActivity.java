/*
 * Loads one measure type's month of readings into a touchable ChartView, plus a wheel of the
 * months that have readings. onCreate starts two requests: one for the month given in the extras
 * and one for the list of measured months. Each reply is parsed in onDao and then applied to the
 * UI in onComplete, told apart by NETWORK_MEASURE_LIST or NETWORK_MEASURE_DATE. When notified, the
 * chart reads measure and days through MonthChart. Picking a wheel month calls load again, and
 * wheel scrolling turns chart touch off until the scroll ends.
 */
package com.landavia.mobile.user.health;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.landavia.lib.android.network.NetworkListener;
import com.landavia.lib.android.utils.UtilsMethod;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.SpecialView.ToolBar;
import com.landavia.mobile.user.SpecialView.onBackListener;
import com.landavia.mobile.user.login.UserApplication;
import com.landavia.mobile.user.models.HealthMeasureModel;
import com.landavia.mobile.user.models.MeasureInfoModel;
import com.landavia.mobile.user.models.User;
import com.landavia.mobile.user.services.JsonToModel;
import com.landavia.mobile.user.services.LandaviaApi;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.user.wheelview.WheelAdapter;
import com.landavia.mobile.user.wheelview.WheelView;
import com.landavia.mobile.user.wheelview.XOnChangedListener;
import com.landavia.mobile.user.wheelview.XOnScrollListener;
import com.landavia.mobile.user.widget.ChartView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 全屏图表: 横屏显示一项测量的月图表, 手指在图上移动时显示该点的数值和时间, 滚轮选择有测量的月份.
 * Extras: Type (0 收缩压, 1 舒张压, 2 心率, 3 血糖), StartTime / EndTime ("yyyy-MM-1" / "yyyy-MM-最后一天").
 */
public class FullScreenActivity extends SwipeBackActivity implements NetworkListener, onBackListener,
		ChartView.onTouchMoveListener, XOnChangedListener, XOnScrollListener {

	private static final String[] TYPES = { "收缩压", "舒张压", "心率值", "血糖值" };
	/**
	 * Request ids passed with each call and handed back to onDao, onComplete and onError, which
	 * use them to tell the two replies apart.
	 */
	private final int NETWORK_MEASURE_LIST = 1;
	private final int NETWORK_MEASURE_DATE = 2;
	private int type;
	/**
	 * Number of days in the loaded month, taken from the end date; it sizes the chart's X axis.
	 */
	private int days;
	private ChartView chart;
	private TextView readout;
	private WheelView wheel;
	private HealthMeasureModel measure;
	private MeasureInfoModel dates;
	private final List<String> months = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_layout);
		setSwipeBackEnable(false);
		// A missing Type extra falls back to 3, the last entry of TYPES; the value indexes TYPES,
		// so it must be 0 to 3.
		type = getIntent().getIntExtra("Type", 3);
		ToolBar head = (ToolBar) findViewById(R.id.head);
		head.setTitle(TYPES[type]);
		head.setBackListener(this);
		readout = (TextView) findViewById(R.id.chart_readout);
		chart = (ChartView) findViewById(R.id.chart_view);
		chart.setTouchable(true);
		chart.setListener(this);
		chart.setAdapter(new MonthChart());
		wheel = (WheelView) findViewById(R.id.month_wheel);
		wheel.addScrollingListener(this);
		// The first month comes from the extras; the wheel is built only when the separate
		// month-list reply arrives.
		load(getIntent().getStringExtra("StartTime"), getIntent().getStringExtra("EndTime"));
		LandaviaApi.userMeasureDate(User.getId(), User.getCurrentUser().getSubUserID(), type,
				NETWORK_MEASURE_DATE, this);
	}

	private void load(String start, String end) {
		// The part after the last '-' is the month's last day, so an end ending in "-28" gives 28
		// days.
		days = Integer.parseInt(end.substring(end.lastIndexOf('-') + 1));
		LandaviaApi.measureList(User.getId(), User.getCurrentUser().getSubUserID(), type, start, end, 1,
				NETWORK_MEASURE_LIST, this);
	}

	@Override
	public void onDao(int id, JSONObject json) {
		// Any id other than NETWORK_MEASURE_LIST is taken as the measured-months reply.
		if (id == NETWORK_MEASURE_LIST)
			measure = JsonToModel.getHealthMeasureList(json);
		else
			dates = JsonToModel.getUserMeasureData(json);
	}

	@Override
	public void onComplete(int id) {
		if (id == NETWORK_MEASURE_LIST) {
			chart.notifyDataChange();
			return;
		}
		// 有测量的月份, 从近到远
		String start = getIntent().getStringExtra("StartTime");
		// Wheel index of the month the screen opened on; it stays 0, the first entry, when no
		// listed month matches the start extra.
		int current = 0;
		for (int y = 0; y < dates.size(); y++) {
			MeasureInfoModel.YearModel year = dates.getYearData(y);
			for (int m = 0; m < year.size(); m++) {
				// Produces "year-MM" with a two-digit month, so month 3 becomes "03"; onChanged's
				// substring parsing depends on this layout.
				String month = String.format("%d-%02d", year.getValue(), year.getMonthData(m).getValue());
				// The start extra must use the same two-digit month for this prefix test to match.
				// months.size() taken before the add is the index the new entry will get.
				if (start.startsWith(month + "-"))
					current = months.size();
				months.add(month);
			}
		}
		wheel.setAdapter(new WheelAdapter() {
			public int getCount() {
				return months.size();
			}

			public String getItem(int index) {
				return months.get(index);
			}

			public int getMaximumLength() {
				return 7;
			}
		});
		// The changing listener is added after the wheel is positioned, so this initial
		// setCurrentItem can never reach onChanged.
		wheel.setCurrentItem(current);
		wheel.addChangingListener(this);
	}

	@Override
	public void onError(int id, int code, String message) {
	}

	@Override
	public void onChanged(WheelView that, int old, int newItem) {
		String month = months.get(newItem);
		Calendar c = Calendar.getInstance();
		// Characters 0 to 3 are the year and the rest is the 1-based month, which becomes
		// Calendar's 0-based month.
		c.set(Integer.parseInt(month.substring(0, 4)), Integer.parseInt(month.substring(5)) - 1, 1);
		// Calendar supplies the month's length, so February of a leap year ends at 29; load
		// derives days from this same end string.
		load(month + "-1", month + "-" + c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		// Chart touch is off while the wheel scrolls, so no reading appears mid-scroll.
		chart.setTouchable(false);
	}

	@Override
	public void onScrollingFinished(WheelView wheel) {
		chart.setTouchable(true);
	}

	@Override
	public void onMove(int x, String valut, String time) {
		readout.setText(valut + "  " + time);
	}

	@Override
	public void onBegin() {
		readout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onEnd() {
		readout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onToolbarBackClick() {
		UserApplication.getInstance().finishActivity(this);
	}

	/** 图表数据: X 为当月的日, Y 为测量值与分段. */
	private class MonthChart implements ChartView.ChartViewBaseAdapter {
		@Override
		public int getCount() {
			// measure is null until the first list reply, so before that the chart sees no points.
			return measure == null ? 0 : measure.sizeOfSeries();
		}

		@Override
		public float getY(int index) {
			return measure.getSeries(index).getyValue();
		}

		@Override
		public float getX(int index) {
			return measure.getSeries(index).getxLabel();
		}

		@Override
		public String getValue(int index) {
			return measure.getSeries(index).getyLabel();
		}

		@Override
		public String getTime(int index) {
			return UtilsMethod.TimeStamp2Date(measure.getSeries(index).getxValue());
		}

		@Override
		public String defaultTime() {
			return "";
		}

		@Override
		public int getAreaYSize() {
			return measure == null ? 0 : measure.sizeOfYBands();
		}

		@Override
		public int getAreaY(int index) {
			return measure.getYBands(index).getValue();
		}

		@Override
		public int getColor(int index) {
			String color = measure.getYBands(index).getColor();
			// Band colours come as hex with a 0x prefix; replacing the prefix with ff makes them
			// opaque ARGB. For example, "0x00ff00" becomes "ff00ff00", which parses as a long and
			// casts to the int 0xff00ff00. An empty string gives -1, which is opaque white.
			return color.isEmpty() ? -1 : (int) Long.parseLong(color.replaceFirst("0x", "ff"), 16);
		}

		@Override
		public int getAreaXSize() {
			// Two more slots than days, indexed 0 to days+1 by getAreaX; for example, 30 days give
			// 32 slots, 0 to 31.
			return days + 2;
		}

		@Override
		public int getAreaX(int index) {
			return index;
		}

		@Override
		public String getAreaYLable(int index) {
			return measure.getYBands(index).getLabel();
		}
	}
}
