/*
 * Shows a full-screen list of category banners; tapping one stores its name in
 * MyDatas.selectedCategory and opens Activity_Tab. onCreate runs in a fixed order: it measures the
 * screen, then runs initData, which prepares the asset database, picks the full or reduced
 * category set from MyDatas.isShowWPS4Check and scales the banner height to the screen width, then
 * builds the list, then starts CheckEverythingTask. That task fetches tags from MyDatas.wpsServer
 * off the main thread, starts itself again after a failure, and can swap the category set and
 * refresh the list. Every dialog goes through MyHandler, and Back asks before exiting.
 */
package com.calralor.wallpaper.background;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Activity_Categories extends Activity {

	ListView mListView;
	MyHandler mHandler = new MyHandler();

	int screenWidth;
	int screenHeight;
	
	int categoryImageWidth;
	int categoryImageHeight;
	/**
	 * Reference banner size in pixels; only the ratio between the two is used, to scale row
	 * height.
	 */
	static final int CATEGORY_IMAGE_WIDTH = 640;
	static final int CATEGORY_IMAGE_HEIGHT = 120;
	
	/**
	 * Point at either the All or the Checked pair below; the adapter's count comes from the icons
	 * while a click reads the names, so each pair must match in length and order.
	 */
	int[] mCategoryIcons;
	String[] mCategoryNames;
	String[] categoryNamesAll;
	int[] categoryIconsAll;
	String[] categoryNamesChecked;
	int[] categoryIconsChecked;
	
	MyAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.activity_categories);
		// getScreenInfo must run before initData, which divides screenWidth into the banner size;
		// without it the row height would be 0.
		getScreenInfo();
		initData();
		initView();
		new CheckEverythingTask().execute(0);
	}
	
	void initView(){
		mListView = findViewById(R.id.categoriesList);
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onItemClickListener);
	}
	
	void getScreenInfo(){
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Fixed at 1, so the stored size is raw pixels, not scaled by display density.
		float density = 1;
		screenWidth = Math.round(outMetrics.widthPixels*density);
		screenHeight = Math.round(outMetrics.heightPixels*density);
	}
	
	void initData(){
		
		readDBFile(true);
		
		MyPreference mPreference = new MyPreference(this);
		MyDatas.isShowAD4Check = mPreference.isShowAD4Check();
		MyDatas.isShowWPS4Check = mPreference.isShowWPSs4Check();
		MyDatas.isShowWPS4USCheck = mPreference.isShowWPSs4Check4USCountry();
		MyDatas.setDoneFolder();
		
		// Parallel to categoryIconsAll: the name at index i belongs to the icon at index i (29
		// entries each).
		categoryNamesAll = new String[]{
				"All",
				"3D", 
				"Abstract",
				"Animal",
				"Aircraft",
				"Anime",
				"Cars",
				"Baby",
				
				"Building",
				"BEACH",
				"Bike",
				"CREATIVE",
				"CELEBRATIONS",
				"DESIGNS",
				"Fantasy",
				"Female_Celebrities",
				
				"Food_&_Drinks",
				"Forest",
				"Flower",
				"Game",
				"Gun",
				"Love",
				"Movies",
				"Miscellaneous",
				
				"Male_Celebrities",
				"Nature",
				"Space",
				"Sports",
				"Travel"
		};
		categoryIconsAll = new int[]{
				R.drawable.c_all,
				R.drawable.c_3d,
				R.drawable.c_abstract,
				R.drawable.c_animals,
				R.drawable.c_aircraft,
				R.drawable.c_anime,
				R.drawable.c_cars,
				R.drawable.c_baby,

				R.drawable.c_building,
				R.drawable.c_beach,
				R.drawable.c_bike,
				R.drawable.c_creative,
				R.drawable.c_celebrations,
				R.drawable.c_designs,
				R.drawable.c_fantasy,
				R.drawable.c_female,

				R.drawable.c_food,
				R.drawable.c_forest,
				R.drawable.c_flower,
				R.drawable.c_games,
				R.drawable.c_guns,
				R.drawable.c_love,
				R.drawable.c_movies,
				R.drawable.c_miscellaneous,

				R.drawable.c_male,
				R.drawable.c_nature,
				R.drawable.c_space,
				R.drawable.c_sports,
				R.drawable.c_travel
		};
		// Reduced set used when MyDatas.isShowWPS4Check is true; parallel to categoryIconsChecked
		// (16 entries each).
		categoryNamesChecked = new String[]{
				"3D", 
				"Abstract",
				"Animal",
				"Baby",
				
				"Building",
				"BEACH",
				"CREATIVE",
				"Food_&_Drinks",
				
				"Forest",
				"Flower",
				"Gun",
				"Love",
				"Miscellaneous",
				"Nature",
				"Space",
				"Travel"
		};
		categoryIconsChecked = new int[]{
				R.drawable.c_3d,
				R.drawable.c_abstract,
				R.drawable.c_animals,
				R.drawable.c_baby,

				R.drawable.c_building,
				R.drawable.c_beach,
				R.drawable.c_creative,
				R.drawable.c_food,

				R.drawable.c_forest,
				R.drawable.c_flower,
				R.drawable.c_guns,
				R.drawable.c_love,
				R.drawable.c_miscellaneous,
				R.drawable.c_nature,
				R.drawable.c_space,
				R.drawable.c_travel
		};
		
		if (MyDatas.isShowWPS4Check) {
			mCategoryIcons = categoryIconsChecked;
			mCategoryNames = categoryNamesChecked;
		} else {
			mCategoryIcons = categoryIconsAll;
			mCategoryNames = categoryNamesAll;
		}

		// Rows fill the screen width and keep the 640:120 shape, e.g. width 1080 gives rate 1.6875
		// and height 120*1.6875 = 202.5, truncated to 202.
		float rate = (float)screenWidth/CATEGORY_IMAGE_WIDTH;
		categoryImageWidth = screenWidth;
		categoryImageHeight = (int)(CATEGORY_IMAGE_HEIGHT * rate);
	}
	
	/**
	 * Places the bundled asset wp.mp3 in the app's databases directory as a file of the same name,
	 * or rebuilds it once when the existing copy holds no data; the oneTime flag limits the
	 * recursion to a single extra pass.
	 */
	private void readDBFile(boolean oneTime) {
		try {
			String dbFilePathStr = "/data/data/" + getPackageName() + "/databases/";
			File dbFilePath = new File(dbFilePathStr);
			if (!dbFilePath.exists()) {
				// mkdir creates only this last directory level, not missing parents.
				dbFilePath.mkdir();
			}
			String dbFileStr = dbFilePathStr + "wp.mp3";
			File dbFile = new File(dbFileStr);
			if (!dbFile.exists()) {
				try {
					dbFile.createNewFile();
					InputStream is = getAssets().open("wp.mp3");
					if (is != null) {
						FileOutputStream fos = new FileOutputStream(dbFile);
						byte[] buffer = new byte[1024];
						int length;
						int chunkCount = 0;
						while ((length = is.read(buffer)) != -1) {
							// Runs once, on the first pass, and hands the same open stream to
							// MyDatas.readInputStream after the first buffer has been read from
							// it.
							if(chunkCount == 0){
								MyDatas md = new MyDatas();
								md.readInputStream(this, is);
							}
							fos.write(buffer, 0, length);
							chunkCount++;
						}
						is.close();
						fos.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// db exists, but no date in db, maybe delete it and creat a new one
				MyDB mDB = new MyDB(this);
				boolean hasAnyDatas = mDB.hasAnyDatas();
				mDB.close();
				// An empty database is deleted and rebuilt from the asset; the recursive call
				// passes false, so a still-empty result is kept as is.
				if(!hasAnyDatas && oneTime){
					dbFile.delete();
					readDBFile(false);// try to creat another one, but only once
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each run gets its attempt count as params[0]; onPostExecute starts a new task after each
	 * failure until the count reaches 3, so there are at most four attempts (0, 1, 2, 3).
	 */
	class CheckEverythingTask extends AsyncTask<Integer, Integer, Boolean> {

		ProgressDialog mProgressDialog;
		MyPreference mPreference = new MyPreference(Activity_Categories.this);
		int retryTimes = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog appears only on first use; onPostExecute clears that flag, so
			// later retries run without it.
			if(mPreference.isFirstTimeUseApp()){
				mHandler.showProgressDialog();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Hiding is always posted; the handler skips it when no dialog is showing.
			mHandler.hiddenProgressDialog();
			if(mPreference.isFirstTimeUseApp()){
				mPreference.setFirstTimeUseApp(false);
			}
			if(result){
				if(MyDatas.isNeedUpdate(Activity_Categories.this)){
					mHandler.showUpdateDialog();
				}
			}else{
				if(retryTimes >= 3){
					// give up
				}else{
					retryTimes++;
					new CheckEverythingTask().execute(retryTimes);
				}
			}
			// When MyDatas.needUpdateAllViews is set, the category set is chosen again from the
			// current flag, as in initData, and notifyDataSetChanged makes getCount and getView
			// read the new arrays.
			if(MyDatas.needUpdateAllViews){
				if(MyDatas.isShowWPS4Check){
					mCategoryIcons = categoryIconsChecked;
					mCategoryNames = categoryNamesChecked;
				}else{
					mCategoryIcons = categoryIconsAll;
					mCategoryNames = categoryNamesAll;
				}
				MyDatas.needUpdateAllViews = false;
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			retryTimes = params[0];
			MyDatas md = new MyDatas();
			// Network work runs here on a background thread; the boolean tells onPostExecute
			// whether to check for an update or to retry.
			boolean hasGetTags = md.getTags(Activity_Categories.this, MyDatas.wpsServer);
			boolean result = false;
			if(hasGetTags){
				MyDatas.setNeed4Check(Activity_Categories.this);
				result = true;
			}else{
				// On the final failed attempt the stored preference flags are reloaded into
				// MyDatas, as initData does, before giving up.
				if(retryTimes >= 3){
					result = false;
					MyDatas.isShowAD4Check = mPreference.isShowAD4Check();
					MyDatas.isShowWPS4Check = mPreference.isShowWPSs4Check();
					MyDatas.isShowWPS4USCheck = mPreference.isShowWPSs4Check4USCountry();
					MyDatas.setDoneFolder();
				}else{
					result = false;
				}
			}
			return result;
		}

	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to that
	 * thread's looper and every dialog is created there, whichever thread calls the show and hide
	 * methods.
	 */
	class MyHandler extends Handler{

		public final int MSG_SHOW_PROGRESSDIALOG = 1;
		public final int MSG_HIDDEN_PROGRESSDIALOG = 2;
		public final int MSG_SHOW_UPDATE_DIALOG = 3;
		public final int MSG_SHOW_EXIT_DIALOG = 4;

		ProgressDialog progressDialog;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_PROGRESSDIALOG:
				// The reference is kept so a later hide message can dismiss this dialog.
				progressDialog = ProgressDialog.show(
						Activity_Categories.this,
						getString(R.string.dialog_init_title),
						getString(R.string.dialog_init_message));
				break;

			case MSG_HIDDEN_PROGRESSDIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;

			case MSG_SHOW_UPDATE_DIALOG:
				new AlertDialog.Builder(Activity_Categories.this)
				.setTitle(getString(R.string.dialog_update_title))
				.setMessage(getString(R.string.dialog_update_message))
				.setPositiveButton(getString(R.string.dialog_ok_button),
						new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						String pkgName = MyDatas.pkgName;
						if(pkgName != null){
							// A name made only of spaces falls back to this app's own package; a
							// null name is left unchanged.
							if(pkgName.replaceAll(" ", "").equals("")){
								pkgName = getPackageName();
							}
						}
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id="+pkgName));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel_button),
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				break;

			case MSG_SHOW_EXIT_DIALOG:
				new AlertDialog.Builder(Activity_Categories.this)
				.setTitle(getString(R.string.dialog_exit_title))
				.setMessage(getString(R.string.dialog_exit_message))
				.setPositiveButton(getString(R.string.dialog_ok_button),
						new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// Ends the whole process at once rather than finishing the activity.
						System.exit(0);
					}
				})
				.setNegativeButton(getString(R.string.dialog_cancel_button),
						new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				break;

			default:
				break;
			}
		}

		public void showProgressDialog() {
			Message msg = new Message();
			msg.what = MSG_SHOW_PROGRESSDIALOG;
			sendMessage(msg);
		}

		public void hiddenProgressDialog() {
			Message msg = new Message();
			msg.what = MSG_HIDDEN_PROGRESSDIALOG;
			sendMessage(msg);
		}

		public void showUpdateDialog() {
			Message msg = new Message();
			msg.what = MSG_SHOW_UPDATE_DIALOG;
			sendMessage(msg);
		}
		
		public void showExitDialog() {
			Message msg = new Message();
			msg.what = MSG_SHOW_EXIT_DIALOG;
			sendMessage(msg);
		}
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Position indexes the array currently in use, which onPostExecute may have replaced
			// since the list was first shown.
			String selectedCategory = mCategoryNames[position];
			
			if(selectedCategory != null){
				MyDatas.selectedCategory = selectedCategory;
			}
			
			Intent intent = new Intent(Activity_Categories.this, Activity_Tab.class);
			startActivity(intent);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is consumed (returns true), so the activity does not finish by default; the exit
		// dialog decides instead.
		case KeyEvent.KEYCODE_BACK:
			mHandler.showExitDialog();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	class MyAdapter extends BaseAdapter {
		public int getCount() {
			return mCategoryIcons.length;
		}

		/**
		 * Returns the drawable resource id of the row's banner.
		 */
		public Object getItem(int position) {
			return mCategoryIcons[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Size is set only when a row is inflated, because categoryImageWidth and
			// categoryImageHeight are fixed for the activity's life; recycled rows keep that size
			// and get only a new image.
			if (convertView == null) {
				convertView = LayoutInflater.from(Activity_Categories.this).inflate(
						R.layout.adapter_categories_list, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.image = convertView
						.findViewById(R.id.category_img);
				ViewGroup.LayoutParams params = viewHolder.image
						.getLayoutParams();
				params.width = categoryImageWidth;
				params.height = categoryImageHeight;
				viewHolder.image.setLayoutParams(params);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (viewHolder != null) {
				viewHolder.image.setImageResource(mCategoryIcons[position]);
			}
			return convertView;
		}
	}
	
	/**
	 * Caches the row's ImageView in the view tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView image;
	}
}
