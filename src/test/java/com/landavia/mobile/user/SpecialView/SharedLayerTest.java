/*
 * Covers small shared pieces under plain Robolectric, without the stub server: emoji codes turned
 * into image spans, ToolBar click routing, the loading dialog id, and auto-refresh of the pull
 * list. Host is a minimal SwipeBackActivity that records each click or back press as a string in
 * clicks, so a single assert checks both content and order.
 */
package com.landavia.mobile.user.SpecialView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.swipeback.SwipeBackActivity;
import com.landavia.mobile.utils.FaceConversionUtil;

@RunWith(RobolectricTestRunner.class)
public class SharedLayerTest {

	public static class Host extends SwipeBackActivity implements View.OnClickListener, onBackListener {
		/**
		 * The whole list is compared as one string, so the order of entries matters.
		 */
		final List<String> clicks = new ArrayList<String>();

		public void onClick(View v) {
			// Records the view's resource entry name, for example "click function".
			clicks.add("click " + getResources().getResourceEntryName(v.getId()));
		}

		public void onToolbarBackClick() {
			clicks.add("back");
		}
	}

	@Test
	public void emojiCodesBecomeImagesAndNullTextIsEmpty() {
		FaceConversionUtil faces = FaceConversionUtil.getInstace();
		// Only the known code becomes an image; the unknown bracketed code stays as text, so there
		// is one span, starting at index 1 after the leading character.
		SpannableString s = faces.getExpressionString(RuntimeEnvironment.getApplication(), "好[微笑]了[没有这个]");
		ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
		assertEquals(1, spans.length);
		assertEquals(1, s.getSpanStart(spans[0]));
		assertEquals("", faces.getExpressionString(RuntimeEnvironment.getApplication(), null).toString());
	}

	@Test
	public void toolBarClicksReachListenerElseHostOnClick() {
		Host host = Robolectric.setupActivity(Host.class);
		// Without a back listener both clicks go to the host's onClick; once setBackListener is
		// called, left goes to onToolbarBackClick.
		ToolBar bar = new ToolBar(host, null);
		bar.findViewById(R.id.function).performClick();
		bar.findViewById(R.id.left).performClick();
		bar.setBackListener(host);
		bar.findViewById(R.id.left).performClick();
		assertEquals("[click function, click left, back]", host.clicks.toString());
	}

	@Test
	public void dialog15IsTheLoadingDialog() {
		Host host = Robolectric.setupActivity(Host.class);
		// Dialog id 15 must give a WaitingDialog that is showing.
		host.showDialog(15);
		assertTrue(ShadowDialog.getLatestDialog() instanceof WaitingDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aotoRefreshRunsAfterTheListenerIsSet() {
		Host host = Robolectric.setupActivity(Host.class);
		PullToRefreshListView list = new PullToRefreshListView(host, null);
		host.setContentView(list);
		final int[] refreshed = { 0 };
		// aotoRefresh is called before any listener exists; after the looper runs, the listener
		// set afterwards must still fire exactly once.
		list.aotoRefresh();
		list.setOnRefreshListener(v -> refreshed[0]++);
		ShadowLooper.idleMainLooper();
		assertEquals(1, refreshed[0]);
	}
}
