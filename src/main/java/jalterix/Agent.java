/*
 * Client for one agent connection. Each request method builds a packet with CreateAgentCmd, sends
 * it through IOService and waits for the reply. It then calls chkStatus, so a failure status
 * surfaces as AgentException before any reply field is read. Reply fields are then read at fixed
 * offsets from 40 onward. login settles the protocol version and the event record size that
 * getEvent relies on. register seeds the event indexes that NotifyHandleThread advances while
 * pulling. The lock flag gates pass-through commands that change controller settings.
 */
package jalterix;

import jalterix.event.Event;
import jalterix.event.EventHandler;
import jalterix.message.CreateAgentCmd;
import jalterix.message.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import javax.swing.JOptionPane;

import tool.Tool;

public class Agent {
	public String ip;
	public int port;
	IOService io;
	public boolean useSSL;

	/** current pulled event index which is already in the device's queue */
	public long curEvtIndex;

	/** the earliest event index which is in the device's queue */
	public long earliestEvtIndex;

	/**
	 * Filled with Device objects by getAllComm, which clears it first.
	 */
	public ArrayList devices = new ArrayList();
	//protocol version
	byte proMaj = 0x03, proMin = 0x04;
	//supported protocol version
	public byte supProMaj, supProMin;
	//agent version
	public byte verMajor, verMinor, verEngineer;
	public byte[] pwd;
	public String lockPWD;
	public AgentConfigInfor configInfor;
	/**
	 * Optional; NotifyHandleThread calls it on shutdown/reset and update notifications only when
	 * it is non-null.
	 */
	public NotifyHandler handler;
	// the flag of if IO is down (connection broken)
	public boolean IO_DOWN = false;
	/**
	 * Byte length of one event record in a getEvent reply. It is 152 under protocol 3.4 and drops
	 * to 60 when login falls back to 3.2.
	 */
	int EVTSIZE = 76 * 2;
	byte clientType;
	/**
	 * True after lock or forceLock succeeds. It is cleared by unLock and by the agent's unlock
	 * notification, and it is sent with every pass-through.
	 */
	boolean HASLOCK = false;
	CreateAgentCmd cmd;
	Device device;
	public EventHandler evtParsing;
	/**
	 * Shared with the notifier thread, which fills its eventBuf and notifies observers. It exists
	 * before the IOService constructor hands it to that thread because it is set by a field
	 * initializer.
	 */
	public EventObservable evtObservable = new EventObservable();

	/**
	 * The connection opens and the receiver and notifier threads start inside this constructor, so
	 * ip, port and useSSL are set first. device stays null here, but checkLockStatus and the
	 * notifier read device, so those paths need the constructor that takes one.
	 */
	public Agent(String ip, int port, byte clienttype, boolean useSSL)
		throws IOException {
		cmd = new CreateAgentCmd(useSSL);
		this.clientType = clienttype;
		this.useSSL = useSSL;
		this.ip = ip;
		this.port = port;
		io = new IOService(this, ip, port);
	}

	public Agent(String ip, int port, byte clienttype, boolean useSSL,
		Device d) throws IOException {
		cmd = new CreateAgentCmd(useSSL);
		this.ip = ip;
		this.port = port;
		this.clientType = clienttype;
		this.device = d;
		this.useSSL = useSSL;
		evtParsing = new EventHandler(d);
		// evtParsing is ready before IOService starts the receiver and notifier threads.
		evtParsing.init(null);
		io = new IOService(this, ip, port);
	}

	public void addEvtListener(Observer o) {
		evtObservable.addObserver(o);
	}

	public void addPrimaryIP(String ip, int port) throws AgentException {
		Message msg = io.sendAndReceive(cmd.addPrimary(ip, port));
		msg.chkStatus();
	}

	public void addProxyIP(String ip) throws AgentException {
		Message msg = io.sendAndReceive(cmd.addProxy(ip));
		msg.chkStatus();
	}

