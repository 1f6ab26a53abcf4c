/*
 * Robolectric tests of the account screen against the server started by Backend.start. They cover
 * loading and showing the member, replacing the photo by camera and by gallery, checking the
 * nickname and wechat input, uploading edits and the image, the signed-out path to Login, and the
 * QR poster with its download and share. The helpers open the screen once its data and image have
 * loaded, feed it photo results and press dialog buttons. Server-dependent steps wait through
 * Backend.waitFor.
 */
package com.zennonix;

import static com.zennonix.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AccountTest {

	/**
	 * Gives the text of the message view in the most recent dialog, which each alert check reads.
	 */
	static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_textview)).getText().toString();
	}

	static UpdateAccount open() throws Exception {
		MainList main = Robolectric.buildActivity(MainList.class).setup().get();
		// The intent started after HomeTest.drawer(main, 3, 0) builds the account screen.
		HomeTest.drawer(main, 3, 0);
		final UpdateAccount account = Robolectric.buildActivity(UpdateAccount.class, Backend.next(main)).setup().get();
		// The wait ends only when the id text is filled and the photo view holds a decoded bitmap,
		// so both the member data and its image have arrived.
		Backend.waitFor(() -> text(account, R.id.id_textview).length() > 0
				&& ((ImageView) account.findViewById(R.id.imageview0)).getDrawable() instanceof BitmapDrawable);
		return account;
	}

	/**
	 * The camera or gallery hands back a media item holding a photo of one colour.
	 */
	static void photo(UpdateAccount account, Uri uri, int color, Intent data) throws Exception {
		// The media store's DATA column gives the file path behind uri, and the picture is written
		// there.
		Cursor cursor = account.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		cursor.moveToFirst();
		File file = new File(cursor.getString(0));
		cursor.close();
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// The result answers the activity the screen last started, with the given data: null for
		// the camera, which writes to EXTRA_OUTPUT, or the picked item's URI for the gallery.
		shadowOf(account).receiveResult(Backend.next(account), Activity.RESULT_OK, data);
		Bitmap shown = ((BitmapDrawable) ((ImageView) account.findViewById(R.id.imageview0)).getDrawable()).getBitmap();
		// OR-ing 0x3F3F3F into both sides ignores the low six bits of each channel, which absorbs
		// JPEG drift: blue 0xFF0000FF and a decoded 0xFF0203FC both become 0xFF3F3FFF.
		assertEquals(color | 0x3F3F3F, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) | 0x3F3F3F);
	}

	static void choose(UpdateAccount account, int button) {
		account.findViewById(R.id.image_button0).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void showEditAndUpload() throws Exception {
		StandInServer server = Backend.start();
		Backend.signIn();
		server.set("members", 1, "name", "Chan & Sons");
		final UpdateAccount account = open();
		assertEquals("1|Chan & Sons|ming@example.com|ming852|Ming|Regular rider|Hong Kong|1 Queen's Road Central",
				text(account, R.id.id_textview) + "|" + text(account, R.id.name_textview) + "|" + text(account, R.id.email_textview)
				+ "|" + text(account, R.id.wechat_textview) + "|" + text(account, R.id.nickname_textview)
				+ "|" + text(account, R.id.description_textview) + "|" + text(account, R.id.region_textview)
				+ "|" + text(account, R.id.address_textview));

		choose(account, R.id.camera_button);
		Intent camera = shadowOf(account).peekNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		photo(account, (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Color.BLUE, null);
		choose(account, R.id.gallery_button);
		assertEquals(Intent.ACTION_PICK, shadowOf(account).peekNextStartedActivity().getAction());
		// The gallery request must be a pick from external images; the test then inserts its own
		// item to stand as the picked one.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(account).peekNextStartedActivity().getData());
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		Uri picked = account.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		photo(account, picked, Color.RED, new Intent().setData(picked));

		((TextView) account.findViewById(R.id.nickname_textview)).setText("M");
		// A one-letter nickname must be refused with the short-nickname alert, which OK then
		// closes.
		account.findViewById(R.id.upload_button).performClick();
		assertEquals(account.getString(R.string.alert_nickname_short), message());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		((TextView) account.findViewById(R.id.nickname_textview)).setText("Mingo");
		((TextView) account.findViewById(R.id.wechat_textview)).setText("mingo852");
		((TextView) account.findViewById(R.id.email_textview)).setText("ka.yan+shop@example.com");
		((TextView) account.findViewById(R.id.description_textview)).setText("Cash & card; rides on Fridays");
		// The edits carry &, +, ; and spaces, which the server must receive as typed, as the check
		// on its member row confirms.
		account.findViewById(R.id.upload_button).performClick();
		Backend.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_textview) != null
				&& message().equals(account.getString(R.string.alert_add_item_success)));
		assertEquals("Chan & Sons|Mingo|mingo852|ka.yan+shop@example.com|Cash & card; rides on Fridays", server.get("members", 1, "name") + "|"
				+ server.get("members", 1, "nickname") + "|" + server.get("members", 1, "wechat") + "|" + server.get("members", 1, "email")
				+ "|" + server.get("members", 1, "description"));
		// The stored image is the gallery photo, the last one chosen, so its centre must be red.
		Bitmap uploaded = BitmapFactory.decodeStream(new URL("http://127.0.0.1:" + server.getPort() + "/zennonix/image/member/1/0.png").openStream());
		assertEquals(Color.RED | 0x3F3F3F, uploaded.getPixel(30, 40) | 0x3F3F3F);

		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		// Closing the success alert leads back to MainList, and the screen's account copy holds
		// the new nickname.
		assertEquals(".MainList", HomeTest.waitNext(account).getComponent().getShortClassName());
		assertEquals("Mingo", account.getAccount().get("nickname"));
	}

	@Test
	public void uploadChecksNicknameAndWechat() throws Exception {
		StandInServer server = Backend.start();
		Backend.signIn();
		UpdateAccount account = open();
		// Each case gives a nickname, a wechat value and the name of the string resource the alert
		// must show. The 201-letter nickname comes from 201 '\0' chars replaced by 'm', and the
		// 21-character wechat is too long.
		String[][] cases = {{"", "ming852", "alert_nickname_empty"}, {"M", "ming852", "alert_nickname_short"},
				{new String(new char[201]).replace('\0', 'm'), "ming852", "alert_nickname_long"}, {"Ming", "", "alert_wechat_empty"},
				{"Ming", "m85", "alert_wechat_short"}, {"Ming", "ming852ming852ming852", "alert_wechat_long"}};
		for (String[] c : cases) {
			((TextView) account.findViewById(R.id.nickname_textview)).setText(c[0]);
			((TextView) account.findViewById(R.id.wechat_textview)).setText(c[1]);
			account.findViewById(R.id.upload_button).performClick();
			assertEquals(account.getString(account.getResources().getIdentifier(c[2], "string", account.getPackageName())), message());
			ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		}
		// No case may reach the update servlet, since every check must stop the upload first.
		assertTrue(server.requests().toString().indexOf("UpdateMemberServlet") < 0);
	}

	@Test
	public void signedOutOpensLogin() throws Exception {
		Backend.start();
		// Without Backend.signIn, the screen must start Login instead.
		UpdateAccount account = Robolectric.buildActivity(UpdateAccount.class).setup().get();
		assertEquals(".Login", HomeTest.nextName(account));
	}

	/**
	 * Native graphics mode draws real pixels, which the QR decoder needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrPoster() throws Exception {
		Backend.start();
		Backend.signIn();
		Activity account = Robolectric.buildActivity(UpdateAccount.class).setup().get();
		account.findViewById(R.id.qrcode_imageview).performClick();
		QRCode qr = Robolectric.buildActivity(QRCode.class, Backend.next(account)).setup().get();
		Bitmap poster = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_imageview2)).getDrawable()).getBitmap();
		int[] pixels = new int[poster.getWidth() * poster.getHeight()];
		poster.getPixels(pixels, 0, poster.getWidth(), 0, 0, poster.getWidth(), poster.getHeight());
		// The poster's pixels are binarized and decoded, and the code must hold the member's share
		// link.
		BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(poster.getWidth(), poster.getHeight(), pixels)));
		assertEquals("http://203.0.113.18/member.jsp?parent=Chan Siu Ming", new QRCodeReader().decode(code).getText());

		qr.findViewById(R.id.download_button).performClick();
		assertEquals(qr.getString(R.string.alert_download_success), message());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "my_zennonix_qrcode.jpg");
		// The JPEG saved in the public Pictures folder must be 800 px wide.
		assertEquals(800, BitmapFactory.decodeStream(new java.io.FileInputStream(saved)).getWidth());

		qr.findViewById(R.id.share_button).performClick();
		// The share goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
		Intent share = Backend.next(qr).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is shared as a content URI under the app's package authority and decodes 1000
		// px high.
		assertEquals("com.zennonix", image.getAuthority());
		assertEquals(1000, BitmapFactory.decodeStream(qr.getContentResolver().openInputStream(image)).getHeight());
	}
}
