/*
 * Both directions share one offset function. wgs84togcj02 works out latitude and longitude shifts
 * from the point's distance to longitude 105, latitude 35, scales them into degrees with
 * latitude-dependent terms built from A and EE, and adds them. gcj02towgs84 subtracts the shift
 * found at the given point; this estimate stays close because the shift changes slowly.
 */
package common;

/**
 * Between WGS-84 (GPS) and GCJ-02 (the offset datum of maps in China); both return {lng, lat}.
 */
public class CoordinateTransformUtil {

	static final double A = 6378245.0;
	static final double EE = 0.00669342162296594323;

	public static double[] wgs84togcj02(double lng, double lat) {
		double dlat = transformLat(lng - 105.0, lat - 35.0);
		double dlng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dlat = (dlat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dlng = (dlng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[]{lng + dlng, lat + dlat};
	}

	public static double[] gcj02towgs84(double lng, double lat) {
		double[] gcj = wgs84togcj02(lng, lat);
		// For an input g with forward result f, the answer is 2g - f, which is g minus the shift
		// at g.
		return new double[]{lng * 2 - gcj[0], lat * 2 - gcj[1]};
	}

	static double transformLat(double x, double y) {
		// Math.abs keeps the square root defined for points west of 105 degrees.
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
