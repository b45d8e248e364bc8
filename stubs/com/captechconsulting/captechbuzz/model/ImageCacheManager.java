// Stand-in for captechbuzz's com.captechconsulting.captechbuzz.model.ImageCacheManager (not
// served by Maven Central): init keeps a bitmap cache of cacheSize bytes, usable as a Volley
// ImageLoader.ImageCache. Both cache types are kept in memory here.
package com.captechconsulting.captechbuzz.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageCacheManager implements ImageLoader.ImageCache {

	public enum CacheType {
		DISK, MEMORY
	}

	private static ImageCacheManager instance;

	private LruCache<String, Bitmap> cache;

	public static ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	/**
	 * uniqueName, compressFormat, quality and type are ignored; in captechbuzz a DISK cache writes
	 * compressed files in a folder named by uniqueName.
	 */
	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat,
			int quality, CacheType type) {
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache == null ? null : cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (cache != null) {
			cache.put(url, bitmap);
		}
	}
}
