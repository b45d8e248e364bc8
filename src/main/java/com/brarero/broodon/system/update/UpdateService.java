/*
 * Sends one GET to VERSION_URL through RequestUtil with no parameters. It passes the caller's
 * Handler and the stored Context, so the reply reaches that handler with the what codes the class
 * comment lists.
 */
package com.brarero.broodon.system.update;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.brarero.broodon.util.RequestUtil;

/**
 * Asks the server for the latest released app version. The handler gets what=1 with Bundle
 * "response" = {"version": "1.0.23" (or "1.0.23|x" for a forced update), "versionUrl": apk url},
 * or what=-1 when the server cannot be reached.
 */
public class UpdateService {

    public static final String VERSION_URL = "https://app.example/version/check";

    private Context context;

    public UpdateService(Context context) {
        this.context = context;
    }

    public void getVersionFromServer(Handler handler) {
        new RequestUtil().request(VERSION_URL, Request.Method.GET, null, null, handler, context);
    }
}
