package de.brisavia.csvtogdx;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers for the CSV to GDX converters.
 */
public class DateUtils {

	/**
	 * The current date and time in the SimpleDateFormat pattern given, e.g. "yyyy.MM.dd".
	 */
	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
