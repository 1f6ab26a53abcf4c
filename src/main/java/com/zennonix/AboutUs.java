/*
 * Shows a titled text page; onCreate reads its layout, title and text from three fields that a
 * subclass may reassign beforehand.
 */
package com.zennonix;

import android.os.Bundle;
import android.widget.TextView;

public class AboutUs extends Base {

	int layout = R.layout.about_us;
	int title = R.string.title_about_us;
	int content = R.string.about_us_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		((TextView) findViewById(R.id.title_textview)).setText(title);
		((TextView) findViewById(R.id.content_textview)).setText(content);
		initButton();
	}
}
