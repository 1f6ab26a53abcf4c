/*
 * Signs a member in. Blank fields raise an alert; otherwise the URL-encoded country code and phone
 * number go to the server in a GET. The first row of the answer is stored, the order service and
 * messaging token are set up, and the screen closes. An answer with no rows, or a failed request,
 * shows a failure alert instead.
 */
package com.zennonix;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import common.Common;
import common.ListHttpResponseHandler;
import common.Utils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Signs a member in by country code and phone number, stores the member as ("me","me") and
 * returns RESULT_OK to the screen that asked.
 */
public class Login extends Base {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		((TextView) findViewById(R.id.title_textview)).setText(R.string.title_login);
		initButton();

		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	void login() {
		String country_code = ((TextView) findViewById(R.id.country_code_edittext)).getText().toString().trim();
		String tel_no = ((TextView) findViewById(R.id.tel_no_edittext)).getText().toString().trim();
		// Both fields are trimmed first, so input made only of spaces counts as empty and no
		// request is sent.
		if ("".equals(country_code) || "".equals(tel_no)) {
			new MessageAlertDialog(this, getString(R.string.alert_login_empty)).show();
			return;
		}
		String url = "";
		try {
			// URLEncoder turns a space into + and a + into %2B, so the values reach the server as
			// typed.
			url = "http://203.0.113.18/zennonix/SelectMemberServlet?member_type=0&device_type=0&country_code="
					+ URLEncoder.encode(country_code, "UTF-8") + "&tel_no=" + URLEncoder.encode(tel_no, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Login url = " + url);
		Utils.getDataAsync(url, new ListHttpResponseHandler("data") {
			@Override
			public void onSuccess(List<HashMap<String, Object>> list) {
				// An answer with no rows under data is treated as a failed login.
				if (list.isEmpty()) {
					new MessageAlertDialog(Login.this, getString(R.string.alert_login_failed)).show();
					return;
				}
				HashMap<String, Object> member = list.get(0);
				Utils.deleteObject(Login.this, "me", "me");
				Utils.storeObject(Login.this, "me", "me", member);
				Common.createService(Login.this);
				// The row's id, turned to text, names the member whose messaging token is
				// registered.
				Common.createFirebase(Login.this, String.valueOf(member.get("id")));
				// The result is set before finish so that the calling screen receives RESULT_OK.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.drawable.moveout, R.drawable.movein);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				new MessageAlertDialog(Login.this, getString(R.string.alert_login_failed)).show();
			}
		});
	}

	/**
	 * A one-button alert with no title; its OK only dismisses it.
	 */
	class MessageAlertDialog extends CustomAlertDialog {
		String message;

		public MessageAlertDialog(Context context, String message) {
			super(context);
			this.message = message;
		}

		@Override
		public String getTitle() {
			return "";
		}

		@Override
		public String getMessage() {
			return message;
		}

		@Override
		public void setOkButtonOnClick() {
			dismiss();
		}
	}
}
