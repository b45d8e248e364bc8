/*
 * Keeps one ImageLoader alive for the process, so all image views share its request queue and
 * memory cache. The loader is built lazily on the first getInstance call. That method is
 * synchronized, so concurrent first calls still create only one instance. The makeImageRequest
 * override rewrites only the network URL, so cached bitmaps are still found under the original
 * address.
 */
package com.brarero.broodon.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.brarero.broodon.util.RequestUtil;
import com.captechconsulting.captechbuzz.model.ImageCacheManager;
import com.captechconsulting.captechbuzz.model.RequestManager;

/**
 * One ImageLoader for the whole app, on the RequestQueue and bitmap cache that AppContext sets up
 * (RequestManager, ImageCacheManager). Every image URL is pointed at the configured server before
 * it is fetched.
 */
public class ImageLoaderSingleton {

	private static ImageLoaderSingleton instance;

	private ImageLoader imageLoader;

	private ImageLoaderSingleton(Context context) {
		// The context is not used. The queue and cache come from the app-wide managers, which must
		// be set up before the first call.
		imageLoader = new ServerImageLoader(RequestManager.getRequestQueue(), ImageCacheManager.getInstance());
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
}
