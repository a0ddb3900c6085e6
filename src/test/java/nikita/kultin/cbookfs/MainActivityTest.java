/*
 * Robolectric tests drive MainActivity through launch, restart, touch, page finish, menu and
 * rotation. After each step they check which asset URL the web view last loaded and what the
 * "UserInfo" preferences hold. Tests write the same preferences the activity reads, so state saved
 * by one started activity is seen by the next start() in the same test. RendererShadow's static
 * contentHeight and zoomSteps are set before touches and read after page loads.
 */
package nikita.kultin.cbookfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererShadow.class)
public class MainActivityTest {
	static final String ASSETS = "file:///android_asset/";
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// Static fields keep their values across tests in the same JVM, so both are zeroed before
		// each test.
		RendererShadow.contentHeight = 0;
		RendererShadow.zoomSteps = 0;
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	MainActivity start() {
		// setup() takes the activity through create, start and resume, so its first page has
		// already been requested when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static WebView web(Activity activity) {
		return activity.findViewById(R.id.webView);
	}

	static String url(Activity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	static void release(WebView view) {
		// Only an ACTION_UP at the origin is sent, so the activity must react to the finger lift
		// alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void finish(WebView view, String url) {
		// Calls the activity's installed WebViewClient directly, as if loading url had completed.
		// This is where the tests expect page saving and zoom to happen.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	@Test
	public void launcherStartsActivityWithTitleAndCover() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Resolving the class from the manifest's launch intent checks that the launcher entry
		// really starts MainActivity.
		Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(started, launch).setup().get();
		assertTrue(activity.getSupportActionBar().getTitle().toString().contains("первые шаги"));
		assertEquals(ASSETS + "cover.html", url(activity));
		// open throws if any of these files is missing from the assets, which fails the test.
		for (String page : new String[] {"cover.html", "toc.html", "chapter1.html", "chapter2.html"}) {
			activity.getAssets().open(page).close();
		}
	}

	@Test
	public void startReopensSavedChapterButNotContentsOrSearch() {
		prefs.edit().putString("page", ASSETS + "chapter2.html").commit();
		assertEquals(ASSETS + "chapter2.html", url(start()));
		// The contents page and outside URLs are not restored, and the activity falls back to the
		// cover.
		prefs.edit().putString("page", ASSETS + "toc.html").commit();
		assertEquals(ASSETS + "cover.html", url(start()));
		prefs.edit().putString("page", "https://www.google.com/search?q=c").commit();
		assertEquals(ASSETS + "cover.html", url(start()));
	}

	@Test
	public void touchOnCoverOpensContentsWhoseLinksExist() throws Exception {
		MainActivity activity = start();
		release(web(activity));
		assertEquals(ASSETS + "toc.html", url(activity));
		String toc = new String(activity.getAssets().open("toc.html").readAllBytes(), "UTF-8");
		assertTrue(toc.contains("href=\"chapter1.html\"") && toc.contains("href=\"chapter2.html\""));
	}

	@Test
	public void finishedPageIsReopenedOnNextStart() {
		finish(web(start()), ASSETS + "chapter1.html");
		assertEquals(ASSETS + "chapter1.html", prefs.getString("page", null));
		assertEquals(ASSETS + "chapter1.html", url(start()));
	}

	@Test
	public void touchSavesPositionInChapterAndClearsItInContents() {
		prefs.edit().putString("page", ASSETS + "chapter1.html").commit();
		WebView view = web(start());
		// 6000 px of content scrolled to 1500 gives a saved ratio of 1500 / 6000 = 0.25.
		RendererShadow.contentHeight = 6000;
		view.scrollTo(0, 1500);
		// With width 100 and height 200 the view is taller than wide, and the height is expected
		// under contentHeight_2. Later, a height of 50 is below the width, and the height is
		// expected under contentHeight_1.
		view.setRight(100);
		view.setBottom(200);
		release(view);
		assertEquals(0.25f, prefs.getFloat("ratio", -1), 0.0001f);
		assertEquals(6000, prefs.getInt("contentHeight_2", -1));
		assertFalse(prefs.contains("contentHeight_1"));

		RendererShadow.contentHeight = 4000;
		view.setBottom(50);
		release(view);
		assertEquals(4000, prefs.getInt("contentHeight_1", -1));

		// Once the contents page has finished loading, the next touch resets the saved ratio to 0.
		finish(view, ASSETS + "toc.html");
		release(view);
		assertEquals(0f, prefs.getFloat("ratio", -1), 0f);
	}

	@Test
	public void timerScrollsSavedChapterToSavedPosition() throws Exception {
		prefs.edit().putString("page", ASSETS + "chapter1.html").putFloat("ratio", 0.25f).commit();
		RendererShadow.contentHeight = 8000;
		WebView view = web(start());
		assertEquals(0, view.getScrollY());
		// Real time passes before the main looper is drained, and only then is the delayed scroll
		// expected: 0.25 × 8000 = 2000.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, view.getScrollY());
	}

	@Test
	public void finishedPageAppliesSavedZoomSteps() {
		WebView view = web(start());
		prefs.edit().putInt("zoom", -2).commit();
		finish(view, ASSETS + "chapter1.html");
		assertEquals(-2, RendererShadow.zoomSteps);
		// Zeroed so that the next assertion reflects only the second page finish.
		RendererShadow.zoomSteps = 0;
		prefs.edit().putInt("zoom", 3).commit();
		finish(view, ASSETS + "chapter1.html");
		assertEquals(3, RendererShadow.zoomSteps);
	}

	@Test
	public void menuItemReturnsToContents() {
		MainActivity activity = start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		assertEquals(ASSETS + "toc.html", url(activity));
	}

	@Test
	public void turnHidesBarAndKeepsPageShown() {
		prefs.edit().putString("page", ASSETS + "chapter1.html").commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		WebView view = web(activity);
		// Switching to landscape must keep the same WebView and page, so the activity is not
		// recreated, and must hide the action bar. The menu must still work while the bar is
		// hidden.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertSame(view, web(activity));
		assertEquals(ASSETS + "chapter1.html", url(activity));
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(ASSETS + "toc.html", url(activity));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		// Idling runs any posted work before the bar is checked as shown again in portrait.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportActionBar().isShowing());
	}
}
