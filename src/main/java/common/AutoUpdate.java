/*
 * Offers a newer app version. checkUpdate fetches the version XML, and when readVersion finds a
 * number above the installed versionCode it shows UpdateDialog. Otherwise, or when the request or
 * the parse fails, the listener hears noUpdate. On OK the listener is told first; then download
 * saves the APK to the cache and opens the installer on it.
 */
package common;

import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import androidx.core.content.FileProvider;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zennonix.CustomConfirmDialog;
import com.zennonix.ICommon;
import com.zennonix.R;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.http.Header;
import org.xmlpull.v1.XmlPullParser;

/**
 * Compares the version code named by the version file (<update><version>N</version></update>)
 * with the installed one, and offers the newer APK.
 */
public class AutoUpdate {

	Context context;
	IAutoUpdate listener;

	public AutoUpdate(Context context, IAutoUpdate listener) {
		this.context = context;
		this.listener = listener;
	}

	public void checkUpdate() {
		Utils.getDataAsync(ICommon.VERSION_XML_PREFIX_URL, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					// A document without a version element yields -1, which never beats an
					// installed code; a server value of 12 against an installed 11 shows the
					// dialog.
					if (readVersion(responseBody) > installed) {
						new UpdateDialog().show();
						return;
					}
				} catch (Exception e) {
					// A parse error or a bad number ends up here and falls through to noUpdate.
					e.printStackTrace();
				}
				listener.noUpdate();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				listener.noUpdate();
			}
		});
	}

	static int readVersion(byte[] xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
				// Only the first version element counts; nextText reads its text, which must parse
				// as an integer.
				return Integer.parseInt(parser.nextText().trim());
			}
		}
		return -1;
	}

	/**
	 * Fetches the APK into the cache and hands it to the installer.
	 */
	void download() {
		File dir = new File(context.getCacheDir(), "apk");
		dir.mkdirs();
		Utils.getDataAsync(ICommon.APK_PREFIX_URL, new FileAsyncHttpResponseHandler(new File(dir, "zennonix.apk")) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// getUriForFile needs ICommon.PACKAGE to be a FileProvider authority whose paths
				// cover the cache apk folder, or it throws.
				intent.setDataAndType(FileProvider.getUriForFile(context, ICommon.PACKAGE, file),
						"application/vnd.android.package-archive");
				// The read grant lets the installer open the content URI; NEW_TASK is needed when
				// the context isn't an activity.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			}
		});
	}

	class UpdateDialog extends CustomConfirmDialog {

		public UpdateDialog() {
			super(context);
		}

		@Override
		public String getTitle() {
			return context.getString(R.string.alert_update_title);
		}

		@Override
		public String getMessage() {
			return context.getString(R.string.alert_update_message);
		}

		@Override
		public void setLeaveButtonOnClick() {
			listener.updateDialogOnClick(false);
		}

		@Override
		public void setOkButtonOnClick() {
			listener.updateDialogOnClick(true);
			download();
		}
	}
}
