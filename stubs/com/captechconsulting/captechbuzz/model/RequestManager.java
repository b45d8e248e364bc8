// Stand-in for captechbuzz's com.captechconsulting.captechbuzz.model.RequestManager (not served
// by Maven Central): init keeps one Volley RequestQueue for the process, which the image loader
// uses.
package com.captechconsulting.captechbuzz.model;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

	private static RequestQueue requestQueue;

	public static void init(Context context) {
		requestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * Null before init in this stub; captechbuzz throws IllegalStateException.
	 */
	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}
}
