/*
 * Offers a newer app build, downloads its APK in the background, and hands the file to the system
 * installer. It also runs local database upgrade steps. doNewVersionUpdate compares the offered
 * version with the installed one and shows an upgrade dialog. Its button creates the progress
 * dialog and starts DownloadFileAsync, which streams the file to external storage and reports
 * progress. When the download ends, down and update run on the handler's thread to launch the
 * install. updateVersion separately chains reflective Update_* classes against the app database.
 * It relies on context having been set by an earlier doNewVersionUpdate call.
 */
package com.brarero.broodon.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cn.changniannian.broodon.R;

import com.brarero.broodon.base.AppContext;
import com.brarero.broodon.base.BaseDialog;
import com.brarero.broodon.base.SimpleProgressDialog;
import com.brarero.broodon.system.update.IUpdates;
import com.brarero.broodon.util.ToastUtil;
import com.brarero.broodon.welcome.SystemService;
import com.brarero.broodon.welcome.SystemVO;
import com.brarero.util.CommonUtil;
import com.brarero.util.VersionUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

public class VersionUpdateUtil {
	String currentVersion = "";
	/**
	 * The progress dialog is created in the dialog's click handler and then used by the task
	 * callbacks and by down(), so it must exist before the task starts.
	 */
	SimpleProgressDialog simpleProgressDialog;
	BaseDialog mSynchronousDialog;
	/**
	 * A Handler made with no Looper argument binds to the thread that constructs this object,
	 * which is where down() posts its work.
	 */
	private Handler handler = new Handler();
	Context context;

