/*
 * Provides the launch helpers that the tests share, plus a runnable test that starts the app and
 * prints the category list and any showing dialog. linkDataFolder must run before launch, and the
 * link it returns must be deleted afterwards. launch makes the AsyncTask executor run each task on
 * the calling thread and then idles the main looper, so the start-up work and whatever it posted
 * are done by the time it returns.
 */
package com.calralor.wallpaper.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, its host here (`mvn -q test -Dtest=StartApp`, with the
 * wallpaper server's stand-in up, see README), and prints what the screen shows. The tests start
 * it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Leads the code's own /data/data/<package> to Robolectric's data folder, as on a device. */
	static Path linkDataFolder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Path link = Paths.get("/data/data", app.getPackageName());
		// Creates /data/data if it is missing, so that the link can be placed inside it.
		Files.createDirectories(link.getParent());
		// A link left by an earlier run is removed first, because createSymbolicLink fails when
		// the path already exists.
		Files.deleteIfExists(link);
		return Files.createSymbolicLink(link, Paths.get(app.getApplicationInfo().dataDir));
	}

	/** Launches Activity_Categories; its start-up check's tasks run at once, so it has ended. */
	static Activity_Categories launch() {
		// Swapping in Runnable::run runs each AsyncTask on the calling thread instead of a
		// background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity_Categories activity =
				Robolectric.buildActivity(Activity_Categories.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception {
		Path link = linkDataFolder();
		Activity_Categories activity = launch();
		System.out.println(activity.mListView.getCount() + " categories:");
		for (int i = 0; i < activity.mListView.getCount(); i++) {
			// mCategoryNames is read only up to the list's count, so it must hold at least as many
			// names as the list shows.
			System.out.println("  " + activity.mCategoryNames[i]);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing is printed; a dismissed init dialog stays latest but
		// is skipped.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle());
		}
		Files.delete(link);
	}
}
