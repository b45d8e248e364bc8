/*
 * Shows the splash screen, brings the local database up to the installed app version, then asks a
 * server for the newest release before moving on. onWindowFocusChanged runs updateVersion once,
 * and updateVersion chains reflective Update_x_y_z steps. On success, UpdateService reports back
 * through MyHandler, whose message feeds doNewVersionUpdate. That method either calls
 * loadingFinished, which picks the next screen and opens it after a short delay, or shows an
 * upgrade dialog whose button starts DownloadFileAsync. The download writes the APK under external
 * storage and, through down and update, hands it to the system installer before this activity
 * finishes.
 */
package com.brarero.broodon.welcome;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import cn.changniannian.broodon.R;
import cn.jpush.android.api.InstrumentedActivity;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseDialog;
import com.brarero.broodon.base.SimpleProgressDialog;
import com.brarero.broodon.login.LoginActivity;
import com.brarero.broodon.login.UserAndExtendsVO;
import com.brarero.broodon.login.UserUtil;
import com.brarero.broodon.system.update.IUpdates;
import com.brarero.broodon.system.update.UpdateService;
import com.brarero.broodon.talk.BaseMainActivity;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.util.CommonUtil;
import com.brarero.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends InstrumentedActivity {
    /**
     * Set true in onResume and false in onPause, so other code can read whether this screen is
     * currently in front.
     */
    public static boolean isForeground = false;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    BaseDialog mSynchronousDialog;
    SimpleProgressDialog simpleProgressDialog;

    /**
     * Splash delays in milliseconds, passed to postDelayed in loadingFinished; the shorter one
     * applies when a user is already stored.
     */
    private final int SPLASH_DISPLAY_LENGHT = 1500;
    private final int SPLASH_DISPLAY_LENGHT_SHORT = 800;
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String FIRST_RUN = "first";
    /**
     * Read from preferences in onCreate and defaults to true when FIRST_RUN was never stored;
     * loadingFinished uses it to route to LeadActivity and then clears the stored flag.
     */
    private boolean first;
    /**
     * Guards onWindowFocusChanged, which fires on every focus gain or loss, so the database
     * migration and the server check run at most once per activity instance.
     */
    private boolean versionChecked = false;
    public String currentVersion = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        first = settings.getBoolean(FIRST_RUN, true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!versionChecked){
            versionChecked = true;
            // A false result comes only from a failed reflective update step; in that case neither
            // the server check nor loadingFinished is started from here.
            boolean result = updateVersion();
            if (result) {
                UpdateService updateService = new UpdateService(WelcomeActivity.this);
                // The handler is created on the main thread, so the version response is delivered
                // there and can show dialogs.
                MyHandler myHandler = new MyHandler(WelcomeActivity.this);
                updateService.getVersionFromServer(myHandler);
            }
        }
    }

    /**
     * Decides from the server's version string whether to continue or to offer an upgrade. The
     * string may carry a suffix after a pipe, e.g. "2.3.0|x". Only the part before the pipe is
     * compared for equality, shown to the user and used in the APK name.
     */
    private void doNewVersionUpdate(final String newVerName, final String androidUserVersionUrl) {
        String verName = CommonUtil.getVerName(this);
        currentVersion = CommonUtil.getVerName(this);
        StringBuffer sb = new StringBuffer();

        int result = VersionUtil.compare(newVerName, verName);
        final String[] newVer = newVerName.split("\\|");
        // If the part before the pipe, or the whole string, exactly matches the installed version
        // name, the installed build is current and the app proceeds.
        if (newVer.length > 1 && newVer[0].equals(verName)) {
            loadingFinished();
            return;
        }
        if(newVerName.equals(verName)){
            loadingFinished();
            return;
        }
        // A result of -1 from VersionUtil.compare also proceeds without a prompt; any other result
        // shows the dialog.
        if (result == -1) {
            loadingFinished();
        } else {
            sb.append("发现新版本:" + newVer[0]);
            sb.append(",当前版本:" + verName);
            sb.append(", 是否更新?");
            // With a pipe suffix, the dialog has only the upgrade button and cannot be dismissed
            // by touching outside, so it offers no path to loadingFinished. Without a suffix, an
            // ignore button is added.
            if (newVer.length > 1) {
                mSynchronousDialog = BaseDialog.getDialog(this, "有新版本啦～",
                        sb.toString() + "\r\n", "升级", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The progress dialog is created here but shown by
                                // DownloadFileAsync.onPreExecute, which also dismisses this choice
                                // dialog.
                                simpleProgressDialog = new SimpleProgressDialog(WelcomeActivity.this);
                                simpleProgressDialog.setTitle("正在下载");
                                simpleProgressDialog.setMessage("请稍候...");
                                simpleProgressDialog.setCanceledOnTouchOutside(false);
                                String fileName = "niannain_android_" + newVer[0] + ".apk";
                                // Arguments are positional: index 0 is the download URL and index
                                // 1 is the file name under external storage.
                                new DownloadFileAsync().execute(androidUserVersionUrl, fileName);
                            }
                        });
                mSynchronousDialog.setButton1Background(R.drawable.btn_default_popsubmit);
                mSynchronousDialog.setCanceledOnTouchOutside(false);
                mSynchronousDialog.show();
            } else {
                mSynchronousDialog = BaseDialog.getDialog(this, "有新版本啦～", sb.toString(), "升级",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                simpleProgressDialog = new SimpleProgressDialog(WelcomeActivity.this);
                                simpleProgressDialog.setTitle("正在下载");
                                simpleProgressDialog.setMessage("请稍候...");
                                simpleProgressDialog.setCanceledOnTouchOutside(false);
                                String fileName = "niannian_android_" + newVer[0] + ".apk";
                                new DownloadFileAsync().execute(androidUserVersionUrl, fileName);
                            }
                        }, "忽略",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.cancel();
                                // Ignoring the upgrade continues to the next screen exactly as if
                                // no update existed.
                                loadingFinished();
                            }
                        });
                mSynchronousDialog.setButton1Background(R.drawable.btn_default_popsubmit);
                mSynchronousDialog.setCanceledOnTouchOutside(false);
                mSynchronousDialog.show();
            }
        }
    }

    private Handler handler = new Handler(); // 异步跳到主线程的Handler对象

    /**
     * Called from onPostExecute with the saved file name, or with null when the download failed.
     * The work is posted to the main-thread handler, which closes the progress dialog, tries the
     * installer and finishes this activity in either case.
     */
    void down(final String apkName) {
        handler.post(new Runnable() {
            public void run() {
                simpleProgressDialog.cancel();
                update(apkName);
                finish();
            }
        });
    }

    void update(String apkName) {
        File apkFile;
        // Null is the failure marker returned by doInBackground, so only a toast is shown.
        if (apkName == null) {
            ToastUtil.show(this, "下载失败");
            return;
        }
        try {
            // Resolves the same path the download wrote to; a rejected name is logged and no
            // installer is started.
            apkFile = externalStorageFile(apkName);
        } catch (IOException e) {
            Log.e("update error", e.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The package-archive MIME type makes the system offer its installer for the file URI.
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Resolves name against the external storage root. It throws IOException when the canonical
     * result falls outside that root, for example "../x.apk", so both the download and the
     * installer only touch files inside it.
     */
    private static File externalStorageFile(String name) throws IOException {
        File base = Environment.getExternalStorageDirectory();
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Holds the activity weakly so a queued server response does not keep a finished activity
     * alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<WelcomeActivity> mActivity;

        MyHandler(WelcomeActivity activity) {
            mActivity = new WeakReference<WelcomeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            String version ="";
            String androidUserVersionUrl ="";
            // A what of 1 carries a JSON body under the "response" key, while -1 only prints its
            // data. In every case, including a JSON error, doNewVersionUpdate is still called,
            // with empty strings for any field that was not parsed.
            switch (msg.what) {
                case -1:
                    System.out.println(msg.getData());
                    break;
                case 1:
                    String response = msg.getData().get("response").toString();
                    try {
                        JSONObject json = new JSONObject(response);
                        version= json.get("version").toString();
                        androidUserVersionUrl =  json.get("versionUrl").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            theActivity.doNewVersionUpdate(version, androidUserVersionUrl);
            super.handleMessage(msg);
        }
    }

    // Runs the chain of Update_x_y_z classes until no class for the next version exists.
    boolean updateVersion() {
        // Only steps through updates when the installed version name compares greater than the
        // version stored in the database. Version strings become class names by replacing dots
        // with underscores, e.g. "2.1.0" becomes Update_2_1_0.
        try {
            String verName = CommonUtil.getVerName(this);
            AppContext appContext = (AppContext) getApplicationContext();
            SystemService systemService = new SystemService();
            SystemVO systemVO = systemService.getSystemVersionFromDB(appContext.getDatabase());
            Class classType = null;
            String version = "";
            int verCode = CommonUtil.getVerCode(this);
            int result = VersionUtil.compare(verName, systemVO.getVersion());
            if (result > 0) {
                String[] v = systemVO.getVersion().split("\\.");
                version = "Update_";
                for (int i = 0; i < v.length; i++) {
                    version = version + v[i];
                    if (i != v.length - 1) {
                        version += "_";
                    }
                }
                classType = Class.forName("com.brarero.broodon.system.update." + version);
                Constructor c = classType.getDeclaredConstructor(SQLiteDatabase.class, Context.class);
                c.setAccessible(true);
                // The class matching the stored version only supplies getNextVersion; its update
                // method is not called here.
                IUpdates iclass = (IUpdates) c.newInstance(appContext.getDatabase(), this);
                String nextVersion = iclass.getNextVersion();
                v = nextVersion.split("\\.");
                version = "Update_";
                for (int i = 0; i < v.length; i++) {
                    version = version + v[i];
                    if (i != v.length - 1) {
                        version += "_";
                    }
                }
                // Each step runs update(), records the installed name and code through
                // updateSystemVersion, and takes the next class name from update's return value.
                // Trace: stored "2.1.0", getNextVersion returns "2.2.0", and Update_2_2_0.update
                // returns "2.3.0". With no Update_2_3_0 class, Class.forName throws and the catch
                // below returns true.
                while (true) {
                    classType = Class.forName("com.brarero.broodon.system.update." + version);
                    if (classType == null)
                        return true;
                    c = classType.getDeclaredConstructor(SQLiteDatabase.class, Context.class);
                    c.setAccessible(true);
                    iclass = (IUpdates) c.newInstance(appContext.getDatabase(), this);
                    String resultVersion = iclass.update();
                    iclass.updateSystemVersion(verName, verCode);
                    v = resultVersion.split("\\.");
                    version = "Update_";
                    for (int i = 0; i < v.length; i++) {
                        version = version + v[i];
                        if (i != v.length - 1) {
                            version += "_";
                        }
                    }
                }
            }
            return true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return true;
        } catch (InstantiationException e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(this, "版本更新失败\r\n" + e.getMessage());
        }
        return false;
    }

    /**
     * Routes to the next screen: LeadActivity on the first run, otherwise LoginActivity when no
     * user is stored, otherwise BaseMainActivity.
     */
    public void loadingFinished() {
        AppContext app = ((AppContext) getApplication());
        app.getPreferences();
        UserAndExtendsVO userAndExtendsVO = UserUtil.getUser(getApplication());
        Intent intent = null;
        if (first) {
            intent = new Intent(this, LeadActivity.class);
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (first) {
                editor.putBoolean(FIRST_RUN, false);
            }
            // The flag is committed as soon as LeadActivity is chosen, so a later launch skips
            // that screen even if it is left early.
            editor.commit();
        } else {
            if (userAndExtendsVO == null) {
                intent = new Intent(this, LoginActivity.class);
            } else {
                intent = new Intent(this, BaseMainActivity.class);
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent finalIntent = intent;
        // Starting the next screen and finishing this one are delayed by 800 ms when a user is
        // stored and 1500 ms otherwise, keeping the splash visible.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(finalIntent);
                finish();
            }
        }, UserUtil.getUser(this) != null ? SPLASH_DISPLAY_LENGHT_SHORT
                : SPLASH_DISPLAY_LENGHT);
    }


    private void quanxian() {
        mCamera = Camera.open();
        mMediaRecorder = new MediaRecorder();
        if (mCamera != null) {
            freeCameraResource();
        }
        if (mMediaRecorder != null) {
            releaseRecord();
        }
    }

    private boolean checkWriteExternalPermission(String permission) {
        int permissionResult = this.checkCallingOrSelfPermission(permission);
        return (PackageManager.PERMISSION_GRANTED == permissionResult);
    }

    private void freeCameraResource() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.lock();
            mCamera.release();
            mCamera = null;
        }
    }

    private void releaseRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            try {
                mMediaRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mMediaRecorder = null;
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }


    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }


    /**
     * Downloads the APK on a background thread while the progress dialog shows bytes and percent;
     * the result string is the saved file name, or null on failure.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both dialogs are fields set by the upgrade button handler, which runs before
            // execute, so they are already assigned here.
            mSynchronousDialog.dismiss();
            simpleProgressDialog.show();
        }

        @Override
        protected String doInBackground(final String... aurl) {
            int count;

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                // This first connection only reads the content length; the bytes come from a
                // second stream opened with openStream. getContentLength returns -1 when the
                // server sends no length.
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile + "," + CommonUtil.formatFileSize(lenghtOfFile));
                String fileSize = CommonUtil.formatFileSize(lenghtOfFile);
                input = new BufferedInputStream(url.openStream());
                // The file name is checked against the storage root before any output is opened.
                File file = externalStorageFile(aurl[1]);
                output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // Values cross threads as strings: the total length, its formatted size, and
                    // the bytes read so far.
                    publishProgress("" + lenghtOfFile, fileSize, "" + total);

                    output.write(data, 0, count);

                }

                output.flush();

            } catch (Exception e) {
                Log.e("error", "" + e.getMessage());
                // Any failure, including a rejected file name, yields null, which update reports
                // as a failed download.
                return null;
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("doInBackground error", e.getMessage());
                }
            }
            return aurl[1];
        }

        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            int lenghtOfFile = Integer.parseInt(progress[0]);
            String fileSize = progress[1];
            int total = Integer.parseInt(progress[2]);
            // Multiplying by a long literal keeps total times 100 from overflowing int for files
            // above about 21 MB; e.g. 512000 of 2048000 bytes gives 25.
            simpleProgressDialog.setProgress((int) (total * 100L / lenghtOfFile));
            simpleProgressDialog.setScheduleText((int) (total * 100L / lenghtOfFile) + "%");
            simpleProgressDialog.setDownSizeText(CommonUtil.formatFileSize(total) + "/" + fileSize);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            simpleProgressDialog.dismiss();
            // Runs on the main thread and passes the file name or null on to down.
            down(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

    }
}
