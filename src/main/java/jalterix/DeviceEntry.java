/*
 * Holds one device address listed by getAllDevices. Two entries are equal when IP, port and uid
 * match, ignoring device id and SSL. hashCode hashes the same three fields joined as a string.
 */
package jalterix;

public class DeviceEntry {
	public String ip;
	int uid;
	int deviceID;
	public int port;
	public boolean useSSL;

	public DeviceEntry(String ip, int port, int deviceid, int uid,
		boolean usessl) {
		this.ip = ip;
		this.port = port;
		this.deviceID = deviceid;
		this.uid = uid;
		this.useSSL = usessl;
	}

	public boolean equals(Object obj) {
		DeviceEntry de = (DeviceEntry)obj;
		return (de.ip.equals(this.ip) && de.port == this.port && de.uid ==
			this.uid);
	}

	public int hashCode() {
		return (ip + port + uid).hashCode();
	}

	public String toString() {
		return "Device IP=" + ip + ", UID=" + uid;
	}
}
