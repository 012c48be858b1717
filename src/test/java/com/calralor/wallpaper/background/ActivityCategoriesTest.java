/*
 * Tests Activity_Categories end to end under Robolectric. Each test starts it through
 * StartApp.launch against a local HTTP server on a free port, which answers /tags.txt with the
 * answer field. setUp links the data folder and points MyDatas.wpsServer at that server; tearDown
 * stops it and removes the link. Tests first set answer or stored preferences, then launch, and
 * check the list size, dialogs, started intents, the copied database and stored flags, while asked
 * counts server requests.
 */
package com.calralor.wallpaper.background;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's jobs, each through Activity_Categories as it starts, against a tags server of its own. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCategoriesTest {

	Application app;
	Path link;
	HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread sets it.
	 */
	volatile String answer = "versionCode=1\n"; // null: the server fails
	/**
	 * Atomic because the handler thread increments it while the test thread reads it.
	 */
	AtomicInteger asked = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		link = StartApp.linkDataFolder();
		// Port 0 lets the system pick a free port, which is read back below into wpsServer.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tags.txt", exchange -> {
			asked.incrementAndGet();
			byte[] body = answer == null ? new byte[0] : answer.getBytes(UTF_8);
			// A 500 status makes HttpURLConnection.getInputStream throw in getTags, which then
			// returns false.
			exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		MyDatas.wpsServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/tags.txt";
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		Files.delete(link);
	}

	/**
	 * Runs the main looper's pending messages so that button clicks and dialog changes take effect
	 * before the asserts.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void listShowsEveryCategoryAsAScreenWideBanner() {
		Activity_Categories activity = StartApp.launch();
		// Expects 29 rows when no check flag is stored, against 16 in the tests that store or
		// serve showWPS4Check=true.
		assertEquals(29, activity.mListView.getCount());
		View banner = activity.mListView.getAdapter().getView(0, null, activity.mListView);
		int width = app.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, banner.getLayoutParams().width);
		// Height keeps the 640:120 ratio to the width with integer division, so a 720 px wide
		// screen gives 135 px.
		assertEquals(width * 120 / 640, banner.getLayoutParams().height);
		assertNotEquals(0, activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void storedCheckFlagListsTheCheckedCategories() {
		new MyPreference(app).setShowWPSs4Check(true);
		assertEquals(16, StartApp.launch().mListView.getCount());
	}

	@Test
	public void tappingABannerOpensItsCategory() {
		Activity_Categories activity = StartApp.launch();
		// A null view with position and id 2 stands for a tap on the third banner, which is
		// expected to be "Abstract".
		activity.mListView.performItemClick(null, 2, 2);
		assertEquals("Abstract", MyDatas.selectedCategory);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity_Tab.class.getName(), intent.getComponent().getClassName());
		// Robolectric records the intent without starting it, so the tab is built from that intent
		// to check what it shows.
		Activity_Tab tab = Robolectric.buildActivity(Activity_Tab.class, intent).setup().get();
		ViewGroup content = tab.findViewById(android.R.id.content);
		assertEquals("Abstract", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void backAsksBeforeLeavingAndCancelStays() {
		Activity_Categories activity = StartApp.launch();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_exit_title), title(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void firstLaunchCopiesTheBundledDatabase() throws Exception {
		StartApp.launch();
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/wp.mp3")),
				Files.readAllBytes(app.getDatabasePath("wp.mp3").toPath()));
	}

	@Test
	public void anEmptyDatabaseIsReplacedByTheBundledOne() throws Exception {
		// Creating MyDB first leaves a file whose wallpapers table onCreate made empty, so launch
		// must notice the empty table and copy the asset over it.
		MyDB mDB = new MyDB(app);
		assertFalse(mDB.hasAnyDatas());
		mDB.close();
		StartApp.launch();
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/wp.mp3")),
				Files.readAllBytes(app.getDatabasePath("wp.mp3").toPath()));
	}

	@Test
	public void firstLaunchShowsTheInitDialogUntilTheCheckEnds() {
		StartApp.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_init_title), title(dialog));
		// The init dialog was created but is already dismissed, because launch lets the start-up
		// check finish.
		assertFalse(dialog.isShowing());
		assertFalse(new MyPreference(app).isFirstTimeUseApp());
		// A second launch must not create another dialog, because the first-use marker is now
		// false.
		StartApp.launch();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void serverCheckFlagSwapsTheListAndIsStored() {
		answer = "versionCode=1\nshowWPS4Check=true\n";
		assertEquals(16, StartApp.launch().mListView.getCount());
		assertTrue(new MyPreference(app).isShowWPSs4Check());
		// The flag served as true also moves doneFolder to "check/" through setDoneFolder.
		assertEquals("check/", MyDatas.doneFolder);
	}

	@Test
	public void failingServerIsAskedFourTimesThenStoredFlagsStand() {
		answer = null;
		new MyPreference(app).setShowWPSs4Check(true);
		StartApp.launch();
		// Expects exactly four requests to the failing server; the true flag stored beforehand
		// then stays in effect.
		assertEquals(4, asked.get());
		assertTrue(MyDatas.isShowWPS4Check);
		assertEquals("check/", MyDatas.doneFolder);
	}

	/**
	 * Launches the app, presses OK on the update dialog and returns the data of the VIEW intent
	 * that follows.
	 */
	String marketAskedByUpdateOk() {
		Activity_Categories activity = StartApp.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_update_title), title(dialog));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void newerVersionAsksTheMarketForTheServersPackageOrOurOwn() {
		answer = "versionCode=2\npkgName=com.example.newer\n";
		assertEquals("market://details?id=com.example.newer", marketAskedByUpdateOk());
		// "pkgName= " trims to "pkgName=", so pkgName becomes the empty string, and the app must
		// fall back to its own package name.
		answer = "versionCode=2\npkgName= \n";
		assertEquals("market://details?id=" + app.getPackageName(), marketAskedByUpdateOk());
	}
}
