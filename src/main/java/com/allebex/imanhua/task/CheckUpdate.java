/*
 * Checks a remote update feed and, when it reports a higher version code than the installed app,
 * offers to download and install the new APK. checkUpdate stores the feed's fields and posts a
 * status code to mHandler, which picks the next step: a dialog, a toast, or moving on to
 * IManhuaActivity. Accepting the dialog runs AsynDownloadAPKTask, which shows a progress dialog,
 * writes the file to storage and hands it to installApk, which opens the system installer and ends
 * the process. When mIsIntent is true the context must be a StartupActivity, because several paths
 * cast it in order to finish it.
 */
package com.allebex.imanhua.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.allebex.imanhua.AsyncRequest;
import com.allebex.imanhua.R;
import com.allebex.imanhua.service.DownloadAPKService;
import com.allebex.imanhua.tools.Tools;
import com.allebex.imanhua.ui.IManhuaActivity;
import com.allebex.imanhua.ui.StartupActivity;
import com.allebex.imanhua.widget.DialogAlert;
import com.allebex.imanhua.widget.DialogAlert.Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class CheckUpdate {

	/**
	 * Status codes carried in Message.what to mHandler; they only need to be distinct.
	 */
	private static final int INSTALL_ERROR = 4;
	private static final int DOWN_ERROR = 3;
	private static final int GET_DATA_FAILURE = 2;
	private static final int GET_DATA_EXCEPTION = 1;
	private static final int GET_DATA_SUCCESS = 0;

	private Context mContext;

	/**
	 * True when the check runs from the startup screen: every path that does not install then
	 * opens IManhuaActivity and finishes that screen, and an up-to-date result moves on silently
	 * instead of showing a toast.
	 */
	private boolean mIsIntent;

	private ProgressBar mProgressBar;
	private int versionCode = 1;
	private String updateContent;
	private String apkUrl;
	private AsyncRequest mAsyncRequest;
	private TextView mProgressPercent;
	/**
	 * Latest download percentage, static and so shared by all instances, written from the
	 * background thread after each chunk.
	 */
	public static int progress;
	private DialogAlert progressBarDialog;

	public CheckUpdate(Context context, boolean isIntent) {
		mContext = context;
		mIsIntent = isIntent;
		mAsyncRequest = new AsyncRequest();
	}

	/**
	 * Returns at once; the outcome arrives later through mHandler. A reply lacking versionCode,
	 * updatecontent or updateurl makes the JSONObject getter throw and is reported as
	 * GET_DATA_EXCEPTION, so partly filled fields are never acted on.
	 */
	public void checkUpdate() {
		String url = "http://data.manhua.example//update/?qudao=bukade";

		try {
			mAsyncRequest.get(url, null, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject object) {
					try {
						versionCode = object.getInt("versionCode");
						updateContent = object.getString("updatecontent");
						apkUrl = object.getString("updateurl");
						mHandler.sendEmptyMessage(GET_DATA_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(GET_DATA_EXCEPTION);
					}

				}

				@Override
				public void onFailure(Throwable throwable) {
					mHandler.sendEmptyMessage(GET_DATA_FAILURE);
				}

				@Override
				public void onFinish() {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(GET_DATA_EXCEPTION);
		}
	}
	
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds this
	 * object, so messages sent from the download thread are handled there, where dialogs and
	 * toasts are shown.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case GET_DATA_EXCEPTION:
			case GET_DATA_FAILURE:
				if (mIsIntent) {
					intentToNextActivity();
				}
				break;

			case GET_DATA_SUCCESS:
				int currentVersionCode = Tools.getVersionCode(mContext,
						"com.allebex.imanhua");
				// Strictly greater: feed 5 against installed 5 counts as current.
				if (versionCode > currentVersionCode) {
					showNotifyDialog();
				} else {
					if (mIsIntent) {
						intentToNextActivity();
					} else {
						Toast.makeText(mContext, R.string.isNew, Toast.LENGTH_SHORT).show();
					}

				}
				break;

			case DOWN_ERROR:
				Toast.makeText(mContext, R.string.downloadApkError, Toast.LENGTH_SHORT).show();
				break;

			// A failed download also ends here, as installApk is handed no file.
			case INSTALL_ERROR:
				Toast.makeText(mContext, R.string.installApkError, Toast.LENGTH_SHORT).show();
				if (mIsIntent) {
					intentToNextActivity();
				}
				break;
			default:
			}
		}
	};

	private void showNotifyDialog() {

		Builder builder = new Builder(mContext);
		builder.setTitle(mContext.getString(R.string.checkNewVersionTitle));
		builder.setMessage(updateContent);
		builder.setPositiveButton(R.string.updateNow,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AsynDownloadAPKTask asynDownloadFileTask = new AsynDownloadAPKTask();
						asynDownloadFileTask.execute(apkUrl);
					}
				});
		builder.setNegativeButton(R.string.updateLater,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mIsIntent) {
							intentToNextActivity();
						}

					}
				});
		builder.show();
	}

	class AsynDownloadAPKTask extends AsyncTask<String, Integer, File> {

		protected File doInBackground(String... params) {
			String url = params[0];

			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse httpResponse = client.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				long length = httpEntity.getContentLength();
				InputStream in = httpEntity.getContent();
				long downloadSize = 0;
				// getContentLength is negative when the size is unknown; such a download is
				// refused with DOWN_ERROR because the percentage needs the total. An empty body
				// ends the loop at its first read, so a length of 0 never reaches the division.
				if (length >= 0l) {
					File file;
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						String dirPath = Environment.getExternalStorageDirectory()
								+ "/strawfox/file";
						File fileDir = new File(dirPath);
						if (!fileDir.exists()) {
							fileDir.mkdirs();
						}
						file = new File(fileDir, "strawfox.apk");
					} else {
						// Without mounted external storage a relative name is used; installApk
						// builds the same two paths, so both must change together.
						file = new File("strawfox.apk");
					}

					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					while (true) {
						int curNum = in.read(buffer);
						if (curNum == -1) {
							break;
						}
						fos.write(buffer, 0, curNum);
						downloadSize += curNum;
						// For a 2048-byte body, after the first 1024-byte read this gives
						// 1024*100/2048 = 50. Multiplying before dividing keeps integer precision,
						// and the long operands keep the product from overflowing.
						progress = (int) ((downloadSize * 100) / length);
						this.publishProgress(progress, (int) downloadSize,
								(int) length);
					}
					fos.flush();
					if (fos != null) {
						fos.close();
					}
					return file;
				} else {
					Message message = new Message();
					message.what = DOWN_ERROR;
					mHandler.sendMessage(message);
				}

			} catch (Exception e) {
				Message message = new Message();
				message.what = DOWN_ERROR;
				mHandler.sendMessage(message);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressPercent.setText(values[0] + "%  " + values[1] + "/"
					+ values[2]);
			mProgressBar.setProgress(values[0]);
		}

		protected void onPreExecute() {

			View mBarView = View.inflate(mContext, R.layout.vw_update_download, null);
			mProgressPercent = (TextView) mBarView.findViewById(R.id.progress_percent);
			mProgressBar = (ProgressBar) mBarView.findViewById(R.id.progress_bar);
			mProgressPercent.setText("0%  0/0");

			Builder builder = new Builder(mContext);
			builder.setTitle(mContext.getString(R.string.updateTitle));
			builder.setView(mBarView);
			builder.setPositiveButton(R.string.backstageDownload,
					new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mContext, DownloadAPKService.class);
							mContext.startService(intent);
							dialog.dismiss();
						}
					});
			progressBarDialog = builder.show();
		}

		@Override
		protected void onPostExecute(File result) {
			// On success installApk dismisses the dialog itself and ends the process, so the
			// dismiss below runs only when the result was rejected.
			installApk(result);
			progressBarDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Only checks that a file ending in .apk was handed in; the installer is then pointed at the
	 * fixed path chosen by the same storage test as doInBackground, not at the passed object.
	 */
	protected void installApk(File file) {
		if (file != null) {
			if (file.toString().endsWith(".apk")) {
				File apk;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					String dirPath = Environment.getExternalStorageDirectory()
							+ "/strawfox/file";
					apk = new File(dirPath, "strawfox.apk");
				} else {
					apk = new File("strawfox.apk");
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
				if (progressBarDialog != null) {
					progressBarDialog.dismiss();
				}
				if (mIsIntent) {
					((StartupActivity) mContext).finish();
				}
				// Terminate the running app so the installer can replace it
				Process.killProcess(Process.myPid());
				System.exit(0);
			} else {
				Message message = new Message();
				message.what = INSTALL_ERROR;
				mHandler.sendMessage(message);
			}
		} else {
			Message message = new Message();
			message.what = INSTALL_ERROR;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Casts the context to StartupActivity, so it is only reached when mIsIntent is true, as each
	 * caller checks.
	 */
	private void intentToNextActivity() {
		Intent intent = new Intent(mContext,
				IManhuaActivity.class);
		mContext.startActivity(intent);
		((StartupActivity) mContext).finish();
	}
}
