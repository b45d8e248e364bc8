package com.brarero.broodon.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView.ScaleType;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.brarero.broodon.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One Volley RequestQueue and one ImageLoader with an in-memory LRU bitmap cache, shared by the
 * whole app. Every image URL is pointed at the configured server before it is fetched.
 * <p>
 * The queue fetches with HttpURLConnection and the images are decoded here: Volley's own HTTP
 * stack and header parser need the Apache HTTP classes, which current Android no longer carries.
 */
public class ImageLoaderSingleton {

	private static ImageLoaderSingleton instance;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private ImageLoaderSingleton(Context context) {
		requestQueue = new RequestQueue(new NoCache(), new UrlConnectionNetwork());
		requestQueue.start();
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
				ScaleType scaleType, final String cacheKey) {
			return new BitmapRequest(RequestUtil.serverUrl(requestUrl), maxWidth, maxHeight,
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							onGetImageSuccess(cacheKey, response);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							onGetImageError(cacheKey, error);
						}
					});
		}
	}

	/**
	 * GETs an image and decodes it, sampled down towards maxWidth x maxHeight (0 = full size).
	 */
	private static class BitmapRequest extends Request<Bitmap> {

		private final Response.Listener<Bitmap> listener;
		private final int maxWidth;
		private final int maxHeight;

		BitmapRequest(String url, int maxWidth, int maxHeight, Response.Listener<Bitmap> listener,
				Response.ErrorListener errorListener) {
			super(Method.GET, url, errorListener);
			this.listener = listener;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			setShouldCache(false);
		}

		@Override
		protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
			byte[] data = response.data;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sampleSize = 1;
			if (maxWidth > 0 && maxHeight > 0) {
				while (options.outWidth / (sampleSize * 2) >= maxWidth
						&& options.outHeight / (sampleSize * 2) >= maxHeight) {
					sampleSize *= 2;
				}
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (OutOfMemoryError e) {
				return Response.error(new ParseError(e));
			}
			if (bitmap == null) {
				return Response.error(new ParseError(response));
			}
			return Response.success(bitmap, null);
		}

		@Override
		protected void deliverResponse(Bitmap response) {
			listener.onResponse(response);
		}
	}

	/**
	 * Performs a request with HttpURLConnection (images are plain GETs).
	 */
	private static class UrlConnectionNetwork implements Network {

		@Override
		public NetworkResponse performRequest(Request<?> request) throws VolleyError {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				conn.setConnectTimeout(request.getTimeoutMs());
				conn.setReadTimeout(request.getTimeoutMs());
				int code = conn.getResponseCode();
				InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					byte[] buffer = new byte[4096];
					int len;
					while ((len = in.read(buffer)) != -1) {
						body.write(buffer, 0, len);
					}
					in.close();
				}
				Map<String, String> headers = new HashMap<String, String>();
				for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
					if (header.getKey() != null && !header.getValue().isEmpty()) {
						headers.put(header.getKey(), header.getValue().get(0));
					}
				}
				NetworkResponse response = new NetworkResponse(code, body.toByteArray(), headers, false);
				if (code < 200 || code > 299) {
					throw new ServerError(response);
				}
				return response;
			} catch (IOException e) {
				throw new NoConnectionError(e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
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
