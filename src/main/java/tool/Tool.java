package tool;

/**
 * Byte helpers for the agent and proxy protocols. Every multi-byte field is little-endian: the
 * least significant byte comes first.
 */
public class Tool {

	public static int getInt(byte[] b, int off, int len) {
		return (int) getLong(b, off, len);
	}

	public static long getLong(byte[] b, int off, int len) {
		long rc = 0;
		for (int i = len - 1; i >= 0; i--) {
			rc = (rc << 8) | (b[off + i] & 0xffL);
		}
		return rc;
	}

	public static byte[] getByte(byte[] b, int off, int len) {
		byte[] rc = new byte[len];
		System.arraycopy(b, off, rc, 0, len);
		return rc;
	}

	public static void setValue(byte[] b, long value, int off, int len) {
		for (int i = 0; i < len; i++) {
			b[off + i] = (byte) (value & 0xff);
			value >>= 8;
		}
	}

	public static void setValue(byte[] b, byte[] value, int off, int len) {
		System.arraycopy(value, 0, b, off, len);
	}

	/** Four bytes from off as dotted text "a.b.c.d". */
	public static String getIPString(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." +
			(b[off + 3] & 0xff);
	}

	/** Dotted text "a.b.c.d" as four bytes. */
	public static byte[] getIpByte(String ip) {
		byte[] rc = new byte[4];
		String[] parts = ip.trim().split("\\.");
		for (int i = 0; i < 4 && i < parts.length; i++) {
			rc[i] = (byte) Integer.parseInt(parts[i].trim());
		}
		return rc;
	}

	public static void printHexBytes(byte[] b, String title) {
		StringBuffer sb = new StringBuffer(title);
		for (int i = 0; i < b.length; i++) {
			if (i % 16 == 0) {
				sb.append("\n");
			}
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1)).append(' ');
		}
		System.out.println(sb);
	}
}
