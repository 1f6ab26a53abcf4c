/*
 * Decodes a successful response into a bitmap for the subclass; an empty or undecodable body, or
 * any failure, leads to no call at all.
 */
package common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public abstract class ImageHttpResponseHandler extends AsyncHttpResponseHandler {

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		if (responseBody != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
			// decodeByteArray returns null for bytes that aren't an image.
			if (bitmap != null) {
				onSuccessLoadBitmap(bitmap);
			}
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}

	public abstract void onSuccessLoadBitmap(Bitmap bitmap);
}
