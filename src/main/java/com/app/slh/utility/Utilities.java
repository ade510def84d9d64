/*
 * Static and instance helpers. The instance methods convert between milliseconds, a clock-style
 * string and a 0–100 progress value. The static ones check Google Play services, trim a path to
 * its parent, range-check a long-to-int cast, write a string to a UTF-8 file, and transpose a key
 * by letter name through two private lookup tables.
 */
package com.app.slh.utility;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Pattern;

public class Utilities {
	
	/** 
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds 
	 */
	public String milliSecondsToTimer(long milliseconds){
		// 3725000 ms gives 1 h, 2 min and 5 s, so the result is "1:2:05". Hours appear only when
		// nonzero, and minutes are never padded.
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){ 
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration) 
	{
		Double percentage = (double) 0;

		// Both values are cut to whole seconds first: 30500 of 120000 ms gives 30/120*100 = 25. A
		// total under one second divides by zero in double math, and intValue turns NaN into 0 and
		// Infinity into Integer.MAX_VALUE.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage =(((double)currentSeconds)/totalSeconds)*100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress -      
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// Works in whole seconds: 25 percent of 200500 ms is 200 s * 0.25 = 50 s, returned as
		// 50000 ms.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}
	
	public static boolean isGooglePlayAvailable(Context context) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return (status == ConnectionResult.SUCCESS); 
    }

	public static String parseParentDirectory(String child) {
		if (child.isEmpty()) {
			return "";
		}

		// "a/b/c.txt" gives "a/b", "/x/y" gives "/x", and a bare name gives "". Because split
		// drops trailing empty items, "a/b/" gives "a".
		String[] items = child.split("/");
		String result = "";

		for (int counter = 0; counter < (items.length - 1); counter++) {
			result += items[counter] + "/";
		}

		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	/**
     * Safely cast a long to an int
     */
    public static int safeLongToInt(long value) {
    	if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
    		throw new IllegalArgumentException
    			("" + value + " cannot be cast to int without changing its value.");
    	}
    	return (int)value;
    }
    
    public static String saveStringToFile(String filename, String extension, String outputFolder, String content) {
    	String result = "";
    	
    	File folder = new File(outputFolder);
		
		folder.mkdirs();

		filename = String.format("%s.%s", filename, extension);
		
	    File file = new File(folder, filename);
	
	    try {
	    	// An existing file only makes this return false, and the stream below then truncates
	    	// it. A folder that mkdirs could not create makes this throw, and the method returns
	    	// "".
	    	file.createNewFile();
	        FileOutputStream outputStream = new FileOutputStream(file);
	        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
	        writer.append(content);
	        writer.close();
	        outputStream.close();
	        result = file.getPath();
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    	result = "";
	    }
	    
	    return result;
    }
    
    public static String transposeKey(String key, int transpose){
    	String result;
		// null and "" come back unchanged. A key of only spaces trims to empty and makes charAt(0)
		// throw.
		if (key == null || key.isEmpty() || key.length() == 0) return key;
		String trimmedKey = key.trim();
		int numberRepKey = getNumberRepresentionOfKey(trimmedKey.charAt(0));
		numberRepKey += transpose;
		// Letters step from C=1 to B=7 with one wrap. F (4) up 2 is 6, which is A. A (6) up 3 is
		// 9, wrapped to 2, which is D. A sum outside -6..14, or an unknown first letter (-999),
		// maps to a space.
		numberRepKey = numberRepKey > 7 ? numberRepKey - 7 : numberRepKey;
		numberRepKey = numberRepKey < 1 ? numberRepKey + 7 : numberRepKey;
		result = getKeyFromNumberRepresentationOfKey(numberRepKey);
		String regEx = Pattern.quote(trimmedKey.substring(0, 1));
		// Only the first match of that letter changes, so "F#m" up 2 gives "A#m" and any leading
		// spaces remain.
		key = key.replaceFirst(regEx, result);

		return key;
    }
    
    private static String getKeyFromNumberRepresentationOfKey(int numberRepKey) {
    	String result;
    	switch (numberRepKey) {
		case 1:
			result = "C"; 
			break;
		case 2:
			result = "D"; 
			break;
		case 3:
			result = "E"; 
			break;
		case 4:
			result = "F"; 
			break;
		case 5:
			result = "G"; 
			break;
		case 6:
			result = "A"; 
			break;
		case 7:
			result = "B"; 
			break;
		default:
			result = " ";
		}
		return result;
	}

	private static int getNumberRepresentionOfKey(char key)
    {
    	int result = -999;
    	switch (key) {
		case 'A':
			result = 6; 
			break;
		case 'B':
			result = 7; 
			break;
		case 'C':
			result = 1; 
			break;
		case 'D':
			result = 2; 
			break;
		case 'E':
			result = 3; 
			break;
		case 'F':
			result = 4; 
			break;
		case 'G':
			result = 5; 
			break;
		}
		return result;
    }
}
