/*
 * Shows the AboutUs page with the contact layout, title and text.
 */
package com.zennonix;

public class ContactUs extends AboutUs {

	{
		layout = R.layout.contact_us;
		title = R.string.title_contact_us;
		content = R.string.contact_us_content;
	}
}
