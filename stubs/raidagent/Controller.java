// Stands in for a RAID controller behind the agent (a device; it is not rebuilt here): its pages,
// channels, disks, logical drives and volume as records laid out by the def files the library
// reads (jalterix/data/def/*.def), its configuration data and firmware download, and one SAFTE
// enclosure that answers the general target commands. It speaks the pass-through command and
// reply layout written down at the top of jalterix.Device.
package raidagent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

import tool.Tool;

public class Controller {
	/** EI status codes of the reply: good, and the errors this controller reports. */
	static final int GOOD = 0, BAD_OPCODE = 1, NO_OBJECT = 2, BAD_FIELD = 3, BAD_PARAMETER = 4,
		BAD_SEQUENCE = 5, SHUT_DOWN = 6;
	static final int CHL = 0, DISK = 1, LD = 2, LV = 3;
	static final String[] KIND_DEFS = {"channel", "disk", "logicalDrive", "logicalVolume"};

	/** One def file: each key's {offset, length, set index}, and the record length. */
	static class Def {
		HashMap fields = new HashMap();
		HashMap bySet = new HashMap();
		int size;

		Def(String name) {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(Controller.class
						.getResourceAsStream("/jalterix/data/def/" + name + ".def")));
				String s;
				while ((s = in.readLine()) != null) {
					String[] t = s.trim().split("\\s+");
					if (s.startsWith("//") || t.length < 3) {
						continue;
					}
					int i = t[0].equals("*") ? 2 : 0;
					int[] f = {Integer.parseInt(t[i]), Integer.parseInt(t[i + 1]),
						i == 2 ? Integer.parseInt(t[1]) : 0};
					fields.put(t[i + 2].toLowerCase(), f);
					if (f[2] != 0) {
						bySet.put(new Integer(f[2]), f);
					}
					size = Math.max(size, f[0] + f[1]);
				}
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		int[] f(String key) {
			return (int[]) fields.get(key.toLowerCase());
		}

		long get(byte[] rec, String key) {
			return Tool.getLong(rec, f(key)[0], f(key)[1]);
		}

		void put(byte[] rec, String key, long v) {
			Tool.setValue(rec, v, f(key)[0], f(key)[1]);
		}
	}

	public int deviceID, uid;
	/** Pages by page << 8 | subpage: {def, record}. */
	HashMap pages = new HashMap();
	Def[] defs = new Def[4];
	ArrayList[] objs = {new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList()};
	/** The configuration data (NVRAM), a download in progress, an upload's copy, the disks' copy. */
	byte[] cfg, download, upload, saved;
	byte[] firmware;
	boolean shutdown, beeperMuted;
	/** The enclosure's devices: {device ID, type code, unit, level, status, reading}. */
	int[][] enclosure = {{1, 0x03, 100, 0, 0x00, 30}, {2, 0x03, 100, 0, 0x01, 0},
		{3, 0x02, 0, 0, 0x00, 0}, {4, 0x04, 100, 0, 0x00, 3000}, {5, 0x12, 1, 5, 0x00, 5000},
		{6, 0x0b, 0, 0, 0x06, 0}};
	static final int ENCLOSURE_LU = 1;

