/*
 * Checks for and installs a newer app build. loadSerVer fetches the server's version string, and
 * checkVersion compares it part by part with the installed versionName. A newer server version
 * raises a dialog whose confirm button starts a background download thread. That thread writes the
 * APK to external storage and reports progress, failure or completion through handler, which
 * updates the progress dialog and finally calls installApk. installApk launches the installer only
 * when the downloaded package has this app's package name and the same signatures.
 */
package com.dordatia.qdpjzjs.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dordatia.qdpjzjs.R;
import com.dordatia.qdpjzjs.common.http.AsyncNetRequest;
import com.dordatia.qdpjzjs.common.util.DisplayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新类
 */
@SuppressLint("HandlerLeak")
public class UpdateVersion {

	/**
	 * Used for dialogs, toasts, package lookups and starting the installer; AlertDialog and
	 * ProgressDialog need an Activity context here.
	 */
	private Context context;
	/**
	 * Set only by the version request's handleResult; stays null until a reply with a "version"
	 * field arrives.
	 */
	private String serverVersion;
	private String localVersion;

	private AsyncNetRequest asyncNetRequest;
	/**
	 * The app_name string resource, used as the file name of the APK under the external storage
	 * root, so the download and installApk refer to the same file.
	 */
	private String apkName;

	/**
	 * 准备安装新版本的标志
	 */
	private final int INSTALL_APK = 1;
	/**
	 * 下载进度标志
	 */
	private final int REFRESH_PROGRESS_COUNT = 2;
	/**
	 * 下载错误的标志
	 */
	private final int DOWNLOAD_ERROR = 3;

	/**
	 * 显示下载的进度
	 */
	private int progressCount;

	/**
	 * Created in downloadNewApk; handler dereferences it, so its messages may only arrive after a
	 * download has started.
	 */
	private ProgressDialog progressDialog; // 进度条

	/**
	 * The installed versionName is read once here, so checkVersion compares against the version at
	 * construction time; handler is created during construction and bound to the constructing
	 * thread's looper.
	 */
	public UpdateVersion(Context context) {
		super();
		this.context = context;
		asyncNetRequest = new AsyncNetRequest(context);
		apkName = context.getResources().getText(R.string.app_name).toString();
		localVersion = getLocalVersionName();
	}

	/**
	 * 比较已安装版本与最新版本
	 */
	private void checkVersion() {
		// 拿到服务端版本
		String[] servers = serverVersion.split("\\.");
		String[] locals = localVersion.split("\\.");

		// Only a three-part server version is compared, and the installed versionName needs at
		// least three numeric dot-separated parts as well, since Integer.valueOf throws on
		// anything else. Example: server "1.3.0" against local "1.2.5" has equal majors and minor
		// 3 > 2, so the dialog shows; "1.2.5" against "1.2.5" shows nothing.
		if (servers.length == 3) {

			if (Integer.valueOf(servers[0]) > Integer.valueOf(locals[0])) { // 拿出主版本比较
				showUdpateDialog();
			} else if (Integer.valueOf(servers[0]) == Integer.valueOf(locals[0])) {
				if (Integer.valueOf(servers[1]) > Integer.valueOf(locals[1])) { // 拿出次版本比较
					showUdpateDialog();
				} else if (Integer.valueOf(servers[1]) == Integer
						.valueOf(locals[1])) {// 主次版本相同
					if (Integer.valueOf(servers[2]) > Integer.valueOf(locals[2])) { // 拿出修订版本比较
						showUdpateDialog();
					}
				}
			}

		}

	}

	/**
	 * 获取本地软件版本号名称
	 */
	private String getLocalVersionName() {
		// Returned only when the package lookup fails.
		String localVer = "1.0";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packInfo = pm.getPackageInfo(context.getPackageName(),
					0);
			localVer = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVer;
	}

