package com.dormeto.androidjj;

import android.content.SharedPreferences;

public class AppConfig {
	public static SharedPreferences prefs;
	public static SharedPreferences jPushfs;
	public static int pageSize;
	public static String datestring = "";
	public static String PIC;
	public static String apiVersion;
	public static int screenWidth;
	public static int screenHeight;
	public static String latitude;
	public static String longitude;

	/** With the system property app.server set, keeps path and query of url and takes scheme, host and port from it. */
	public static String route(String url) {
		String server = System.getProperty("app.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(server));
	}
}
