/*
 * Application subclass that sets up process-wide services once at startup: share platform keys,
 * the request queue, an image cache, push notifications and a crash handler. It then opens the
 * SQLite database and starts RemindService. Activities cast getApplicationContext() to this class
 * and call getDatabase() to reach the one open connection, so this onCreate must have run first.
 */
package com.brarero.broodon.base;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.captechconsulting.captechbuzz.model.ImageCacheManager;
import com.captechconsulting.captechbuzz.model.RequestManager;
import com.brarero.broodon.remind.RemindService;
import com.brarero.broodon.util.CustomCrashHandler;
import com.brarero.broodon.util.DBManager;
import com.brarero.util.CommonUtil;
import com.umeng.socialize.PlatformConfig;

public class AppContext extends Application{

	SQLiteDatabase database;

	private int screenWidth;
	private int screenHeight;

	private SharedPreferences preferences;
	
	/**
	 * Disk cache limit in bytes: 1024*1024*10 = 10,485,760, i.e. 10 MiB.
	 */
	private static int DISK_IMAGECACHE_SIZE = 1024*1024*10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 50;

	@Override
	public void onCreate() {
		super.onCreate();
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setSinaWeibo("YOUR_SINA_WEIBO_APP_KEY",
				"YOUR_SINA_WEIBO_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		Log.i("init", "init........................................");
		init();
		// register into the exception handler
		CustomCrashHandler.getInstance().setCustomCrashHanler(this);

		// The database field is assigned before RemindService is started, so getDatabase() returns
		// the open connection from here on; before this point it is null.
		DBManager dbHelper = new DBManager(this);
		dbHelper.openDatabase();
		this.database = dbHelper.getDatabase();
		this.startService(new Intent(this, RemindService.class));

	}
	
	/**
	 * 初始化
	 */
	private void init(){
		RequestManager.init(this);
		this.createImageCache();
		//初始化推送服务
		JPushInterface.setDebugMode(CommonUtil.JPUSH_DEBUG);
		JPushInterface.init(this);
	}
	
	/**
	 * Passes the package code path as the cache location, together with the size, PNG format and
	 * quality-50 constants, and selects the MEMORY cache type.
	 */
	private void createImageCache(){
		ImageCacheManager.getInstance().init(this, 
        		this.getPackageCodePath(), 
        		DISK_IMAGECACHE_SIZE, 
        		DISK_IMAGECACHE_COMPRESS_FORMAT, 
        		DISK_IMAGECACHE_QUALITY, 
        		ImageCacheManager.CacheType.MEMORY);
	}

	public SharedPreferences getPreferences() {
		// Every call reads the same "NIANNIAN" file.
		return getSharedPreferences("NIANNIAN", MODE_PRIVATE);
	}

	public SQLiteDatabase getDatabase() {

		return database;
	}

	/**
	 * Replaces the shared connection for every later getDatabase() caller; the previous connection
	 * is not closed here.
	 */
	public void setDatabase(SQLiteDatabase database) {
		this.database = database;
	}

}
