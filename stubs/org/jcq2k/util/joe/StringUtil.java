package org.jcq2k.util.joe;

/**
 * Stand-in for the ICQ library's (jcq2k) string helper: control characters are shown as \\uXXXX.
 */
public class StringUtil {

	public static String toPrintableString(String s) {
		if (s == null)
			return "null";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < ' ' || c == 127)
				sb.append("\\u" + Integer.toHexString(c + 0x10000).substring(1));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
