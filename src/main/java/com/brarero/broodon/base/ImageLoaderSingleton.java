package com.brarero.broodon.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.brarero.broodon.util.RequestUtil;

/**
 * One Volley RequestQueue and one ImageLoader with an in-memory LRU bitmap cache, shared by the
 * whole app. Every image URL is pointed at the configured server before it is fetched.
 */
public class ImageLoaderSingleton {

	private static ImageLoaderSingleton instance;

	private ImageLoader imageLoader;

	private ImageLoaderSingleton(Context context) {
		RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		imageLoader = new ServerImageLoader(requestQueue, new BitmapCache());
	}

	public static synchronized ImageLoaderSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoaderSingleton(context);
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * An ImageLoader whose requests go to RequestUtil.serverUrl(url); the cache key stays the URL
	 * as written.
	 */
	private static class ServerImageLoader extends ImageLoader {

		ServerImageLoader(RequestQueue queue, ImageCache cache) {
			super(queue, cache);
		}

		@Override
		protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
				ScaleType scaleType, String cacheKey) {
			return super.makeImageRequest(RequestUtil.serverUrl(requestUrl), maxWidth, maxHeight, scaleType,
					cacheKey);
		}
	}

	/**
	 * Bitmap cache sized to an eighth of the VM's memory, measured in KB.
	 */
	private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapCache() {
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getByteCount() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
