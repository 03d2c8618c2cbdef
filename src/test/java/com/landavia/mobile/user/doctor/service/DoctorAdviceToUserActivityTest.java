/*
 * Tests the chat with one doctor on DoctorAdviceToUserActivity: text with an emoji, loading older
 * pages, a doctor's reply picked up by the poll, a gallery photo and a voice message. Each is
 * checked against what the stub server stored. open logs in, starts the chat for doctor "101" and
 * waits for the first page of five messages. row and shownTimes read the adapter's Suggest items
 * directly, and each test ends the activity through its controller.
 */
package com.landavia.mobile.user.doctor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.google.gson.JsonObject;
import com.landavia.lib.android.PullListView.PullToRefreshListView;
import com.landavia.mobile.user.R;
import com.landavia.mobile.user.health.BigImageShowActivity;
import com.landavia.mobile.user.models.Suggest;
import com.landavia.mobile.user.webview.ArtWWW;

import stubserver.Store;

public class DoctorAdviceToUserActivityTest extends ChatTestBase {
	private ActivityController<DoctorAdviceToUserActivity> controller;
	private DoctorAdviceToUserActivity a;
	private ListView lv;

	private void open() {
		login("13800000001", "123456");
		Intent i = new Intent().putExtra("doctorID", "101").putExtra("name", "王建国").putExtra("url", "").putExtra("platform", "1");
		controller = Robolectric.buildActivity(DoctorAdviceToUserActivity.class, i).setup();
		a = controller.get();
		lv = ((PullToRefreshListView) a.findViewById(R.id.chat_view)).getListView();
		// The first page holds five messages, so every later count is measured from 5.
		assertTrue(waitFor(() -> lv.getCount() == 5));
	}

	private Suggest row(int i) {
		return (Suggest) lv.getAdapter().getItem(i);
	}

	private List<String> shownTimes() {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(row(i).getCreate_time());
		return r;
	}