	/**
	 * 获取versioncode
	 */
	public int getLocalVersionCode() {
		// Returns 0 if the lookup fails; the update check itself compares versionName strings, not
		// this code.
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 获取服务器上的版本号名称
	 */
	public void loadSerVer() {
		// No parameters are sent; the request is a plain call to GET_VERSION.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		asyncNetRequest.setUrl(UrlConstants.GET_VERSION);
		// handleResult only stores serverVersion, and refreshView then runs checkVersion. The
		// check therefore depends on handleResult having run first. A failed request, or a reply
		// without a version, does nothing, so no dialog appears.
		asyncNetRequest.sendRequest(params,
				new AsyncNetRequest.ResponseCallback() {

					@Override
					public void requestFail() {
					}

					@Override
					public void refreshView() {
						if (serverVersion != null) {
							checkVersion();
						}
					}

					@Override
					public void handleResult(String result) {
						try {
							JSONObject jsn = new JSONObject(result);
							serverVersion = jsn.getString("version");
						} catch (JSONException e) {
							handler.sendEmptyMessage(0);
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * 对话框提示更新
	 */
	private void showUdpateDialog() {

		// The negative button has a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setTitle("有新版本更新")
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								downloadNewApk();
							}
						})
				.setNegativeButton("以后再说", null)
				.create()

				.show();

	}

	/**
	 * 下载最新版本app
	 */
	private void downloadNewApk() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载");
		// Starts the bar at the last recorded percentage, which is 0 before the first download.
		progressDialog.setProgress(progressCount);
		progressDialog.show();

		// The network read runs off the main thread and reports back only through handler
		// messages.
		Thread threadDownload = new Thread(new ThreadDownload());
		threadDownload.start();

	}

	/**
	 * 更新主线程
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on handler's looper thread, so the dialog and toasts can be touched here even
			// though the messages come from the download thread.
			switch (msg.what) {
			case INSTALL_APK:
				progressDialog.dismiss();
				installApk();
				break;
			case REFRESH_PROGRESS_COUNT:
				progressDialog.setProgress(progressCount);
				break;
			case DOWNLOAD_ERROR:
				progressDialog.dismiss();
				DisplayUtil.showToast(context, "下载失败");
				break;

			}
		}
	};

	/**
	 * 下载进度线程
	 */
	class ThreadDownload implements Runnable {
		boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				// Clearing the flag at once makes the body run a single time per thread; each run
				// ends by sending one INSTALL_APK or one DOWNLOAD_ERROR message.
				isRunning = false;

				try {
					HttpGet request = new HttpGet(UrlConstants.DOWNLOAD_APK);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(request);
					// 成功的返回数据
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity httpEntity = response.getEntity();
						long length = httpEntity.getContentLength();
						InputStream is = httpEntity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
							File file = new File(
									Environment.getExternalStorageDirectory(),
									apkName);
							fileOutputStream = new FileOutputStream(file);
							byte[] buf = new byte[8192];
							int ch = -1;
							int count = 0;
							while ((ch = is.read(buf)) != -1) {
								count += ch;

								// Float division keeps the fraction before the int cast truncates.
								// Example: length 4,096,000 bytes after 409,600 bytes read gives
								// 409600 / 4096000 * 100 = 10.
								progressCount = (int) ((((float) count / length) * 100));
								fileOutputStream.write(buf, 0, ch);
								// One message is posted per chunk read; each one just shows the
								// latest progressCount.
								handler.sendEmptyMessage(REFRESH_PROGRESS_COUNT);

							}
							is.close();

						}
						fileOutputStream.flush();
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						// Sent only after the file is flushed and closed, so installApk reads the
						// complete file.
						handler.sendEmptyMessage(INSTALL_APK);

					} else {
						// Any status other than 200 counts as a failed download.
						handler.sendEmptyMessage(DOWNLOAD_ERROR);
						Log.i("=response_code=",
								String.valueOf(response.getStatusLine()
										.getStatusCode()));

					}

				} catch (Exception e) {
					// Any exception while requesting, reading or writing ends the download with
					// the failure toast.
					handler.sendEmptyMessage(DOWNLOAD_ERROR);
					Log.e("getServerVersion", e.getMessage());
				}

			}
		}
	}

	/**
	 * 安装程序
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file = new File(Environment.getExternalStorageDirectory(), apkName);
		// A file that fails the check is deleted and reported with the same message as a failed
		// download.
		if (!isSignedLikeThisApp(file)) {
			file.delete();
			DisplayUtil.showToast(context, "下载失败");
			return;
		}
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 校验安装包的包名与签名是否与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// Rejects files that cannot be parsed as a package, carry no signatures, or declare a
		// different package name.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so the
			// archive must carry the same signatures as the installed app.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
