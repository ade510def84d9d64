package com.app.slh.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * Convert seconds to string with minutes and seconds
	 * 
	 * @param seconds
	 * @return string with format mm:ss
	 */
	public static String convertTimeToString(long seconds) {
		final long min = seconds / 60;
		final long sec = seconds % 60;
		return String.format("%02d:%02d", min, sec);
	}

	// Converts Date to JSon format.
	public static String getJSonDateTime(Date date) {

	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");		    
	    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	    return dateFormat.format(date) + "T" + timeFormat.format(date);
	}}
