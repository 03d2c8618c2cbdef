/*
 * Walks the app's opening path as a user would, saving a PNG of each screen: splash, guide page
 * three, login with a seeded account, the health screen and its two menus, full screen in
 * landscape, and the doctor screen. next finds the activity each screen started and sets it up
 * from that intent. save lets 1.5 s of looper time pass, then draws the decor view into a bitmap.
 * shot numbers the files, so their names sort by step.
 */
package com.landavia.mobile.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.landavia.mobile.user.health.HealthActivity;
import com.landavia.mobile.user.login.SplashActivity;

/**
 * The start: the server runs, SplashActivity is launched with the app's Application and manifest, each screen the
 * app opens is followed and saved as target/start/NN-Screen.png. Run: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
	/**
	 * Incremented before each use, so the first file is 01.
	 */
	private int shot;

	@Test
	public void start() throws IOException {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash, "");
		Activity guide = next(splash);
		((ViewPager) guide.findViewById(R.id.guidePages)).setCurrentItem(2, false);
		save(guide, "page3");
		guide.findViewById(R.id.goLogin).performClick();
		Activity login = next(guide);
		((TextView) login.findViewById(R.id.login_user_name)).setText("13900000002");
		((TextView) login.findViewById(R.id.login_user_password)).setText("654321");
		save(login, "");
		login.findViewById(R.id.login_button).performClick();
		HealthActivity health = next(login);
		// Waits for the seeded blood value so the shot shows loaded data; waitFor's result is
		// ignored, so a slow server still gives a shot instead of a failure.
		waitFor(() -> "6.0".equals(((TextView) health.findViewById(R.id.health_blood_value)).getText().toString()));
		save(health, "");
		health.findViewById(R.id.introduce).performClick();
		save(health, "leftMenu");
		health.getSlidingMenu().showSecondaryMenu();
		waitFor(() -> ((ViewGroup) health.findViewById(R.id.right_members)).getChildCount() > 1);
		save(health, "rightMenu");
		health.getSlidingMenu().showContent();
		health.findViewById(R.id.full_screen).performClick();
		// Landscape applies only while the full-screen activity is set up and saved; portrait is
		// restored before the next step.
		RuntimeEnvironment.setQualifiers("+land");
		save(next(health), "");
		RuntimeEnvironment.setQualifiers("+port");
		health.findViewById(R.id.doctor_item).performClick();
		save(next(health), "");
	}

	/** The screen the activity started, set up from its intent once the server answered. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T next(Activity from) {
		// peek waits without consuming, so the intent is taken only once it exists.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The class is loaded from the intent's component name; an unknown name becomes an
			// IllegalStateException.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves the screen once the answers it waits for have come in. */
	private void save(Activity a, String part) throws IOException {
		// A fixed 1.5 s of looper time instead of a condition, so every screen gets the same
		// chance to fill in.
		long settled = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > settled);
		View root = a.getWindow().getDecorView();
		// Uses the decor view's laid-out size; under GraphicsMode NATIVE, draw produces real
		// pixels.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// For example, the first shot, of the splash with no part, is saved as
		// 01-SplashActivity.png.
		File f = new File("target/start", String.format("%02d-%s%s.png", ++shot, a.getClass().getSimpleName(),
				part.isEmpty() ? "" : "-" + part));
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + f);
	}
}
