/*
 * Declares element type codes plus the layout and view-id getters that a list screen implements.
 */
package com.zennonix;

public interface IBase
{
	int IMAGE = 0;
	int TEXT = 1;
	int HTML = 2;
	int DATE = 3;
	int IMAGE_URL = 4;

	public int[] getListElementType();

	public String[] getListElementKey();

	public int[] getListElementLayoutId();

	public int getActivityLayoutXML();

	public int getListViewLayoutXML();

	public int getIdInActivityLayoutXML();
}
