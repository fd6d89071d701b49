/*
 * Checks a server for a newer app package, asks the user, downloads the package and starts the
 * system installer. checkUpdateInfo runs the check on a background thread. That thread fetches
 * JSON with sendGetMethod, parses it through XmlTools.parseJson, compares versions and posts a
 * message code to mHandler. The handler runs on the thread that built this object and shows
 * dialogs or toasts. Choosing download starts a second thread that streams the file and reports
 * progress through the same handler, which launches the installer when the stream ends. Fields
 * such as apkUrl, saveFileName and progress are written by the worker threads and read by the
 * handler.
 */
package com.solvefen;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lib.HttpClientUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateManager {

	/**
	 * Progress scale shared by the dialog's maximum and the percentage computed in the download
	 * loop.
	 */
	static final int MAX_PROGRESS = 100;

	private static final int DOWN_UPDATE = 1;     // 下载中
	private static final int DOWN_OVER = 2;   // 下载结束
	private static final int SHOW_UPDATE = 3;  // 显示更新对话框
	private static final int SHOW_NOUPDATE = 4;  // 显示为最新版本
	private static final int CHECK_ERROR = 5;   // 检查失败
	/**
	 * Token inside the server's savepath that is replaced by the external storage root during the
	 * check.
	 */
	private static final String SD_PATH = "SDPATH"; // 存储于SD卡路径

	private String updateMsg = "有最新的软件包哦，亲快下载吧~";

	private String apkUrl = "";

	private String savePath = "";
	private String saveFileName = "";

	private String mstrCurrVer = "";
	private String mStrCheckUrl = "";

	/**
	 * Cancel flag: set by the download dialog's cancel button and polled by the download loop
	 * after each write; downloadApk resets it before every new download.
	 */
	private boolean interceptFlag = false;

    private UpdateInfo mUpdateInfo = null;
	private Context mContext;

	private String strSdPath = "";

	private int progress;

	private ProgressDialog downProgress = null;

	private Thread downLoadThread;
	private Thread CheckUpdateThread;

	/**
	 * Only silences the "no new version" toast; a failed fetch is reported whatever this holds.
	 */
	private boolean m_showTip = false; //是否显示检查更新信息

	private Runnable mcheckUpdateRunnable = new Runnable() {
		public void run() {
			// An empty check URL ends the check with no message at all.
			if(mStrCheckUrl.equals(""))
				return;

			/*** HttpGet 访问服务器 ***/
			String strJsonResult = sendGetMethod(mStrCheckUrl, "utf-8");

			// sendGetMethod returns "" both for a non-200 status and for an exception, so either
			// case ends here with CHECK_ERROR.
			if(strJsonResult.equals("")){
				//异常提示
				mHandler.sendEmptyMessage(CHECK_ERROR);
				return;
			}
			
			// A null result (missing or empty required field) posts no message, so the user gets
			// no feedback.
			mUpdateInfo = XmlTools.parseJson(strJsonResult);

			if(mUpdateInfo != null){			
				// For example, savepath "SDPATH/app" becomes "<external storage root>/app"; the
				// directory is created right away so the download can write into it.
				String strSavePath = mUpdateInfo.getSavepath().replace(SD_PATH, strSdPath);
				mUpdateInfo.setSavepath(strSavePath);

				isCreateDir(strSavePath);

				// Only a strictly newer server version offers the update; an equal or older one
				// posts SHOW_NOUPDATE.
				if (compareVersion(mstrCurrVer, mUpdateInfo.getVersion()) < 0) {
					apkUrl = mUpdateInfo.getDownurl();   // 新的软件包下载地址
					savePath = strSavePath;         // 文件保存路径
					String strFileName = mUpdateInfo.getSavefile();
					// With no savefilename from the server, the file is named after the package,
					// so name "demo" gives "demo.apk".
					if(strFileName.equals(""))
						strFileName = mUpdateInfo.getName() + ".apk";

					saveFileName = strSavePath + "/" + strFileName;         // 保存的文件名

					updateMsg = mUpdateInfo.getDescription();    // 更新内容说明
					// Turns the two-character sequence backslash-n in the description into real
					// line breaks for the dialog text.
					updateMsg = updateMsg.replace("\\n", "\n");

					mHandler.sendEmptyMessage(SHOW_UPDATE);
				}else{
					mHandler.sendEmptyMessage(SHOW_NOUPDATE);
				}
			}			
		}
	};

	/**
	 * Built during construction, so it handles messages on that thread's looper; the worker
	 * threads only post codes here and leave the views to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 下载尚未完成
			case DOWN_UPDATE:
				// progress holds the percentage last computed by the download thread.
				downProgress.setProgress(progress);
				break;
			// 下载完成
			case DOWN_OVER:
				downProgress.setProgress(MAX_PROGRESS);
				downProgress.dismiss();       // 结束掉进度条对话框
				// Installation starts only from DOWN_OVER, which the loop posts at end of stream,
				// so a cancelled download never installs.
				installApk();
				break;
			case SHOW_UPDATE:
				showNoticeDialog();
				break;
			case SHOW_NOUPDATE:
				if(m_showTip)
					Toast.makeText(mContext, "未检测到新版本", Toast.LENGTH_LONG).show();
				break;
			case CHECK_ERROR:
				Toast.makeText(mContext, "获取版本信息失败,请检测网络是否畅通", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Streams apkUrl into saveFileName in 1024-byte chunks, posting DOWN_UPDATE after each read so
	 * the dialog follows along.
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				URL url = new URL(apkUrl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// 获取文件大小
				int length = conn.getContentLength();
				// 创建输入流
				InputStream is = conn.getInputStream();
				File file = new File(savePath);
				// 判断文件目录是否存在
				if (!file.exists()) {
					file.mkdir();
				}

				File apkFile = new File(saveFileName);
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte buf[] = new byte[1024];
				do {
					int numread = is.read(buf);
					count += numread;
					// With a content length of 2048, the first 1024-byte read gives count 1024 and
					// progress (1024/2048)*100 = 50.
					progress = (int) (((float) count / length) * MAX_PROGRESS);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of 0 or less counts as end of stream: DOWN_OVER is posted and the
					// loop exits before writing anything.
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.
				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				// 下载失败
				downProgress.dismiss();
				e.printStackTrace();
			} catch (IOException e) {
				// 下载失败
				downProgress.dismiss();
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Leaves the check URL and current version empty, so checkUpdateInfo does nothing until the
	 * setters supply them.
	 */
	public UpdateManager(Context context){
		mContext = context;
		strSdPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public UpdateManager(Context context, String strCheckUrl, String strCurrVer){
		mContext = context;
		strSdPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		mStrCheckUrl = strCheckUrl;
		mstrCurrVer = strCurrVer;
	}

	public UpdateManager(Context context, String strCheckUrl, String strCurrVer, boolean showtip){
		mContext = context;
		strSdPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		mStrCheckUrl = strCheckUrl;
		mstrCurrVer = strCurrVer;
		m_showTip = showtip;
	}
	public String getmStrCheckUrl() {
		return mStrCheckUrl;
	}

	public void setmStrCheckUrl(String mStrCheckUrl) {
		this.mStrCheckUrl = mStrCheckUrl;
	}

	public String getMstrCurrVer() {
		return mstrCurrVer;
	}

	public void setMstrCurrVer(String mstrCurrVer) {
		this.mstrCurrVer = mstrCurrVer;
	}

	/**
	 * Each call starts a new thread; the outcome arrives later as a message on mHandler.
	 */
	public void checkUpdateInfo(){		
		CheckUpdateThread = new Thread(mcheckUpdateRunnable);
		CheckUpdateThread.start();
	}

	/**
	 * Sends a POST without a body and returns the response body decoded with params_code, or ""
	 * for a non-200 status or any exception; the connection manager is shut down either way.
	 */
	private String sendPostMethod(String path, String params_code) {

		String result = "";
		// 1.通过DefaultHttpClient类 创建一个客户端
		HttpClient client = new DefaultHttpClient();
		// 2. 创建post请求
		HttpPost post = new HttpPost(path);

		try {

			HttpResponse resp = client.execute(post);

			// 判断请求返回的状态码 200表示服务器成功响应请求
			if (resp.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(resp.getEntity(), params_code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();

		}

		return result;

	}

	/**
	 * Same result rules as sendPostMethod, but issues a GET through a client from HttpClientUtil.
	 */
	private String sendGetMethod(String path, String params_code) {
		String result = "";
		HttpClient client = HttpClientUtil.getNewHttpClient();	
		HttpGet get = new HttpGet(path);
		try {
			HttpResponse resp = client.execute(get);
			// 判断请求返回的状态码 200表示服务器成功响应请求
			if (resp.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(resp.getEntity(), params_code);
			}
			System.out.println(EntityUtils.toString(resp.getEntity()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();

		}

		return result;
	}

	/**
	 * 按点分段比较版本号, 数字段按数值比较 (1.10 比 1.9 新)
	 */
	private static int compareVersion(String strVer1, String strVer2) {
		String[] parts1 = strVer1.split("\\."), parts2 = strVer2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Missing trailing parts count as "0", so "1.2" and "1.2.0" compare equal.
			String part1 = i < parts1.length ? parts1[i] : "0", part2 = i < parts2.length ? parts2[i] : "0";
			// All-digit parts compare by value, so "1.10" against "1.9" decides on 10 > 9 and
			// returns a positive result; if either part has a non-digit, both compare as strings,
			// so "0b" beats "0a".
			int result = part1.matches("\\d+") && part2.matches("\\d+")
					? new BigInteger(part1).compareTo(new BigInteger(part2)) : part1.compareTo(part2);
			if (result != 0)
				return result;
		}
		return 0;
	}

	/**
	 * Creates the directory together with any missing parents; the result of mkdirs is not
	 * checked.
	 */
	private void isCreateDir(String strDir){
		File file = new File(strDir );
		 
		//判断目录是否存在，如果不存在就创建该目录
		if(!file.exists()){
			file.mkdirs();
		}
	}


	/**
	 * 显示软件更新对话框
	 */
	private void showNoticeDialog() {
		// Any force value other than 0 skips the question and goes straight to downloading.
		if(mUpdateInfo.getForce() == 0){
			// 构造对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle("有新版本了").setMessage(updateMsg);
			// 更新
			builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 显示下载对话框
					dialog.dismiss();
					showDownloadDialog();
				}
			});
			// 稍后更新
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			Dialog noticeDialog = builder.create();
			noticeDialog.show();
		}else{
			showDownloadDialog();
		}		
	}

	/**
	 * 显示软件下载对话框
	 */
	@TargetApi(3)
	private void showDownloadDialog() {
		// 构造软件下载对话框
		downProgress = new ProgressDialog(mContext);
		downProgress.setMax(MAX_PROGRESS);
		// 给下载对话框增加进度条
		downProgress.setTitle("下载更新..."); // 设置标题
		// Forced updates get no cancel button, so that download can't be stopped from the dialog.
		if(mUpdateInfo.getForce() == 0){
			// 增加取消按钮
			downProgress.setButton(ProgressDialog.BUTTON_POSITIVE, "取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The loop sees the flag only after finishing its current read and write.
					interceptFlag = true; // 设置标志位
				}
			});
		}

		downProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条样式为水平
		downProgress.setIndeterminate(false);
		downProgress.show(); // 弹出下载对话框
		// 下载文件
		downloadApk();
	}

	/**
	 * 下载apk文件
	 */
	private void downloadApk() {
		// 开启另一线程下载
		interceptFlag = false;
		// Each call runs the shared runnable on a fresh thread, using apkUrl and saveFileName from
		// the last check.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 安装apk文件
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		// A missing file ends the call without any message.
		if (!apkfile.exists()) {
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type lets the system package installer open the download.
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
		mContext.startActivity(i);
	}
}