	public void doNewVersionUpdate(final String newVerName, final String androidUserVersionUrl, Context mContext) {
		context = mContext;
		final String verName = CommonUtil.getVerName(context);
		currentVersion = CommonUtil.getVerName(context);

		StringBuffer sb = new StringBuffer();
		// The result is computed before the "|" split, so compare sees the full string including
		// any suffix.
		int result = VersionUtil.compare(newVerName, verName);// 软件版本比对
		// 版本号可带 "|" 后缀，"|" 前为版本号
		final String[] newVer = newVerName.split("\\|");
		// For "2.1.0|x" against installed "2.1.0", newVer is ["2.1.0", "x"] and the first part
		// matches, so no dialog is shown.
		if (newVer.length > 1 && newVer[0].equals(verName)) {
			ToastUtil.show(context, "亲，已经是最新版了！");
		} else if (newVerName.equals(verName)) {
			ToastUtil.show(context, "亲，已经是最新版了！");
		} else if (result == -1) {
			ToastUtil.show(context, "亲，已经是最新版了！");
		} else {
			sb.append("发现新版本:" + newVer[0]);
			sb.append(",当前版本:" + verName);
			sb.append(", 是否更新?");
			
			// With a "|" suffix, the dialog offers only "升级", adds a link line to the message, and
			// cannot be dismissed by touching outside. Without a suffix, it also offers "忽略".
			if(newVer.length > 1){
				mSynchronousDialog = BaseDialog.getDialog(context,"有新版本啦～",
						sb.toString() + "\r\nhttps://app.example//version/niannian_android_" + newVer[0] + ".apk", "升级",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The progress dialog must be built before execute, because
								// onPreExecute shows it immediately.
								simpleProgressDialog = new SimpleProgressDialog(context);
								simpleProgressDialog.setTitle("正在下载");
								simpleProgressDialog.setMessage("请稍候...");
								simpleProgressDialog.setCanceledOnTouchOutside(false);

								String fileName = "niannain_android_" + newVer[0] + ".apk";
								// The task receives its URL as aurl[0] and the target file name as
								// aurl[1].
								new DownloadFileAsync().execute(androidUserVersionUrl, fileName);
							}

						});
				mSynchronousDialog.setButton1Background(R.drawable.btn_default_popsubmit);
				mSynchronousDialog.setCanceledOnTouchOutside(false);
				mSynchronousDialog.show();
				
			}else{
				mSynchronousDialog = BaseDialog.getDialog(context, "有新版本啦～", sb.toString(), "升级",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								simpleProgressDialog = new SimpleProgressDialog(context);
								simpleProgressDialog.setTitle("正在下载");
								simpleProgressDialog.setMessage("请稍候...");
								simpleProgressDialog.setCanceledOnTouchOutside(false);

								String fileName = "niannian_android_" + newVer[0] + ".apk";
								new DownloadFileAsync().execute(androidUserVersionUrl, fileName);
							}

						}, "忽略", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}

						});
				mSynchronousDialog.setButton1Background(R.drawable.btn_default_popsubmit);
				mSynchronousDialog.setCanceledOnTouchOutside(false);
				mSynchronousDialog.show();
			}
				

			
		}
	}

	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The choice dialog is closed and the progress dialog opened on the main thread before
			// any bytes are read.
			mSynchronousDialog.dismiss();
			simpleProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {

				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// URLConnection.getContentLength returns -1 when the server sends no length, and
				// that value flows into the percentage arithmetic.
				int lenghtOfFile = conexion.getContentLength();
				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile + "," + CommonUtil.formatFileSize(lenghtOfFile));

				String fileSize = CommonUtil.formatFileSize(lenghtOfFile);
				input = new BufferedInputStream(url.openStream());
				// The APK is written to the root of external storage, replacing any earlier file
				// with the same name.
				File file = new File(Environment.getExternalStorageDirectory(), aurl[1]);

				output = new FileOutputStream(file);

				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress("" + lenghtOfFile, fileSize, "" + total);
					output.write(data, 0, count);
				}

				output.flush();

			} catch (Exception e) {
				Log.e("error", "" + e.getMessage());
				// Returning null tells update() to show "下载失败" instead of launching the installer.
				return null;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("doInBackground error", e.getMessage().toString());
				}
			}

			// On success the file name is the result, so update() can rebuild the same
			// external-storage path.
			return aurl[1];

		}

		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);
			// 文件完整大小（字节）
			int lenghtOfFile = Integer.parseInt(progress[0]);
			// 格式化后的文件完整大小
			String fileSize = progress[1];
			// 已下载的大小（字节）
			int total = Integer.parseInt(progress[2]);

			// The multiplication uses long math so that total*100 cannot overflow int on large
			// files. For example, 512000 of 1024000 bytes gives 51200000/1024000 = 50.
			simpleProgressDialog.setProgress((int) (total * 100L / lenghtOfFile));
			simpleProgressDialog.setScheduleText(total * 100L / lenghtOfFile + "%");
			simpleProgressDialog.setDownSizeText(CommonUtil.formatFileSize(total) + "/" + fileSize);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			simpleProgressDialog.dismiss();
			// onPostExecute always calls down(), whether the download succeeded or not; a null
			// result marks failure.
			down(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	void down(final String apkName) {
		// The dialog cancel and the install launch are posted to the handler and run on a later
		// pass of its looper.
		handler.post(new Runnable() {
			public void run() {
				simpleProgressDialog.cancel();
				update(apkName);
			}
		});
	}

	void update(final String apkName) {
		if (apkName == null) {
			ToastUtil.show(context, "下载失败");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The file is opened with the APK MIME type, so the system package installer handles the
		// intent.
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), apkName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	

	/**
	 * Returns true when there was nothing to upgrade or the upgrade chain ran out of classes.
	 * Returns false, after a toast, when any other step failed.
	 */
	boolean updateVersion() {
		try {
			int verCode = CommonUtil.getVerCode(context);
			String verName = CommonUtil.getVerName(context);
			AppContext appContext = (AppContext)context.getApplicationContext();
			
			SystemService systemService = new SystemService();
			SystemVO systemVO = systemService.getSystemVersionFromDB(appContext.getDatabase());
			// Upgrades run only when the installed version compares greater than the version
			// stored in the database.
			int result = VersionUtil.compare(verName, systemVO.getVersion());// 软件版本比对
			if (result > 0) {
				// A stored version "1.2.3" becomes the class name "Update_1_2_3" in
				// com.brarero.broodon.system.update.
				String[] v = systemVO.getVersion().split("\\.");
				String version = "Update_";
				int i;
				for (i = 0; i < v.length; i++) {
					version += v[i];
					if (i != v.length - 1) {
						version += "_";
					}
				}

				Class<?> clazz = Class.forName("com.brarero.broodon.system.update." + version);
				Constructor<?> constructor = clazz.getDeclaredConstructor(new Class<?>[] { SQLiteDatabase.class });
				constructor.setAccessible(true);
				IUpdates updates = (IUpdates) constructor.newInstance(appContext.getDatabase());
				// This first class is only asked for the next version; its own update() is not
				// called.
				String nextVersion = updates.getNextVersion();
				v = nextVersion.split("\\.");
				version = "Update_";
				for (i = 0; i < v.length; i++) {
					version += v[i];
					if (i != v.length - 1) {
						version += "_";
					}
				}

				// 依次执行后续的升级类，直到找不到下一个升级类
				while (true) {
					// The loop ends when Class.forName cannot find the next class name; the
					// ClassNotFoundException is then caught below and returns true.
					clazz = Class.forName("com.brarero.broodon.system.update." + version);
					if (clazz == null)
						break;
					Constructor<?> constructor1 = clazz.getDeclaredConstructor(new Class<?>[] { SQLiteDatabase.class });
					constructor1.setAccessible(true);
					IUpdates updates1 = (IUpdates) constructor1.newInstance(appContext.getDatabase());
					nextVersion = updates1.update();
					updates1.updateSystemVersion(verName, verCode);
					v = nextVersion.split("\\.");
					version = "Update_";
					for (i = 0; i < v.length; i++) {
						version += v[i];
						if (i != v.length - 1) {
							version += "_";
						}
					}
				}
			}
			return true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing class is treated as the normal end of the chain, so it counts as success.
			return true;
		} catch (InstantiationException e) {
			e.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+e.getMessage());
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+e.getMessage());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+e.getMessage());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+e.getMessage());
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+e.getMessage());
		}catch(Exception ex){
			ex.printStackTrace();
			ToastUtil.show(context, "版本更新失败\r\n"+ex.getMessage());
		}

		return false;
	}
}