	@Test
	public void textWithEmojiComesBackAndOlderPagesLoadWithoutGaps() {
		open();
		assertEquals("王建国医生", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
		int stored = Store.list("chats").size();
		// Sending with an empty box stores nothing, as the unchanged count shows.
		a.findViewById(R.id.btn_send).performClick();
		assertEquals(stored, Store.list("chats").size());

		a.findViewById(R.id.btn_face).performClick();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.face_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Face item 0 inserts its tag "[微笑]" into the edit box as text, ahead of the words typed
		// next.
		grid.performItemClick(null, 0, 0);
		TextView edit = (TextView) a.findViewById(R.id.et_sendmessage);
		edit.append("按时吃药了");
		assertEquals("[微笑]按时吃药了", edit.getText().toString());
		a.findViewById(R.id.btn_send).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		// The sent message is appended as row 5 once the server answers.
		assertTrue(waitFor(() -> lv.getCount() == 6 && "[微笑]按时吃药了".equals(row(5).getContent())));
		TextView bubble = (TextView) lv.getAdapter().getView(5, null, lv).findViewById(R.id.show_users_message);
		// The bubble turns the tag into exactly one image span.
		assertEquals(1, ((Spanned) bubble.getText()).getSpans(0, bubble.length(), ImageSpan.class).length);

		((PullToRefreshListView) a.findViewById(R.id.chat_view)).aotoRefresh();
		// Pulling for older messages adds three rows, taking the count from 6 to 9.
		assertTrue(waitFor(() -> lv.getCount() == 9));
		// The shown order equals the server's sorted times, so the older page joins the newer one
		// with no gap or repeat.
		assertEquals(storedTimes("doctor", "101"), shownTimes());

		// A doctor's reply is made by copying the sent message with the next id, a time one later
		// and fromUser "0".
		JsonObject reply = Store.find("chats", "content", "[微笑]按时吃药了").deepCopy();
		reply.addProperty("id", Store.nextId("chats", "id"));
		reply.addProperty("time", String.valueOf(Long.parseLong(Store.str(reply, "time")) + 1));
		reply.addProperty("fromUser", "0");
		reply.addProperty("content", "很好,继续保持");
		Store.list("chats").add(reply);
		// Moving the test clock 8 s lets the background poll's sleep end (see PollClock), so the
		// poll fetches the reply.
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		// A stored fromUser of "0" comes back as incoming, "1", and is drawn in the doctor's
		// bubble.
		assertTrue(waitFor(() -> lv.getCount() == 10 && "1".equals(row(9).getIscoming())));
		assertEquals("很好,继续保持", ((TextView) lv.getAdapter().getView(9, null, lv).findViewById(R.id.dotoct_words)).getText().toString());

		// After the older page has loaded, row 5 holds a message whose text opens ArtWWW with its
		// link.
		lv.getAdapter().getView(5, null, lv).findViewById(R.id.dotoct_words).performClick();
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(ArtWWW.class.getName(), link.getComponent().getClassName());
		assertEquals("http://www.healthapp.example/article.php?id=1", link.getStringExtra("url"));
		controller.pause().stop().destroy();
	}

	@Test
	public void photoFromGalleryComesBackAndOpensFullSize() throws Exception {
		open();
		a.findViewById(R.id.chat_pic).performClick();
		// With no external storage mounted, the photo button only shows this toast.
		assertEquals("没有SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.chat_pic).performClick();
		// Item 0 of the choice dialog picks from the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picked image's URI is answered with a crop request, and the cropped bitmap in the
		// "data" extra is what gets sent.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		// Type "1" marks an image message.
		assertTrue(waitFor(() -> lv.getCount() == 6 && "1".equals(row(5).getType())));
		// The upload reached the stub server: the file at the URL's path is not empty.
		assertTrue(Files.size(stubserver.StubServer.file(Uri.parse(row(5).getUrl()).getPath())) > 0);
		// getView is called inside the loop because building the row starts loading its bitmap;
		// the wait ends once the item holds it.
		assertTrue(waitFor(() -> {
			lv.getAdapter().getView(5, null, lv);
			return row(5).getBt() != null;
		}));
		lv.getAdapter().getView(5, null, lv).findViewById(R.id.show_user_message_img).performClick();
		Intent big = shadowOf(a).getNextStartedActivity();
		assertEquals(BigImageShowActivity.class.getName(), big.getComponent().getClassName());
		assertEquals(row(5).getBigImageUrl(), big.getStringExtra("url"));
		assertNotNull(big.getParcelableExtra("bitmap"));
		controller.pause().stop().destroy();
	}

	@Test
	public void voiceIsRecordedSentAndPlayedBack() throws Exception {
		open();
		// Recording needs mounted storage, just as photos do.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File amr = recordVoice(a);
		// Type "2" marks a voice message, and the local take is deleted once it has been sent.
		assertTrue(waitFor(() -> lv.getCount() == 6 && "2".equals(row(5).getType())));
		assertTrue(waitFor(() -> !amr.exists()));
		View item = lv.getAdapter().getView(5, null, lv);
		assertEquals("2\"", ((TextView) item.findViewById(R.id.duration_user)).getText().toString());

		String url = row(5).getUrl();
		// Playback reads from this cache path, named after the URL's last segment, so the shadow
		// player is given media info for it: 2004 ms long, with no preparation delay.
		String cached = Environment.getExternalStorageDirectory() + "/landavia/cache/audio/" + url.substring(url.lastIndexOf('/') + 1);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(2004, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The create listener keeps the player's shadow so that its state can be checked.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		ImageView voice = (ImageView) item.findViewById(R.id.user_voice);
		voice.performClick();
		assertTrue(waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(R.drawable.start, shadowOf(voice.getDrawable()).getCreatedFromResId());
		// 3206 bytes is the size of the recorded take (6 + 32 × 100), so the cached copy is the
		// whole download.
		assertEquals(3206, new File(cached).length());
		// 3 s of test clock passes the 2004 ms length, so playback completes and the row stops
		// playing.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(waitFor(() -> !row(5).isPlaying()));
		assertEquals(R.drawable.stop, shadowOf(voice.getDrawable()).getCreatedFromResId());
		controller.pause().stop().destroy();
	}
}