	public void agentAuthenticate(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.agentAuthenticate(pwd));
		msg.chkStatus();
	}

	/**
	 * Keep-alive is fire-and-forget: onlySend writes without waiting, so no status is checked.
	 */
	public void alive() throws AgentException {
		io.onlySend(cmd.alive());
	}

	public void authenticate(String pwd, int deviceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.authenticate(pwd, deviceid));
		msg.chkStatus();
	}

	/**
	 * Loops until a lock is held. When no password is cached it asks once, and it gives up with
	 * status 901 if the dialog is cancelled. On status 345 it forgets the cached password and asks
	 * again. Any other failure is rethrown with the same status and opcode. A cached lockPWD is
	 * reused without prompting.
	 */
	private void checkLockStatus(int deviceid) throws AgentException {
		while (!HASLOCK) {
			if (lockPWD == null) {
				lockPWD = JOptionPane.showInputDialog(device.creater,
						"Please Input Controller's Password:",
						"Need to Lock the Controller for Setting!",
						JOptionPane.QUESTION_MESSAGE);
			}
			if (lockPWD == null) {
				throw new AgentException(901, 0);
			}
			try {
				forceLock(lockPWD, deviceid);
			} catch (AgentException ae) {
				if (ae.status == 345) {
					lockPWD = null;
					continue;
				} else {
					throw new AgentException(ae.status, ae.opcode);
				}
			}
		}
	}

	/**
	 * Clearing from index 0 also zeroes curEvtIndex, and in every case earliestEvtIndex becomes
	 * sIndex. Returns the 4-byte value at offset 44 of the reply.
	 */
	public long clearLog(long sIndex, int deviceid) throws AgentException {
		long rc = 0;
		Message msg = io.sendAndReceive(cmd.clearLog(sIndex, deviceid));
		msg.chkStatus();
		if (sIndex == 0) {
			this.earliestEvtIndex = 0;
			this.curEvtIndex = 0;
		}
		this.earliestEvtIndex = sIndex;
		rc = Tool.getLong(msg.data, 40 + 4, 4);
		return rc;
	}

	public void close() {
		io.close();
	}

	public void forceLock(String pwd, int deviceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.forceLock(pwd, deviceid));
		msg.chkStatus();
		// Set only after chkStatus passes, so a rejected password leaves the flag false and
		// checkLockStatus retries.
		this.HASLOCK = true;
	}

	public void getAgentConfig() throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();
		// Agent config reply layout: SSL flag at 40, listen port at 42, four IP bytes at 44, auto
		// port at 48 and pull period at 50. All are copied into configInfor.
		boolean ssl = msg.data[40] == 1 ? true : false;
		int listenPort = Tool.getInt(msg.data, 40 + 2, 2);
		byte[] autoRaidIP = new byte[4];
		System.arraycopy(msg.data, 40 + 4, autoRaidIP, 0, autoRaidIP.length);
		int autoRaidPort = Tool.getInt(msg.data, 40 + 8, 2);
		int pull = Tool.getInt(msg.data, 40 + 10, 2);
		configInfor = new AgentConfigInfor(ssl, listenPort, autoRaidIP,
				autoRaidPort, pull);
	}

	public void getAllComm() throws AgentException {
		devices.clear();
		Message msg = io.sendAndReceive(cmd.getAllComm());
		msg.chkStatus();
		// 48-byte records run from offset 40 up to the 4-byte trailer: path at +0, type at +1,
		// device id at +4 and uid at +36. A 140-byte reply holds two records, at 40 and 88.
		for (int i = 40; i < msg.data.length - 4; i += 48) {
			int devid = Tool.getInt(msg.data, i + 4, 4);
			int uid = Tool.getInt(msg.data, i + 36, 4);
			Device d = new Device(uid, devid, this);
			devices.add(d);
			d.path = msg.data[i];
			d.type = msg.data[i + 1];
		}
	}

	public ArrayList getAllDevices(int pathIndicator) throws AgentException {
		ArrayList rc = new ArrayList();
		Message msg = io.sendAndReceive(cmd.getAllDevices(pathIndicator));
		msg.chkStatus();
		// 16-byte records: device id, uid, IP at +8, 2-byte port at +12 and SSL flag byte at +14.
		for (int i = 40; i < msg.data.length - 4; i += 16) {
			int deviceID = Tool.getInt(msg.data, i, 4);
			int uid = Tool.getInt(msg.data, i + 4, 4);
			String ip = Tool.getIPString(msg.data, i + 8);
			int port = Tool.getInt(msg.data, i + 12, 2);
			boolean ssl = Tool.getInt(msg.data, i + 14, 1) == 1 ? true : false;
			rc.add(new DeviceEntry(ip, port, deviceID, uid, ssl));
		}
		return rc;
	}

	/**
	* get a pull period of a device.
	*/
	public void getDevicePullPeriod(int uid, int[] pull)
		throws AgentException {
		Message msg = io.sendAndReceive(cmd.getConfigInfor());
		msg.chkStatus();
		int i;
		// Per-device entries start at 52, after the 12 agent bytes read by getAgentConfig. Each is
		// an 8-byte slot holding a 4-byte uid and then a 2-byte period, and a match goes into
		// pull[0]. Without a match, i ends at or past the trailer and status 349 is thrown.
		for (i = 52; i < msg.data.length - 4; i += 8) {
			int tmp = Tool.getInt(msg.data, i, 4);
			if (tmp == uid) {
				pull[0] = Tool.getInt(msg.data, i + 4, 2);
				break;
			}
		}
		if (i >= msg.data.length - 4) {
			throw new AgentException(349, 102);
		}
	}

	public int getDeviceUID() {
		return device.uid;
	}

	public long getEvent(long sIndex, int maxNum, List evtList, int devID)
		throws AgentException {
		Message msg = io.sendAndReceive(cmd.getEvent(sIndex, maxNum, devID));
		msg.chkStatus();
		long rc, index;
		// The reply gives the index of its first event at 44. Events follow from 48, and each gets
		// the next index in turn. array_len counts whole records in the input size less the 8-byte
		// prefix, so with EVTSIZE 152 an input of 312 yields two events. Returns that first index.
		rc = index = Tool.getLong(msg.data, 40 + 4, 4);
		int array_len = msg.getInputSize() - 8;
		array_len /= EVTSIZE;
		for (int i = 0, pos = 40 + 8; i < array_len; i++) {
			byte[] bs = Tool.getByte(msg.data, pos + i * EVTSIZE, EVTSIZE);
			evtList.add(Event.getEvent(bs, this, index++));
		}
		return rc;
	}

	public IOService getIO() {
		return io;
	}

	public boolean isSupportedConfig() {
		// Meaningful only after login, which fills verMajor.
		return verMajor >= 0x03;
	}

	public void lock(String pwd, int deivceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.lock(pwd, deivceid));
		msg.chkStatus();
		HASLOCK = true;
	}

	public void login() throws AgentException {
		System.out.println("Request login protocol version:" + proMaj + "." +
			proMin);
		Message msg = io.sendAndReceive(cmd.login(clientType, proMaj, proMin,
			new byte[4]));
		// Protocol 3.4 is requested first. On status 347 the login is repeated at 3.2 with the
		// shorter event record, and any other failure is thrown as is.
		try {
			msg.chkStatus();
		} catch (AgentException ae1) {
			if (ae1.status != 347) {
				throw ae1;
			} else {
				proMaj = 0x03;
				proMin = 0x02;
				EVTSIZE = 30 * 2;
				System.out.println("Request login protocol version:" +
					proMaj + "." + proMin);
				msg = io.sendAndReceive(cmd.login(clientType, proMaj, proMin,
					new byte[4]));
				msg.chkStatus();
			}
		}
		// The reply carries the supported protocol at 40 and 41 and the agent version at 44 to 46.
		// The engineering number prints as a letter, so 1 becomes 'A'.
		supProMaj = msg.data[40];
		supProMin = msg.data[41];
		verMajor = msg.data[40 + 4];
		verMinor = msg.data[40 + 5];
		verEngineer = msg.data[40 + 6];
		System.out.println("Agent version:" + verMajor + "." + verMinor +
			(char) (64 + verEngineer));
		System.out.println("Agent Support Protocol:" + supProMaj + "." +
			supProMin);
	}

	public void logout() throws AgentException {
		Message msg = io.sendAndReceive(cmd.logout());
		msg.chkStatus();
	}

	/**
	 * Commands that change controller settings first secure the lock, which may prompt for a
	 * password. The reply payload, getInputSize bytes from offset 40, is copied into out, whose
	 * length is also sent as the expected reply size.
	 */
	public void ndPassThrough(byte[] IPB, byte[] out, int deviceid)
		throws AgentException {
		if (needLock(IPB)) {
			checkLockStatus(deviceid);
		}
		byte[] pack = cmd.ndPassThrough(IPB, out.length, deviceid, HASLOCK);
		Message msg = io.sendAndReceive(pack);
		msg.chkStatus();
		System.arraycopy(msg.data, 40, out, 0, msg.getInputSize());
	}

	/**
	 * Reads the opcode from bytes 2 and 3 of the pass-through block. Most listed opcodes need the
	 * lock. Controller on/off needs it only when the value at offset 8 is nonzero.
	 */
	private boolean needLock(byte[] IPB) {
		boolean rc = false;
		int op = Tool.getInt(IPB, 2, 2);
		switch (op) {
		case 0x12: // session_start
			{
				rc = true;
				break;
			}
		case 0x42: // system_service
			{
				rc = true;
				break;
			}
		case 0x23: // map_add(1) or map_remove(0)
			{
				// A zero value at offset 8 breaks with no lock; any other value falls through into
				// 0x35 and needs it.
				if (op == 0x23) {
					int map_add = Tool.getInt(IPB, 8, 2);
					if (map_add == 0) {
						break;
					}
				}
			}
		case 0x35:
			{
				rc = true;
				break;
			}
		case 0x02: // controller_on/off
			{
				int on = Tool.getInt(IPB, 8, 2);
				if (on != 0) {
					rc = true;
				}
				break;
			}
		case 0x53: // channel_on(1)off(0)/write opt
		case 0x33: // disk_op
		case 0x34: // disk pal
		case 0x63: // ldev_eedit
		case 0x64: // ldev_add
		case 0x65: // ldev_rem
		case 0x66: // ldev_redefine
		case 0x37: // lv set
		case 0x52: // channel_edit
			{
				rc = true;
				break;
			}
		default:
			{
				break;
			}
		}
		return rc;
	}

	public void register(int deviceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.register(deviceid));
		msg.chkStatus();
		// Seeds both event indexes from the reply, current at 44 and earliest at 56; the notifier
		// pulls onward from curEvtIndex.
		this.curEvtIndex = Tool.getLong(msg.data, 40 + 4, 4);
		this.earliestEvtIndex = Tool.getLong(msg.data, 40 + 16, 4);
	}

	public void removeAllEvtListener() {
		evtObservable.deleteObservers();
	}

	public void removeEvtListener(Observer newObserver) {
		evtObservable.deleteObserver(newObserver);
	}

	public void reset(int option) throws AgentException {
		Message msg = io.sendAndReceive(cmd.reset(option));
		msg.chkStatus();
	}

	public void saveAgentConfig(AgentConfigInfor infor) throws AgentException {
		Message msg = io.sendAndReceive(cmd.saveConfigInfor(infor));
		msg.chkStatus();
	}

	/**
	* to reset the password for agent
	*/
	public void setAgentPassWD(String pwd) throws AgentException {
		Message msg = io.sendAndReceive(cmd.setAgentPassWD(pwd));
		msg.chkStatus();
	}

	/**
	* set a pull period for a device.
	*/
	public void setPullPeriod(int uid, int times) throws AgentException {
		Message msg = io.sendAndReceive(cmd.pullEventPeriod(uid, times));
		msg.chkStatus();
	}

	public void unLock(int deivceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.unLock(deivceid));
		msg.chkStatus();
		// Cleared only after the agent confirms, so a failed unlock keeps the flag set.
		HASLOCK = false;
	}

	public void unRegister(int deviceid) throws AgentException {
		Message msg = io.sendAndReceive(cmd.unRegister(deviceid));
		msg.chkStatus();
	}
}
