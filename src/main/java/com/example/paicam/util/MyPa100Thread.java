/*
 * A background thread that GETs a fixed endpoint and, if the reply is not empty, posts its data
 * string; any exception is reported.
 */
package com.example.paicam.util;

class MyPa100Thread extends Thread {
	String data;

	public MyPa100Thread(String data) {
		super();
		this.data = data;
	}

	@Override
	public void run() {
		try {
			String rs = MyUtils
					.HttpGetPa100("http://api.telemetry.example/ping/log/pai-android-app");
			if (!rs.isEmpty()) {
				MyUtils.HttpPostString2Pa100(data);
			}
		} catch (Exception e) {
			MyUtils.PostExceptionToCloud(e);
		}
	}
}
