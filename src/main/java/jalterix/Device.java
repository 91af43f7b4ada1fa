package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.PAGE00;
import jalterix.data.PAGE18;
import jalterix.data.PAGE21;
import jalterix.data.PAGE31;
import jalterix.data.PAGE41;
import jalterix.data.PAGE51;
import jalterix.data.PAGE52;
import jalterix.data.PAGE61;
import jalterix.data.PAGE62;
import jalterix.event.Event;
import jalterix.message.CreateGeneralTargetCmd;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observer;

import tool.Tool;

/**
 * One RAID controller behind its agent. Every controller request is a pass-through command (IPB)
 * sent through Agent.ndPassThrough, laid out little-endian as:
 * <pre>
 *  0-1  0x0100, an EI command (a general target command of CreateGeneralTargetCmd has 0 here)
 *  2-3  opcode: reads 0x01 page, 0x31 disk, 0x32 disk reserve-space value list, 0x36 logical
 *       volume, 0x51 channel, 0x54 host WWNs, 0x61 logical drive; settings 0x02 page, 0x33/0x34
 *       disk, 0x52 channel, 0x63/0x64/0x66 logical drive, 0x42 system service (Agent.needLock)
 *  4-7  the object: page: port at 4-5, page at 6, subpage at 7; channel: its logical number
 *       (host WWNs: 1 at 6 for the primary controller's IDs); disk: channel at 4, SCSI ID at 5,
 *       LUN at 6; logical drive or volume: its ID; system service: the function; a read of
 *       0xffffffff reads every object of its kind
 *  8-9  length of the data, which starts at 12
 * </pre>
 * A setting's data is a list of field blocks as SetPageData writes them: the field's set index
 * (the "* n" of its def file), mask, length (4 bytes each), then the value: 4 bytes, or length
 * bytes when longer than 4. A field becomes (old &amp; ~mask) | (value &amp; mask); a longer value
 * is copied into the field, whose rest is cleared. A system service's data is its parameters, 4
 * bytes each, then its bytes.
 * <p>
 * The reply is CreateGeneralTargetCmd.RSPHEAD (8) bytes, then the data: 0-1 the EI status, 0 when
 * good and otherwise the controller's error code (thrown as EIException), 2-3 the record count,
 * 4-7 the data length. A read's records follow one another.
 */
public class Device {
	static final int PAGE_GET = 0x01, PAGE_SET = 0x02, DISK_GET = 0x31, DISK_VALUES_GET = 0x32,
		DISK_OP = 0x33, DISK_PAL = 0x34, LV_GET = 0x36, SYSTEM = 0x42, CHL_GET = 0x51,
		CHL_EDIT = 0x52, HOST_WWN_GET = 0x54, LD_GET = 0x61, LD_EDIT = 0x63, LD_ADD = 0x64,
		LD_REDEFINE = 0x66;
	static final int CFG_DOWNLOAD_INIT = 1, CFG_DOWNLOAD = 2, CFG_UPLOAD_INIT = 3, CFG_UPLOAD = 4,
		FW_FIRST = 5, FW_NEXT = 6, MUTE_BEEPER = 7, RESET_SHUTDOWN = 8, SAVE_RESTORE_CFG = 9;
	static final long ALL = 0xffffffffL;
	/** The most data one reply carries, in a frame of at most 4096 bytes. */
	static final int MAXDATA = 4096 - 44 - CreateGeneralTargetCmd.RSPHEAD;
	/** Page and subpage of each page data index, DataManager.PAGE00 (1) to PAGE62 (9). */
	static final int[][] PAGES = {{0, 0}, {1, 8}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {5, 2}, {6, 1},
		{6, 2}};

	public int uid;
	public int deviceID;
	public byte path;
	public byte type;
	public DataManager dataManager = new DataManager();
	/** The window owning this device's dialogs; null when there is none. */
	public Window creater;
	Agent agent;

	/** Connects to the agent and logs in. */
	public Device(String ip, int port, int uid, int deviceID, byte clientType, boolean ssl)
		throws IOException, AgentException {
		this.uid = uid;
		this.deviceID = deviceID;
		agent = new Agent(ip, port, clientType, ssl, this);
		try {
			agent.login();
		} catch (AgentException ae) {
			agent.close();
			throw ae;
		}
	}

	/** A device the agent lists (Agent.getAllComm), not connected on its own. */
	public Device(int uid, int deviceID, Agent agent) {
		this.uid = uid;
		this.deviceID = deviceID;
		this.agent = agent;
	}

