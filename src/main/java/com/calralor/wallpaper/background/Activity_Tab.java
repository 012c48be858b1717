/*
 * Shows MyDatas.selectedCategory in one full-screen text view. It reads the static field rather
 * than the intent, so the field must be set before this activity starts.
 */
package com.calralor.wallpaper.background;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Shows the category that was tapped in Activity_Categories. */
public class Activity_Tab extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView categoryName = new TextView(this);
		categoryName.setText(MyDatas.selectedCategory);
		setContentView(categoryName);
	}
}