	public Controller(int deviceID, int uid) {
		this.deviceID = deviceID;
		this.uid = uid;
		for (int k = 0; k < 4; k++) {
			defs[k] = new Def(KIND_DEFS[k]);
		}
		byte[] p = page(0, 0, "page00");
		Def d = def(0, 0);
		d.put(p, "FirmwareMajorVersion", 3);
		d.put(p, "FirmwareMinorVersion", 41);
		d.put(p, "FirmwareEngineerVersion", 3);
		d.put(p, "BootRecordMajorVersion", 1);
		d.put(p, "BootRecordMinorVersion", 73);
		d.put(p, "BootRecordEngineeringVersion", 1);
		d.put(p, "ModeFlags", 0x1000);
		d.put(p, "SerialNumber", uid);
		d.put(p, "CacheSize", 512);
		d.put(p, "TotalChannelCount", 4);
		d.put(p, "HostChannelCount", 3);
		d.put(p, "DriveChannelCount", 1);
		text(p, d.f("CPUTypeString")[0], "PPC750");
		p = page(1, 8, "page18");
		text(p, def(1, 8).f("ModelName")[0], "Stand-in RAID 16-bay");
		text(p, def(1, 8).f("ControllerName")[0], "ctl-" + deviceID);
		text(p, def(1, 8).f("VendorString")[0], "stand-in");
		fill(page(2, 1, "page21"), def(2, 1), new String[] {"MaximumSupportedBaudrateIndex",
			"DefaultBaudrateIndex", "CurrentBaudrateIndex"}, new long[] {7, 4, 4});
		fill(page(3, 1, "page31"), def(3, 1), new String[] {"ModeFlags",
			"MaximumSupportedPeriodicCacheFlushTime"}, new long[] {1, 600});
		fill(page(4, 1, "page41"), def(4, 1), new String[] {"MaximumSupportedRebuildPriorityIndex",
			"DefaultRebuildPriorityIndex", "CurrentRebuildPriorityIndex"}, new long[] {3, 1, 1});
		page(5, 1, "page51");
		page(5, 2, "page52");
		fill(page(6, 1, "page61"), def(6, 1), new String[] {"MinimumLUNsperHostSCSIID",
			"MaximumLUNsperHostSCSIID", "DefaultLUNsperHostSCSIID", "CurrentLUNsperHostSCSIID",
			"MinimumSupportedMaximumHostQueuedIOCount", "MaximumSupportedMaximumHostQueuedIOCount",
			"DefaultMaximumHostQueuedIOCount", "CurrentMaximumHostQueuedIOCount"},
			new long[] {1, 6, 4, 4, 1, 1024, 32, 256});
		fill(page(6, 2, "page62"), def(6, 2), new String[] {
			"MaximumSupportedConcurrentHostLUNConnections",
			"DefaultMaximumConcurrentHostLUNConnections",
			"CurrentMaximumConcurrentHostLUNConnections",
			"CurrentTagsReservedperHostLUNConnection"}, new long[] {1024, 128, 128, 32});
		String[] ck = {"LogicalChannelNumber", "PhysicalChannelNumber", "ChannelType",
			"ChannelModeFlags", "NetChannelModeFlags", "ChannelSCSIIDBitmap", "MaxSupportedSCSIID",
			"MaxSupportedSCSILUNperID", "FibreHostChannelIDBase", "MaximumDataTransferWidthIndex",
			"CurrentDataTransferWidthIndex", "MininumSync.TransferPeriod",
			"MaximumSync.TransferOffset", "CurrentSync.TransferPeriod",
			"CurrentSync.TransferOffset", "MaximumTagCount", "DefaultTagCount",
			"CurrentNegotiatedTransferSpeed"};
		// a SATA drive channel, a fibre host channel (IDs 32, 33 primary, 34 secondary), a SCSI
		// host channel with its terminator on, and an iSCSI network host channel
		long[][] cv = {{0, 0, 4, 0, 0, 0, 15, 1, 0, 0, 0, 0, 0, 0, 0, 32, 16, 0},
			{1, 1, 2, 1, 0, 0x040003, 125, 32, 0x40, 0, 0, 0, 0, 0, 0, 256, 32, 0},
			{2, 2, 0, 3, 0, 0x01, 15, 32, 0, 1, 1, 9, 127, 9, 64, 128, 32, 0},
			{3, 3, 17, 1, 1, 0x01, 0, 32, 0, 0, 0, 0, 0, 0, 0, 64, 32, 10}};
		for (int i = 0; i < cv.length; i++) {
			byte[] c = new byte[defs[CHL].size];
			fill(c, defs[CHL], ck, cv[i]);
			objs[CHL].add(c);
		}
		byte[] net = (byte[]) objs[CHL].get(3);
		Tool.setValue(net, new byte[] {0x00, 0x50, 0x43, 0x01, 0x02, (byte) deviceID},
			defs[CHL].f("ChipMACAddress")[0], 6);
		int ip = defs[CHL].f("IPEntryArea")[0];
		fill(net, defs[CHL], new String[] {"SupportedDynamicIPAssignmentMechanisms",
			"StaticIPAddressEntryListLength", "StaticIPAddressEntryListOffset"},
			new long[] {3, 12, ip});
		Tool.setValue(net, new byte[] {10, 0, 0, 50, (byte) 255, (byte) 255, (byte) 255, 0, 10,
			0, 0, 1}, ip, 12);
		// seven 500 GB SATA disks: 0-2 in drive 0x1001, 3 in 0x1002, 4 and 5 new, 6 a global spare
		int[] status = {1, 1, 1, 1, 0, 0, 9};
		long[] ld = {0x1001, 0x1001, 0x1001, 0x1002, 0, 0, 0};
		for (int i = 0; i < 7; i++) {
			byte[] r = new byte[defs[DISK].size];
			int s = defs[DISK].f("StringArea")[0];
			String sn = "SN" + (uid * 100 + i);
			fill(r, defs[DISK], new String[] {"SCSIID", "SlotNumber", "DriveStatus",
				"BlockSizeIndex", "DriveSize", "UnformattedCapacityofDrive", "LogicalDriveID",
				"DriveReservedSpaceSize", "CurrentDriveSpeed", "DriveModelStringStartingOffset",
				"DriveModelStringLength", "SerialNumberStringStartingOffset",
				"SerialNumberStringLength", "FWRevStringStartingOffset", "FWRevStringLength"},
				new long[] {i, i + 1, status[i], 9, 512000L << 11, 512100L << 11, ld[i],
					ld[i] == 0 ? 0 : 1, 0x15, s, 11, s + 16, sn.length(), s + 40, 4});
			text(r, s, "SD-500 SATA");
			text(r, s + 16, sn);
			text(r, s + 40, "A1.3");
			objs[DISK].add(r);
		}
		String[] lk = {"LogicalDriveID", "LogicalDriveOperatingModes", "StripeBlockSizeIndex",
			"CurrentUsableLogicalDriveSize", "Size-to-beofLogicalDrive",
			"LogicalDriveNameStartingOffset", "LogicalDriveNameCurrentLength",
			"LogicalDriveNameMaximumLength", "PartitionCount"};
		int name = defs[LD].f("LogicalDriveName")[0];
		// a RAID5 drive, write-back, of 800000 MB, and a single-disk drive, write-through
		long[][] lv = {{0x1001, 0x66, 9, 800000L << 11, 800000L << 11, name, 4, 32, 1},
			{0x1002, 0x41, 9, 512000L << 11, 512000L << 11, name, 4, 32, 1}};
		for (int i = 0; i < lv.length; i++) {
			byte[] r = new byte[defs[LD].size];
			fill(r, defs[LD], lk, lv[i]);
			text(r, name, i == 0 ? "data" : "boot");
			Tool.setValue(r, lv[i][3] >> 11, defs[LD].f("PartitionSizeTable")[0], 4);
			objs[LD].add(r);
		}
		byte[] v = new byte[defs[LV].size];
		fill(v, defs[LV], new String[] {"LogicalVolumeID", "MemberLogicalDriveCount",
			"MemberLogicalDriveIDList"}, new long[] {0x2001, 1, 0x1001});
		objs[LV].add(v);
		recount();
		// the configuration data: every page, one after another
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < 0x700; i++) {
			Object[] pg = (Object[]) pages.get(new Integer(i));
			if (pg != null) {
				bo.write((byte[]) pg[1], 0, ((byte[]) pg[1]).length);
			}
		}
		cfg = bo.toByteArray();
	}

	/**
	 * Handles one pass-through controller command (the IPB bytes Device/SetPageData/SystemFunction/
	 * CreateGeneralTargetCmd build); replyLength is the header's response-type field (Agent passes
	 * out.length). Returns the reply payload: the bytes the agent puts at frame offset 40 (their
	 * count becomes the frame's input size at offset 20).
	 */
	public synchronized byte[] passThrough(byte[] command, int replyLength) {
		if (Tool.getInt(command, 0, 2) == 0) {
			return target(command, replyLength);
		}
		int op = Tool.getInt(command, 2, 2);
		long obj = Tool.getLong(command, 4, 4);
		byte[] data = Tool.getByte(command, 12, Math.min(Tool.getInt(command, 8, 2),
					command.length - 12));
		if (shutdown && !(op == 0x42 && obj == 8)) {
			return reply(SHUT_DOWN, 0, null, replyLength);
		}
		switch (op) {
		case 0x01:
		case 0x02: {
			Object[] pg = (Object[]) pages.get(new Integer((int) (obj >> 16 & 0xff) << 8 |
					(int) (obj >> 24)));
			if (pg == null) {
				return reply(NO_OBJECT, 0, null, replyLength);
			}
			if (op == 0x01) {
				return reply(GOOD, 1, (byte[]) pg[1], replyLength);
			}
			// page 2/1 holds serial port 0 only
			if ((obj & 0xffff) != 0) {
				return reply(BAD_PARAMETER, 0, null, replyLength);
			}
			return reply(set((byte[]) pg[1], (Def) pg[0], data), 0, null, replyLength);
		}
		case 0x51:
		case 0x31:
		case 0x61:
		case 0x36: {
			int k = op == 0x51 ? CHL : op == 0x31 ? DISK : op == 0x61 ? LD : LV;
			java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < objs[k].size(); i++) {
				byte[] r = (byte[]) objs[k].get(i);
				if (obj == 0xffffffffL || key(k, r) == obj) {
					bo.write(r, 0, r.length);
				}
			}
			int n = bo.size() / defs[k].size;
			return reply(n == 0 ? NO_OBJECT : GOOD, n, bo.toByteArray(), replyLength);
		}
		case 0x32: {
			byte[] r = find(DISK, obj);
			if (r == null) {
				return reply(NO_OBJECT, 0, null, replyLength);
			}
			// the reserve-space sizes: 4 of them in 256 MB steps, the disk's size in MB, and
			// the index of the default size at 15
			byte[] l = new byte[16];
			Tool.setValue(l, 4, 0, 2);
			Tool.setValue(l, 256, 2, 2);
			Tool.setValue(l, defs[DISK].get(r, "DriveSize") >> 11, 4, 4);
			return reply(GOOD, 1, l, replyLength);
		}
		case 0x54:
			return hostIds((int) obj & 0xffff, (int) (obj >> 16 & 0xff), replyLength);
		case 0x52:
		case 0x53:
		case 0x33:
		case 0x34:
		case 0x63:
		case 0x64:
		case 0x66:
		case 0x37: {
			int k = op == 0x52 || op == 0x53 ? CHL : op >= 0x63 ? LD : op == 0x37 ? LV : DISK;
			byte[] r = find(k, obj);
			int st = r == null ? NO_OBJECT : set(r, defs[k], data);
			recount();
			return reply(st, 0, null, replyLength);
		}
		case 0x42:
			return system((int) obj, data, replyLength);
		default:
			return reply(BAD_OPCODE, 0, null, replyLength);
		}
	}

	/** The rows of a channel's host IDs: ID, WWNN, WWPN (4, 8 and 8 bytes). */
	byte[] hostIds(int ch, int primary, int replyLength) {
		byte[] c = find(CHL, ch);
		if (c == null) {
			return reply(NO_OBJECT, 0, null, replyLength);
		}
		Def d = defs[CHL];
		long map = d.get(c, "ChannelSCSIIDBitmap") >> (primary == 1 ? 0 : 16) & 0xffff;
		boolean fibre = (d.get(c, "ChannelType") & 0x3f) == 2;
		int base = fibre ? (int) (d.get(c, "FibreHostChannelIDBase") >> 5) * 16 : 0;
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		int n = 0;
		// a fibre host channel's IDs have names
		for (int i = 0; i < 16 && fibre && (d.get(c, "ChannelModeFlags") & 1) == 1; i++) {
			if ((map >> i & 1) == 1) {
				byte[] row = new byte[20];
				Tool.setValue(row, i + base, 0, 4);
				Tool.setValue(row, 0x200000D023000000L + uid, 4, 8);
				Tool.setValue(row, 0x210000D023000000L + uid + (ch << 16) + (i + base << 8), 12,
					8);
				bo.write(row, 0, 20);
				n++;
			}
		}
		return reply(GOOD, n, bo.toByteArray(), replyLength);
	}

	/** Applies the field blocks to the record, or none of them when one names no field. */
	int set(byte[] rec, Def d, byte[] data) {
		for (int pass = 0; pass < 2; pass++) {
			for (int p = 0; p + 12 <= data.length; ) {
				int[] f = (int[]) d.bySet.get(new Integer(Tool.getInt(data, p, 4)));
				long mask = Tool.getLong(data, p + 4, 4);
				int len = Tool.getInt(data, p + 8, 4);
				int n = Math.min(Math.max(len, 4), data.length - p - 12);
				if (f == null) {
					return BAD_FIELD;
				}
				if (pass == 1 && len <= 4) {
					long old = Tool.getLong(rec, f[0], f[1]);
					Tool.setValue(rec, old & ~mask | Tool.getLong(data, p + 12, Math.min(n, 4)) &
						mask, f[0], f[1]);
				} else if (pass == 1) {
					java.util.Arrays.fill(rec, f[0], f[0] + f[1], (byte) 0);
					System.arraycopy(data, p + 12, rec, f[0], Math.min(Math.min(len, n), f[1]));
				}
				p += 12 + n;
			}
		}
		return GOOD;
	}

	/** A system service: its parameters are 4 bytes each, then its bytes. */
	byte[] system(int function, byte[] data, int replyLength) {
		int a = data.length >= 4 ? Tool.getInt(data, 0, 4) : 0;
		int b = data.length >= 8 ? Tool.getInt(data, 4, 4) : 0;
		switch (function) {
		case 1: // init configuration data download of a bytes
			download = new byte[a];
			return reply(GOOD, 0, null, replyLength);
		case 2: // configuration data record: b bytes to offset a
		case 6: // firmware record: b bytes to offset a
			byte[] to = function == 2 ? download : firmware;
			if (to == null) {
				return reply(BAD_SEQUENCE, 0, null, replyLength);
			}
			if (a < 0 || b > data.length - 8 || a + b > to.length) {
				return reply(BAD_PARAMETER, 0, null, replyLength);
			}
			System.arraycopy(data, 8, to, a, b);
			// the last record completes the download
			if (a + b == to.length && function == 2) {
				cfg = download;
				download = null;
			}
			return reply(GOOD, 0, null, replyLength);
		case 3: // init configuration data upload
			upload = cfg.clone();
			byte[] l = new byte[4];
			Tool.setValue(l, upload.length, 0, 4);
			return reply(GOOD, 0, l, replyLength);
		case 4: // upload record: at most a bytes from offset b
			if (upload == null) {
				return reply(BAD_SEQUENCE, 0, null, replyLength);
			}
			if (b < 0 || b > upload.length) {
				return reply(BAD_PARAMETER, 0, null, replyLength);
			}
			return reply(GOOD, 0, Tool.getByte(upload, b, Math.min(a, upload.length - b)),
				replyLength);
		case 5: // firmware download of a boot record, b firmware and c BIOS bytes
			firmware = new byte[a + b + (data.length >= 12 ? Tool.getInt(data, 8, 4) : 0)];
			return reply(GOOD, 0, null, replyLength);
		case 7:
			beeperMuted = true;
			return reply(GOOD, 0, null, replyLength);
		case 8: // 0 reset, 1 shut down, 2 engage
			if (a > 2) {
				return reply(BAD_PARAMETER, 0, null, replyLength);
			}
			shutdown = a == 1;
			return reply(GOOD, 0, null, replyLength);
		case 9: // 0 save the configuration data to the disks, 1 restore it from them
			if (a == 0) {
				saved = cfg.clone();
			} else if (a == 1 && saved != null) {
				cfg = saved.clone();
			} else {
				return reply(a == 1 ? BAD_SEQUENCE : BAD_PARAMETER, 0, null, replyLength);
			}
			CRC32 crc = new CRC32();
			crc.update(cfg);
			byte[] r = new byte[8];
			Tool.setValue(r, cfg.length, 0, 4);
			Tool.setValue(r, crc.getValue(), 4, 4);
			return reply(GOOD, 0, r, replyLength);
		default:
			return reply(BAD_PARAMETER, 0, null, replyLength);
		}
	}

	/**
	 * A general target command (CreateGeneralTargetCmd): class of service 0, descriptor at 2,
	 * qualifier at 3, parameters from 4. The enclosure is logical unit 1; its devices are in
	 * enclosure.
	 */
	byte[] target(byte[] c, int replyLength) {
		int q = c[3] & 0xff;
		int id = c[6] & 0xff;
		java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
		switch (q) {
		case 18: // target configuration: the logical units
			bo.write(new byte[] {1, 0, ENCLOSURE_LU, 0}, 0, 4);
			return reply(GOOD, 1, bo.toByteArray(), replyLength);
		case 33: // logical unit descriptor, as SAFTEUnit reads it
			if (id != ENCLOSURE_LU) {
				return reply(NO_OBJECT, 0, null, replyLength);
			}
			return reply(GOOD, 1, unitDescriptor(), replyLength);
		case 34: // logical unit configuration: its devices' IDs and type codes
			if (id != ENCLOSURE_LU) {
				return reply(NO_OBJECT, 0, null, replyLength);
			}
			byte[] l = new byte[2 + enclosure.length * 4];
			Tool.setValue(l, enclosure.length, 0, 2);
			for (int i = 0; i < enclosure.length; i++) {
				Tool.setValue(l, enclosure[i][0], 2 + i * 4, 2);
				Tool.setValue(l, enclosure[i][1], 4 + i * 4, 2);
			}
			return reply(GOOD, enclosure.length, l, replyLength);
		case 41: // device descriptor, as SAFTEDevice reads it
		case 42: // device configuration: its DDCIO bytes
		case 44: { // device status, format revision 0.1 only
			int[] e = null;
			int dev = q == 44 ? Tool.getInt(c, 8, 4) : id;
			for (int i = 0; i < enclosure.length; i++) {
				if (enclosure[i][0] == dev) {
					e = enclosure[i];
				}
			}
			if (e == null) {
				return reply(NO_OBJECT, 0, null, replyLength);
			}
			byte[] ddcio = new byte[12];
			Tool.setValue(ddcio, e[0] - 1, 0, 4);
			Tool.setValue(ddcio, e[2], 4, 4);
			Tool.setValue(ddcio, e[3], 8, 4);
			byte[] r;
			if (q == 41) {
				r = new byte[8 + 12];
				Tool.setValue(r, e[0], 0, 2);
				Tool.setValue(r, e[1], 2, 2);
				r[5] = 1;
				Tool.setValue(r, 12, 6, 2);
				System.arraycopy(ddcio, 0, r, 8, 12);
			} else if (q == 42) {
				r = ddcio;
			} else if (c[4] != 0 || c[5] != 1) {
				return reply(BAD_PARAMETER, 0, null, replyLength);
			} else {
				r = new byte[28];
				r[1] = 1;
				Tool.setValue(r, e[0], 4, 4);
				r[16] = (byte) e[4];
				Tool.setValue(r, e[5], 24, 4);
			}
			// an allocation length limits the data
			int alloc = q == 41 ? Tool.getInt(c, 8, 2) : q == 42 ? Tool.getInt(c, 8, 4) : r.length;
			return reply(GOOD, 1, Tool.getByte(r, 0, Math.min(alloc, r.length)), replyLength);
		}
		default:
			return reply(BAD_OPCODE, 0, null, replyLength);
		}
	}

	/**
	 * The enclosure's logical unit: capabilities at 16, attributes at 18, and the offsets (from
	 * the data's start) of its type block, vendor, logical unit ID, hardware and software
	 * revision strings at 34 to 42; each block starts with its length (2 bytes).
	 */
	byte[] unitDescriptor() {
		byte[] u = new byte[128];
		Tool.setValue(u, ENCLOSURE_LU, 0, 2);
		Tool.setValue(u, 0x001f, 16, 2);
		Tool.setValue(u, 0x0001, 18, 2);
		// type block: SAFTE management device (1) on channel 0 at SCSI ID 15
		int p = 44;
		Tool.setValue(u, p, 34, 2);
		Tool.setValue(u, 8, p, 2);
		Tool.setValue(u, 1, p + 4, 2);
		Tool.setValue(u, 0, p + 6, 2);
		Tool.setValue(u, 15, p + 8, 2);
		p += 10;
		String[] s = {"STANDIN", "SAFTE-ENC-" + deviceID, "1.0", "2.10"};
		for (int i = 0; i < s.length; i++) {
			Tool.setValue(u, p, 36 + i * 2, 2);
			Tool.setValue(u, s[i].length(), p, 2);
			text(u, p + 2, s[i]);
			p += 2 + s[i].length();
		}
		return Tool.getByte(u, 0, p);
	}

	/** The reply: EI status, record count, data length, then the data, cut to replyLength. */
	static byte[] reply(int status, int count, byte[] data, int replyLength) {
		int n = data == null ? 0 : Math.max(0, Math.min(data.length, replyLength - 8));
		byte[] r = new byte[8 + n];
		Tool.setValue(r, status, 0, 2);
		Tool.setValue(r, count, 2, 2);
		Tool.setValue(r, n, 4, 4);
		if (n > 0) {
			System.arraycopy(data, 0, r, 8, n);
		}
		return r;
	}

	/** Counts each logical drive's member, on-line, spare and failed disks. */
	void recount() {
		Def d = defs[DISK], l = defs[LD];
		for (int i = 0; i < objs[LD].size(); i++) {
			byte[] r = (byte[]) objs[LD].get(i);
			int[] n = new int[4];
			for (int j = 0; j < objs[DISK].size(); j++) {
				byte[] k = (byte[]) objs[DISK].get(j);
				if (d.get(k, "LogicalDriveID") == l.get(r, "LogicalDriveID")) {
					long s = d.get(k, "DriveStatus");
					n[0] += s == 3 ? 0 : 1;
					n[1] += s == 1 ? 1 : 0;
					n[2] += s == 3 ? 1 : 0;
					n[3] += s == 0xff ? 1 : 0;
				}
			}
			fill(r, l, new String[] {"TotalSCSIDriveCount", "On-LineSCSIDriveCount",
				"SpareSCSIDriveCount", "FailedSCSIDriveCount"}, new long[] {n[0], n[1], n[2],
				n[3]});
		}
	}

	Def def(int page, int sub) {
		return (Def) ((Object[]) pages.get(new Integer(page << 8 | sub)))[0];
	}

	byte[] find(int k, long obj) {
		for (int i = 0; i < objs[k].size(); i++) {
			if (key(k, (byte[]) objs[k].get(i)) == obj) {
				return (byte[]) objs[k].get(i);
			}
		}
		return null;
	}

	/** The number a command names the object by (see jalterix.Device). */
	long key(int k, byte[] r) {
		Def d = defs[k];
		switch (k) {
		case CHL:
			return d.get(r, "LogicalChannelNumber");
		case DISK:
			return d.get(r, "LogicalChannelNumber") | d.get(r, "SCSIID") << 8 |
				d.get(r, "SCSILUN") << 16;
		case LD:
			return d.get(r, "LogicalDriveID");
		default:
			return d.get(r, "LogicalVolumeID");
		}
	}

	byte[] page(int page, int sub, String defName) {
		Def d = new Def(defName);
		byte[] r = new byte[d.size];
		pages.put(new Integer(page << 8 | sub), new Object[] {d, r});
		return r;
	}

	static void fill(byte[] r, Def d, String[] keys, long[] v) {
		for (int i = 0; i < keys.length; i++) {
			d.put(r, keys[i], v[i]);
		}
	}

	static void text(byte[] r, int off, String s) {
		System.arraycopy(s.getBytes(), 0, r, off, s.length());
	}
}
