package com.quariren.lib;

public class Constant {
	/**
	 * The same log tag as the app's own Constant, so the lib's lines read with the app's.
	 */
	public static final String TAG = "SmartPortal";
}
