/*
 * Constants that implementers such as GroupList share: server URL prefixes, image and payment
 * settings, and the numeric status codes that list rows are labelled with.
 */
package com.zennonix;

public interface ICommon
{
	/*
	 * APP
	 */
	public static final int BOUND = 0;
	public static final boolean IS_COMMERCIAL = false;
	public static final int IMAGE_BOUND = 12;
	public static final String PACKAGE = "com.zennonix";
	public static final String TEST_PREFIX = "";
	public static final String PREFIX = "http://203.0.113.10/";
	public static final String PREFIX_HTTPS = "https://203.0.113.10/";
	/**
	 * Base for servlet requests; GroupList appends paths such as /SelectCustomerListServlet, and
	 * each order's icon_path, to it.
	 */
	public static final String PREFIX_URL = PREFIX + "zennonix";
	public static final String PREFIX_URL_HTTPS = PREFIX_HTTPS + "zennonix";
	public static final String VERSION_XML_PREFIX_URL = PREFIX
			+ "zennonix/apk/zennonix.xml";
	public static final String APK_PREFIX_URL = PREFIX
			+ "zennonix/apk/zennonix.apk";
	public static final String PAYDOLLAR_PAYMENT_PREFIX_URL = PREFIX
			+ "zennonix/paydollar_payment.jsp";
	public static final String PREFIX_MEMBER_URL = PREFIX + "member.jsp";
	public static final String PRODUCT_PAYS_PAYMENT_PREFIX_URL = PREFIX
			+ "zennonix/product_paysapi_payment.jsp";
	
	public static final boolean isDebug = true;
	
	public static final String IMAGE_FORMAT0 = "png";
	public static final String IMAGE_FORMAT1 = "jpg";
	public static final int ATTACHED_IMAGE_WIDTH = 600;
	public static final int ATTACHED_IMAGE_HEIGHT = 800;

	public static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
	public static final String SENDER_ID = "YOUR_SENDER_ID";

	public static final int PAYMENT_ID_CART = 3;
	public static final int PAYMENT_ID_COIN = 1;
	public static final int PAYMENT_ID_SINGLE_PRODUCT = 2;

	/**
	 * GroupList shows not paid only for 0; 1 and 2 both display as paid.
	 */
	public static final int CUSTOMER_STATUS_NOT_PAID = 0;
	public static final int CUSTOMER_STATUS_PAID = 1;
	public static final int CUSTOMER_STATUS_CASH_PAID = 2;
	
	public static final int SERVICE_TYPE_ONE_WAY = 0;
	public static final int SERVICE_TYPE_TWO_WAY = 1;
	public static final int SERVICE_TYPE_CHARTERED = 2;
	public static final int SERVICE_TYPE_LINE = 3;
	
	/**
	 * Merchant progress codes that GroupList maps to labels; a code not matched there leaves the
	 * row's label unchanged.
	 */
	public static final int MERCHANT_STATUS_WAITING = -1;
	public static final int MERCHANT_STATUS_FIND_PASSENGER = 10;
	public static final int MERCHANT_STATUS_DRIVING = 20;
	public static final int MERCHANT_STATUS_FINISH = 30;
	public static final int MERCHANT_STATUS_DRIVER_CANCEL = 90;
	public static final int MERCHANT_STATUS_PASSENGER_CANCEL = 91;
	
	/**
	 * Both accept codes get the same label in GroupList; driver accept is 0, distinct from waiting
	 * at -1.
	 */
	public static final int MERCHANT_STATUS_PASSENGER_ORDER_ACCEPT = 1;
	public static final int MERCHANT_STATUS_DRIVER_ORDER_ACCEPT = 0;
}