	public void addEvtListener(Observer o) {
		agent.addEvtListener(o);
	}

	/** ldId -1 frees the disk, 0 makes it a global spare, another ID a spare of that drive. */
	public void addSpareDisk(int ldId, Disk disk) throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, disk.getSetIndex("DriveStatus"), 0xff, ldId == -1 ? 0x00 : ldId == 0 ? 0x09 :
			0x03);
		field(bo, disk.getSetIndex("LogicalDriveID"), ALL, ldId > 0 ? ldId : 0);
		send(DISK_PAL, diskObject(disk), bo.toByteArray(), 0);
	}

	public void close() {
		agent.close();
	}

	public Agent getAgent() {
		return agent;
	}

	/** The events from the earliest one to the last one before Agent.curEvtIndex. */
	public ArrayList getAllEvents() throws AgentException {
		ArrayList rc = new ArrayList();
		long index = agent.earliestEvtIndex;
		while (index < agent.curEvtIndex) {
			int n = rc.size();
			// 20 records of 152 bytes keep the reply within one read.
			long start = agent.getEvent(index, (int) Math.min(20, agent.curEvtIndex - index),
					rc, deviceID);
			if (rc.size() == n) {
				break;
			}
			index = start + rc.size() - n;
		}
		return rc;
	}

	/** The event at index, or null when the controller no longer holds it. */
	public Event getAnEvent(long index) throws AgentException {
		ArrayList l = new ArrayList();
		long start = agent.getEvent(index, 1, l, deviceID);
		return (l.size() == 0 || start != index) ? null : (Event) l.get(0);
	}

	/**
	 * The channel from dataManager (read with the other objects when not there yet); a nonzero
	 * refresh reads it again first. Null when it cannot be read.
	 */
	public Channel getChannelObject(int logicalChannel, int refresh) {
		try {
			if (dataManager.getEIObjects(DataManager.CHANNELS) == null) {
				initControllerObjectsData();
			}
			ArrayList l = dataManager.getEIObjects(DataManager.CHANNELS);
			for (int i = 0; i < l.size(); i++) {
				Channel c = (Channel) l.get(i);
				if (c.getLogicalChannelNumber() == logicalChannel) {
					if (refresh != 0) {
						c.refreshData();
					}
					return c;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getControllerName() {
		PAGE18 p = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
		return p == null ? null : p.getControllerName();
	}

	/** The disk's reserve-space value list (16 bytes, the default size index at 15). */
	public byte[] getDiskReserveSpaceValueList(int channel, int id, int lun)
		throws AgentException, EIException {
		return data(send(DISK_VALUES_GET, diskObject(channel, id, lun), null, MAXDATA));
	}

	/**
	 * One row per host ID of the channel (primary 1: the primary controller's IDs, 0: the
	 * secondary's): the ID, the WWNN and the WWPN in hex. Null when there is none.
	 */
	public String[][] getHostIdentifier(int logicalChannel, int primary)
		throws AgentException, EIException {
		byte[] rep = send(HOST_WWN_GET, logicalChannel | (primary & 0xff) << 16, null, MAXDATA);
		int n = Tool.getInt(rep, 2, 2);
		if (n == 0) {
			return null;
		}
		String[][] rc = new String[n][3];
		// Each row: the ID (4 bytes), the WWNN (8) and the WWPN (8).
		for (int i = 0, p = CreateGeneralTargetCmd.RSPHEAD; i < n; i++, p += 20) {
			rc[i][0] = Integer.toString(Tool.getInt(rep, p, 4));
			rc[i][1] = hex(Tool.getLong(rep, p + 4, 8));
			rc[i][2] = hex(Tool.getLong(rep, p + 12, 8));
		}
		return rc;
	}

	public String getModelName() {
		PAGE18 p = (PAGE18) dataManager.getEIObject(DataManager.PAGE18);
		return p == null ? null : p.getModelName();
	}

	public PAGE00 getPage00() throws AgentException, EIException {
		return (PAGE00) getPage(DataManager.PAGE00);
	}

	public PAGE18 getPage18() throws AgentException, EIException {
		return (PAGE18) getPage(DataManager.PAGE18);
	}

	public PAGE21 getPage21() throws AgentException, EIException {
		return (PAGE21) getPage(DataManager.PAGE21);
	}

	public PAGE31 getPage31() throws AgentException, EIException {
		return (PAGE31) getPage(DataManager.PAGE31);
	}

	public PAGE41 getPage41() throws AgentException, EIException {
		return (PAGE41) getPage(DataManager.PAGE41);
	}

	public PAGE51 getPage51() throws AgentException, EIException {
		return (PAGE51) getPage(DataManager.PAGE51);
	}

	public PAGE52 getPage52() throws AgentException, EIException {
		return (PAGE52) getPage(DataManager.PAGE52);
	}

	public PAGE61 getPage61() throws AgentException, EIException {
		return (PAGE61) getPage(DataManager.PAGE61);
	}

	public PAGE62 getPage62() throws AgentException, EIException {
		return (PAGE62) getPage(DataManager.PAGE62);
	}

	/** Reads each {page, subpage, most bytes} into dataManager. */
	public void initControllerPagesData(byte[][] pages) throws AgentException, EIException {
		for (int i = 0; i < pages.length; i++) {
			byte[] src = data(send(PAGE_GET, pages[i][0] << 16 | pages[i][1] << 24, null,
					pages[i][2] & 0xff));
			for (int j = 0; j < PAGES.length; j++) {
				if (PAGES[j][0] == pages[i][0] && PAGES[j][1] == pages[i][1]) {
					dataManager.addData(j + 1, newPage(j + 1, src));
				}
			}
		}
	}

	/** Reads the channels, disks, logical drives and logical volumes into dataManager. */
	public void initControllerObjectsData() throws AgentException, EIException {
		int[][] kinds = {{CHL_GET, DataManager.CHANNELS}, {DISK_GET, DataManager.DISKS},
			{LD_GET, DataManager.LOGICAL_DRIVES}, {LV_GET, DataManager.LOGICAL_VOLUMES}};
		for (int k = 0; k < kinds.length; k++) {
			byte[] rep = send(kinds[k][0], ALL, null, MAXDATA);
			int n = Tool.getInt(rep, 2, 2);
			int len = n == 0 ? 0 : Tool.getInt(rep, 4, 4) / n;
			ArrayList l = new ArrayList();
			for (int i = 0; i < n; i++) {
				byte[] src = Tool.getByte(rep, CreateGeneralTargetCmd.RSPHEAD + i * len, len);
				if (k == 0) {
					l.add(new Channel(src, this));
				} else if (k == 1) {
					l.add(new Disk(src, this));
				} else if (k == 2) {
					l.add(new LogicalDrive(src, this));
				} else {
					l.add(new LogicalVolume(src, this));
				}
			}
			dataManager.addData(kinds[k][1], l);
		}
	}

	/** Sends a keep-alive; throws AgentException when the connection is down. */
	public boolean isAlive() throws AgentException {
		agent.alive();
		return true;
	}

	/** dataBlock's first length bytes go to offset in the configuration data. */
	public void miscDownloadCfgDataRecord(byte[] dataBlock, int offset, int length)
		throws AgentException, EIException {
		send(SYSTEM, CFG_DOWNLOAD, params(Tool.getByte(dataBlock, 0, length), offset, length), 0);
	}

	public void miscDownloadFirmwareFirstRecord(int brLen, int fwLen, int biosLen)
		throws AgentException, EIException {
		send(SYSTEM, FW_FIRST, params(null, brLen, fwLen, biosLen), 0);
	}

	public void miscDownloadFirmwareSubsequentRecord(byte[] data, int dlOffset, int length)
		throws AgentException, EIException {
		send(SYSTEM, FW_NEXT, params(Tool.getByte(data, 0, length), dlOffset, length), 0);
	}

	public byte[] miscGetUploadCfgDataRecord(int maxRecordLength, int offset)
		throws AgentException, EIException {
		return data(send(SYSTEM, CFG_UPLOAD, params(null, maxRecordLength, offset),
				maxRecordLength));
	}

	public void miscInitDownloadCfgData(int length) throws AgentException, EIException {
		send(SYSTEM, CFG_DOWNLOAD_INIT, params(null, length), 0);
	}

	/** Returns the length of the configuration data to upload. */
	public int miscInitUploadCfgData() throws AgentException, EIException {
		return Tool.getInt(data(send(SYSTEM, CFG_UPLOAD_INIT, null, 4)), 0, 4);
	}

	public void miscMuteBeeper() throws AgentException, EIException {
		send(SYSTEM, MUTE_BEEPER, null, 0);
	}

	/** operation 0 resets, 1 shuts down, 2 engages the controller. */
	public void miscResetShutdownController(int operation) throws AgentException, EIException {
		send(SYSTEM, RESET_SHUTDOWN, params(null, operation), 0);
	}

	/**
	 * operation 0 saves the configuration data to the disks, 1 restores it from them; returns
	 * its length and CRC32.
	 */
	public int[] miscSaveRestoreCfgData(int operation) throws AgentException, EIException {
		byte[] d = data(send(SYSTEM, SAVE_RESTORE_CFG, params(null, operation), 8));
		int[] rc = new int[d.length / 4];
		for (int i = 0; i < rc.length; i++) {
			rc[i] = Tool.getInt(d, i * 4, 4);
		}
		return rc;
	}

	/** Reads the object again into its source and returns it. */
	public EIObject refreshEIObjectData(EIObject o) throws AgentException, EIException {
		byte[] rep;
		switch (o.dataIndex) {
		case EIObject.CHANNEL:
			rep = send(CHL_GET, o.getIntValue("LogicalChannelNumber"), null, MAXDATA);
			break;
		case EIObject.DISK:
			rep = send(DISK_GET, diskObject(o.getIntValue("LogicalChannelNumber"),
					o.getIntValue("SCSIID"), o.getIntValue("SCSILUN")), null, MAXDATA);
			break;
		case EIObject.LOGICAL_DRIVE:
			rep = send(LD_GET, o.getLongValue("LogicalDriveID"), null, MAXDATA);
			break;
		case EIObject.LOGICAL_VOLUME:
			rep = send(LV_GET, o.getLongValue("LogicalVolumeID"), null, MAXDATA);
			break;
		default:
			rep = send(PAGE_GET, PAGES[o.dataIndex - 1][0] << 16 | PAGES[o.dataIndex - 1][1] << 24,
					null, MAXDATA);
		}
		o.source = data(rep);
		return o;
	}

	public void register() throws AgentException {
		agent.register(deviceID);
	}

	public void setChannelParameter(Channel c, int index, int mask, int value)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, index, mask & 0xffffffffL, value);
		send(CHL_EDIT, c.getLogicalChannelNumber(), bo.toByteArray(), 0);
	}

	/** Bits 0-15 of the ID bitmap hold the primary controller's IDs, 16-31 the secondary's. */
	public void setChannelScsiIds(Channel c, int[] pid, int[] sid)
		throws AgentException, EIException {
		int base = (c.getChannelType() & 0x3f) == Channel.FIBER ? c.getFiberHostIDBase() : 0;
		long map = 0;
		for (int i = 0; i < pid.length; i++) {
			map |= 1L << (pid[i] - base);
		}
		for (int i = 0; i < sid.length; i++) {
			map |= 1L << (sid[i] - base + 16);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, c.getSetIndex("ChannelSCSIIDBitmap"), ALL, map);
		send(CHL_EDIT, c.getLogicalChannelNumber(), bo.toByteArray(), 0);
	}

	/** The target disk starts copying the first disk, which it is to replace. */
	public void setDiskCopyAndReplace(int channel, int id, int lun, int tChannel, int tId,
		int tLun) throws AgentException, EIException {
		Disk def = new Disk(null, this);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, def.getSetIndex("DriveStatus"), 0xff, 0x13);
		field(bo, def.getSetIndex("LogicalDriveChannelnumberofdrivebeingcloned"), 0xff, channel);
		field(bo, def.getSetIndex("SCSIIDofdrivebeingcloned"), 0xff, id);
		field(bo, def.getSetIndex("SCSILUNofdrivebeingcloned"), 0xff, lun);
		send(DISK_OP, diskObject(tChannel, tId, tLun), bo.toByteArray(), 0);
	}

	/** The target disk stops copying and is a new drive again. */
	public void setDiskCopyAndReplaceAbort(int channel, int id, int lun, int tChannel, int tId,
		int tLun) throws AgentException, EIException {
		Disk def = new Disk(null, this);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, def.getSetIndex("DriveStatus"), 0xff, 0x00);
		send(DISK_OP, diskObject(tChannel, tId, tLun), bo.toByteArray(), 0);
	}

	public void setDiskMediaScan(Disk disk, int mode, int scanRate)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, disk.getSetIndex("DriveState"), Disk.STATE_MEDIA_SCANING,
			Disk.STATE_MEDIA_SCANING);
		field(bo, disk.getSetIndex("MediaScanMode"), 0xff, mode);
		field(bo, disk.getSetIndex("MediaScanPriority"), 0xff, scanRate);
		send(DISK_OP, diskObject(disk), bo.toByteArray(), 0);
	}

	public void setDiskMediaScanAbort(Disk disk) throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, disk.getSetIndex("DriveState"), Disk.STATE_MEDIA_SCANING, 0);
		send(DISK_OP, diskObject(disk), bo.toByteArray(), 0);
	}

	/** value is the reserve-space size index; 0xff removes the reserved space. */
	public void setDiskReserveSpace(int channel, int id, int lun, int value)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, new Disk(null, this).getSetIndex("DriveReservedSpaceSize"), ALL,
			value == 0xff ? 0 : value);
		send(DISK_PAL, diskObject(channel, id, lun), bo.toByteArray(), 0);
	}

	/** The disks join the drive, which starts adding them. */
	public void setLogicalDriveAddDisks(LogicalDrive ld, ArrayList disks)
		throws AgentException, EIException {
		for (int i = 0; i < disks.size(); i++) {
			Disk d = (Disk) disks.get(i);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			field(bo, d.getSetIndex("LogicalDriveID"), ALL, ld.getLogicalDriveID());
			field(bo, d.getSetIndex("DriveStatus"), 0xff, 0x06);
			send(DISK_OP, diskObject(d), bo.toByteArray(), 0);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveState"), LogicalDrive.IN_ADDING,
			LogicalDrive.IN_ADDING);
		send(LD_ADD, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	public void setLogicalDriveAssignController(LogicalDrive ld, int assign)
		throws AgentException, EIException {
		setLogicalDriveModes(ld, 0x80, assign << 7);
	}

	/** The drive starts growing by expandSize MB. */
	public void setLogicalDriveExpand(LogicalDrive ld, long expandSize, boolean online)
		throws AgentException, EIException {
		byte[] toBe = new byte[8];
		Tool.setValue(toBe, (ld.getLogicalDriveSize() + expandSize) << 20 >>
			ld.getIntValue("StripeBlockSizeIndex"), 0, 8);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveState"), LogicalDrive.IN_EXPANDING,
			LogicalDrive.IN_EXPANDING);
		field(bo, ld.getSetIndex("ExpansionMode"), 0xff, online ? 1 : 0);
		field(bo, ld.getSetIndex("Size-to-beofLogicalDrive"), toBe);
		send(LD_REDEFINE, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	public void setLogicalDriveExpandAbort(LogicalDrive ld) throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveState"), LogicalDrive.IN_EXPANDING, 0);
		field(bo, ld.getSetIndex("Size-to-beofLogicalDrive"),
			ld.getByteValue("CurrentUsableLogicalDriveSize"));
		send(LD_REDEFINE, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	public void setLogicalDriveName(LogicalDrive ld, String name)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveNameCurrentLength"), 0xff, name.length());
		field(bo, ld.getSetIndex("LogicalDriveName"), name.getBytes());
		send(LD_EDIT, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	/** State bit 0x08: parity regeneration in progress, with flag as its options. */
	public void setLogicalDriveRegenerateParity(LogicalDrive ld, int flag)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveState"), 0x08, 0x08);
		field(bo, ld.getSetIndex("ParityRegenerationFlags"), 0xff, flag);
		send(LD_EDIT, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	public void setLogicalDriveRegenerateParityAbort(LogicalDrive ld)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveState"), 0x08, 0);
		send(LD_EDIT, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}

	public void setLogicalDriveWritePolicy(LogicalDrive ld, int writePolicy)
		throws AgentException, EIException {
		setLogicalDriveModes(ld, 0x60, writePolicy << 5);
	}

	/** partData holds each partition's size in MB (Numbers), at most 8. */
	public void setPartition(int ldId, ArrayList partData) throws AgentException, EIException {
		LogicalDrive def = new LogicalDrive(null, this);
		byte[] table = new byte[partData.size() * 4];
		for (int i = 0; i < partData.size(); i++) {
			Tool.setValue(table, ((Number) partData.get(i)).longValue(), i * 4, 4);
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, def.getSetIndex("PartitionCount"), 0xff, partData.size());
		field(bo, def.getSetIndex("PartitionSizeTable"), table);
		send(LD_REDEFINE, ldId, bo.toByteArray(), 0);
	}

	public void setRs232Baudrate(int portIndex, int baudrateIndex)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, new PAGE21().getSetIndex("CurrentBaudrateIndex"), 0xff, baudrateIndex);
		send(PAGE_SET, portIndex & 0xffff | 2 << 16 | 1 << 24, bo.toByteArray(), 0);
	}

	/** Status bit 0x80: the drive is shut down. */
	public void shutdownLogicalDrive(int ldId) throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, new LogicalDrive(null, this).getSetIndex("LogicalDriveStatus"), 0x80, 0x80);
		send(LD_EDIT, ldId, bo.toByteArray(), 0);
	}

	/** The reply's data, after its head. */
	private static byte[] data(byte[] rep) {
		return Tool.getByte(rep, CreateGeneralTargetCmd.RSPHEAD, rep.length -
			CreateGeneralTargetCmd.RSPHEAD);
	}

	private static long diskObject(Disk d) {
		return diskObject(d.getLogicalChannelNumber(), d.getScsiID(), d.getScsiLun());
	}

	private static long diskObject(int channel, int id, int lun) {
		return (channel & 0xff) | (id & 0xff) << 8 | (lun & 0xff) << 16;
	}

	/** A field block with a 4-byte value. */
	private static void field(ByteArrayOutputStream bo, int index, long mask, long value) {
		byte[] b = new byte[16];
		Tool.setValue(b, index, 0, 4);
		Tool.setValue(b, mask, 4, 4);
		Tool.setValue(b, 4, 8, 4);
		Tool.setValue(b, value, 12, 4);
		bo.write(b, 0, b.length);
	}

	/** A field block with the value's bytes, padded to at least 4. */
	private static void field(ByteArrayOutputStream bo, int index, byte[] value) {
		byte[] b = new byte[12 + Math.max(4, value.length)];
		Tool.setValue(b, index, 0, 4);
		Tool.setValue(b, ALL, 4, 4);
		Tool.setValue(b, value.length, 8, 4);
		Tool.setValue(b, value, 12, value.length);
		bo.write(b, 0, b.length);
	}

	private EIObject getPage(int index) throws AgentException, EIException {
		if (dataManager.getEIObject(index) == null) {
			initControllerPagesData(new byte[][] {{(byte) PAGES[index - 1][0],
				(byte) PAGES[index - 1][1], (byte) 0xff}});
		}
		return dataManager.getEIObject(index);
	}

	private static String hex(long v) {
		String s = "000000000000000" + Long.toHexString(v).toUpperCase();
		return s.substring(s.length() - 16);
	}

	private EIObject newPage(int index, byte[] src) {
		switch (index) {
		case 1:
			return new PAGE00(src, this);
		case 2:
			return new PAGE18(src, this);
		case 3:
			return new PAGE21(src, this);
		case 4:
			return new PAGE31(src, this);
		case 5:
			return new PAGE41(src, this);
		case 6:
			return new PAGE51(src, this);
		case 7:
			return new PAGE52(src, this);
		case 8:
			return new PAGE61(src, this);
		default:
			return new PAGE62(src, this);
		}
	}

	/** A system service's parameters, 4 bytes each, then tail. */
	private static byte[] params(byte[] tail, int... v) {
		int t = tail == null ? 0 : tail.length;
		byte[] rc = new byte[v.length * 4 + t];
		for (int i = 0; i < v.length; i++) {
			Tool.setValue(rc, v[i], i * 4, 4);
		}
		if (t > 0) {
			Tool.setValue(rc, tail, v.length * 4, t);
		}
		return rc;
	}

	/**
	 * The one way to the controller: builds the command, passes it through the agent (which locks
	 * the controller for a setting) and returns the reply, head and data, once its EI status is
	 * good. maxData is the most data the reply may carry.
	 */
	private byte[] send(int op, long object, byte[] data, int maxData)
		throws AgentException, EIException {
		int len = data == null ? 0 : data.length;
		byte[] ipb = new byte[12 + len];
		ipb[1] = 0x01;
		Tool.setValue(ipb, op, 2, 2);
		Tool.setValue(ipb, object, 4, 4);
		Tool.setValue(ipb, len, 8, 2);
		if (len > 0) {
			Tool.setValue(ipb, data, 12, len);
		}
		byte[] out = new byte[CreateGeneralTargetCmd.RSPHEAD + maxData];
		agent.ndPassThrough(ipb, out, deviceID);
		int status = Tool.getInt(out, 0, 2);
		if (status != 0) {
			throw new EIException(status);
		}
		return Tool.getByte(out, 0, CreateGeneralTargetCmd.RSPHEAD + Tool.getInt(out, 4, 4));
	}

	private void setLogicalDriveModes(LogicalDrive ld, int mask, int value)
		throws AgentException, EIException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		field(bo, ld.getSetIndex("LogicalDriveOperatingModes"), mask, value);
		send(LD_EDIT, ld.getLogicalDriveID(), bo.toByteArray(), 0);
	}
}
