/*
 * Splits file names and paths at their last dot or platform separator.
 */
package com.belnovio.myjavalibrary;

import java.io.File;

public class MyStringUtils {
	
	public static String fileExtension(String str) {
		{
			String ext = "";
			
			// The last dot anywhere counts, so "a.tar.gz" gives "gz", and a name without a dot
			// gives "".
			int mid = str.lastIndexOf('.');
			
			if (mid >= 0) {
				ext = str.substring(mid + 1);
			}
			 
			return ext;
		}
	}

	public static String deleteFileExtension(String str) {
		{
			String result = str;
			
			int mid = str.lastIndexOf('.');
			
			if (mid >= 0) {
				result = str.substring(0, mid);
			}
			 
			return result;
		}
	}

	public static String deleteLastPathComponent(String str) {
			String delimiter = File.separator;
			try {
				// With no separator, substring(0, -1) throws, and the input is returned unchanged.
				str = str.substring(0, str.lastIndexOf(delimiter));
			} 
			catch (Exception ex) {
			}
			return str;
		}

	public static String lastPathComponent(String str) {
			String delimiter = File.separator;
			try {
				str = str.substring(str.lastIndexOf(delimiter) + 1);
			} 
			catch (Exception ex) {
			}
			return str;
		}
}
