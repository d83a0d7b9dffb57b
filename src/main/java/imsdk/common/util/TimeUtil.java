/*
 * Formats a message's server time, given in seconds, as local date-and-minute text for the chat
 * rows.
 */
package imsdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {
	/**
	 * A message time, in seconds, as local "yyyy-MM-dd HH:mm".
	 */
	public static String formatMsgTime(long seconds) {
		// Date takes milliseconds, hence the factor: 60 s becomes 60000 ms.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
	}
}
