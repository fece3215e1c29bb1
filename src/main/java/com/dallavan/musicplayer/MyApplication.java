/*
 * Sets up app-wide state once, when the process starts. On the first launch it writes default
 * preferences. It then configures the shared Universal Image Loader instance used to display
 * images.
 */
package com.dallavan.musicplayer;

import android.app.Application;
import android.content.SharedPreferences;

import com.dallavan.musicplayer.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences preferences = Utils.getSharePreferences(this);
		// The flag reads as true when it is absent, so the defaults are written only until
		// pref_first_launch is stored as false. After that the user's later choices are left
		// alone.
		if (preferences.getBoolean("pref_first_launch", true)) {
			preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
			preferences.edit().putBoolean("pref_is_grid", true).apply();
			preferences.edit().putBoolean("pref_first_launch", false).apply();
		}
		initUniversal();
	}

	private void initUniversal(){
		initImageLoader();
	}

	public void initImageLoader() {
		// By default, images fade in over 200 ms and are cached neither in memory nor on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(200))
				.cacheOnDisk(false)
				.cacheInMemory(false)
				.build();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
		// Loader threads run below normal priority: 5 - 2 = 3.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		// With LIFO, the most recently requested image is loaded first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.defaultDisplayImageOptions(options);

		// The loader must be initialised before any display call, so this runs in onCreate ahead
		// of any other component.
		ImageLoader.getInstance().init(config.build());
	}
}
