/*
 * Exercises a Device's page reads, its channel, disk and logical drive objects, settings,
 * configuration upload and download, firmware records, controller shutdown and enclosure decoding
 * against a one-device RaidAgent. connect() gives every test a fresh server and a Device whose
 * controller objects are already loaded, and close() tears both down. Most checks join several
 * getters into one space-separated string so a single assertEquals shows every value at once, and
 * re() refreshes an object in place before its getters are read.
 */
package jalterix;

import static org.junit.Assert.*;

import jalterix.SAFTE.*;
import jalterix.data.*;
import jalterix.message.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import raidagent.RaidAgent;
import tool.Tool;

/** A Device against the stand-in agent and its controller. */
public class DeviceTest {
	RaidAgent ra;
	Device dev;

	@Before
	public void connect() throws Exception {
		ra = new RaidAgent(0, false, false, 1);
		ra.start();
		// The uid is derived from the server's port as port times 100 plus 1, so port 50000 gives
		// 5000001; deviceID 1 is also the target of the pass-through calls in enclosureDecodes.
		dev = new Device("127.0.0.1", ra.port, ra.port * 100 + 1, 1, (byte) 4, false);
		// This is the password the server accepted for lock in AgentCallsTest.
		dev.getAgent().lockPWD = "1234";
		dev.initControllerObjectsData();
	}

	@After
	public void close() {
		dev.close();
		ra.stop();
	}

	Object get(int kind, int i) {
		return dev.dataManager.getEIObjects(kind).get(i);
	}

	/**
	 * refreshData returns the same object, as readsPagesChannelsDisksDrives asserts, so a re(x)
	 * inside an expression refreshes x for every getter evaluated after it.
	 */
	static <T extends EIObject> T re(T o) throws Exception {
		return (T) o.refreshData();
	}

	@Test(timeout = 20000)
	public void readsPagesChannelsDisksDrives() throws Exception {
		PAGE00 p = dev.getPage00();
		assertEquals("3.41C 1.73A PPC750 512 4/3/1", p.getFWVersion() + " " + p.getBRVersion() +
			" " + p.getCPUType() + " " + p.getCacheSize() + " " + p.getTotalChannelCount() + "/" +
			p.getHostChannelCount() + "/" + p.getDriveChannelCount());
		assertEquals("Stand-in RAID 16-bay", dev.getPage18().getModelName());
		PAGE21 b = dev.getPage21();
		PAGE41 r = dev.getPage41();
		PAGE61 l = dev.getPage61();
		assertEquals("4 0-7 1 0-3 false 8 1-32 256", b.getCurrentBaudRateIndex() + " " +
			b.getMinBaudRateIndex() + "-" + b.getMaxBaudRateIndex() + " " +
			r.getCurrentRebuildPriIndex() + " " + r.getMinRebuildPriIndex() + "-" +
			r.getMaxRebuildPriIndex() + " " + dev.getPage52().enableRedundant() + " " +
			l.getCurrentLuns() + " " + l.getMinLuns() + "-" + l.getMaxLuns() + " " +
			l.getCurrentHostQueCount());
		Channel f = dev.getChannelObject(1, 0), n = dev.getChannelObject(3, 0);
		assertEquals("[32, 33] [34]", Arrays.toString(f.getHostIdList(true)) + " " +
			Arrays.toString(f.getHostIdList(false)));
		assertTrue(f.getWwnn().startsWith("200000D023") && f.getWwpn().startsWith("210000D023"));
		byte[] ip = n.getIPEntry(new ArrayList());
		assertEquals("10.0.0.50 255.255.255.0 10.0.0.1 005043010201", n.getIPString(ip) + " " +
			n.getIPMaskString(ip) + " " + n.getIPGateString(ip) + " " + n.getMacHexString());
		Disk d = (Disk) get(DataManager.DISKS, 0);
		// The serial number is also derived from the port, as port times 10000 plus 100, so port
		// 50000 gives SN500000100.
		assertEquals("512000 On-Line Drive 150 Mhz SD-500 SATA SN" + (ra.port * 10000 + 100) +
			" A1.3 1001", d.getDiskSize() + " " + d.getDriveStatusString() + " " +
			d.getSpeedString() + " " + d.getVendor() + " " + d.getSerialNumber() + " " +
			d.getFWString() + " " + d.getLogicalDriveIdString());
		assertEquals(16, dev.getDiskReserveSpaceValueList(0, 0, 0).length);
		LogicalDrive ld = (LogicalDrive) get(DataManager.LOGICAL_DRIVES, 0);
		assertEquals("LD: (data) 1001 800000 6 0 3 2 112000 2001", ld + " " +
			ld.getLogicalDriveSize() + " " + ld.getRaidLevel() + " " + ld.getStatus() + " " +
			ld.getDiskList().size() + " " + ld.getFreeDiskList().size() + " " +
			ld.getExpandableSize() + " " + Integer.toHexString(ld.getLogicalVolumeID()));
		assertSame(ld, ld.refreshData());
		assertEquals(800000, ld.getLogicalDriveSize());
	}

	@Test(timeout = 20000)
	public void settingsLockAndShowOnReRead() throws Exception {
		SetPageData s = new SetPageData(4, 1);
		s.addDataBlock(dev.getPage41().getSetIndex("CurrentRebuildPriorityIndex"), 0xff, 1, 3);
		// The block goes to the controller as a raw pass-through to deviceID with an 8-byte reply
		// buffer, and updatePageData(dev) runs before the page is read back.
		dev.getAgent().ndPassThrough(s.getDataBlock(), new byte[8], dev.deviceID);
		s.updatePageData(dev);
		assertEquals(3, dev.getPage41().getCurrentRebuildPriIndex());
		// the page setting took the lock, so another session cannot lock
		Agent other = new Agent("127.0.0.1", ra.port, (byte) 4, false);
		try {
			other.lock("1234", 1);
			fail();
		} catch (AgentException e) {
			// This is the same 346 refusal that b's lock gets in AgentCallsTest.
			assertEquals(346, e.status);
		}
		other.close();
		dev.getPage21().setBaudrate(0, 6);
		assertEquals(6, re(dev.getPage21()).getCurrentBaudRateIndex());
		Channel c = dev.getChannelObject(1, 0);
		c.setChannelParameter(c.getSetIndex("DefaultTagCount"), 0xff, 64);
		c.setScsiId(new int[] {40}, new int[] {41});
		assertEquals("64 [40] [41]", re(c).getDefaultTagCount() + " " +
			Arrays.toString(c.getHostIdList(true)) + " " + Arrays.toString(c.getHostIdList(false)));
		Disk[] d = new Disk[7];
		for (int i = 0; i < 7; i++) {
			d[i] = (Disk) get(DataManager.DISKS, i);
		}
		d[4].setGlobalSpare();
		d[5].setLocalSpareDrive(0x1002);
		// Evaluation runs left to right, so getLogicalDriveIdString reads d[5] after re(d[5]) has
		// refreshed it earlier in the same expression.
		assertEquals("9 3 1002", re(d[4]).getDriveStatus() + " " + re(d[5]).getDriveStatus() + " " +
			d[5].getLogicalDriveIdString());
		d[4].deleteSpare();
		d[0].setMediaScan(1, 2);
		d[6].setCopyAndReplace(0, 2, 0);
		d[4].setReservedSpace(false);
		// Each re() refreshes its disk before the plain getter that follows reads it; for example,
		// getScsiIDOfCloned reads d[6] after re(d[6]).
		assertEquals("0 1 19 2 1", re(d[4]).getDriveStatus() + " " + re(d[0]).getDriveState() +
			" " + re(d[6]).getDriveStatus() + " " + d[6].getScsiIDOfCloned() + " " +
			d[4].getReservedSpaceSize());
		d[0].setMediaScanAbort();
		d[6].setCopyAndReplaceAbort(0, 2, 0);
		d[4].setReservedSpace(true);
		assertEquals("0 0 0", re(d[0]).getDriveState() + " " + re(d[6]).getDriveStatus() + " " +
			re(d[4]).getReservedSpaceSize());
		LogicalDrive ld = (LogicalDrive) get(DataManager.LOGICAL_DRIVES, 0);
		ld.AddDisks(new ArrayList(Arrays.asList(d[4])));
		ld.AddSpareDisks(new ArrayList(Arrays.asList(d[5])));
		ld.setAssignController(LogicalDrive.ASSIGN_SECONDARY);
		ld.setLogicalDriveExpand(1000, true);
		ld.setLogicalDriveName("archive");
		ld.setPartition(new ArrayList(Arrays.asList(400000, 400000)));
		ld.setRegenerateParity(1);
		ld.setWritePolicy(LogicalDrive.WRITE_THROUGH);
		// One refresh here lets the plain getters in the next assertion read the new values; only
		// d[4] is refreshed again there.
		re(ld);
		// The expansion by 1000 gives the size-to-be of 801000, which is 800000 plus 1000; the
		// expand abort below brings it back to 800000.
		assertEquals("LD: (archive) 1001 6 4 1 1 801000 14 2 2", ld + " " + re(d[4]).getDriveStatus() +
			" " + ld.getTolDriveCount() + " " + ld.getSpareDriveCount() + " " +
			ld.getAssignController() + " " + ld.getSizeToBeSize() + " " + ld.getState() + " " +
			ld.getIntValue("PartitionCount") + " " + ld.getWritePolicy());
		ld.setLogicalDriveExpandAbort();
		ld.abortRegenerateParity();
		ld.shutdownLogicalDrive();
		assertEquals("800000 4 128", re(ld).getSizeToBeSize() + " " + ld.getState() + " " +
			ld.getFullStatus());
	}

	@Test(timeout = 20000)
	public void badSettingIsEIException() throws Exception {
		Channel c = dev.getChannelObject(1, 0);
		// A slot stays 0 if its call does not throw, so the printed array shows which call failed
		// to raise EIException.
		int[] st = new int[2];
		try {
			dev.getPage21().setBaudrate(1, 6);
		} catch (EIException e) {
			st[0] = e.status;
		}
		try {
			c.setChannelParameter(99, 0xff, 1);
		} catch (EIException e) {
			st[1] = e.status;
		}
		assertEquals("[4, 3]", Arrays.toString(st));
		// The refused baud rate leaves index 4, the value readsPagesChannelsDisksDrives expects on
		// a fresh server.
		assertEquals(4, re(dev.getPage21()).getCurrentBaudRateIndex());
	}

	@Test(timeout = 20000)
	public void systemFunctions() throws Exception {
		SystemFunction sf = new SystemFunction(dev);
		byte[] img = new byte[3000];
		new Random(8).nextBytes(img);
		sf.InitDownloadCfgData(img.length);
		// Three 1000-byte records at offsets 0, 1000 and 2000 cover the 3000-byte image.
		for (int o = 0; o < img.length; o += 1000) {
			sf.DownloadCfgDataRecord(Arrays.copyOfRange(img, o, o + 1000), o, 1000);
		}
		ByteArrayOutputStream up = new ByteArrayOutputStream();
		// Records of 1024 are asked for at offsets 0, 1024 and 2048, so the image matches only if
		// the last call returns just the remaining 952 bytes.
		for (int o = 0, n = sf.InitUploadCfgData(); o < n; o += 1024) {
			up.write(sf.GetUploadCfgDataRecord(1024, o));
		}
		assertArrayEquals(img, up.toByteArray());
		// Saving, then overwriting with a 4-byte image, then restoring must give back the saved
		// values and the 3000-byte size.
		int[] saved = sf.SaveRestoreCfgData(0);
		sf.InitDownloadCfgData(4);
		sf.DownloadCfgDataRecord(new byte[4], 0, 4);
		assertEquals(4, sf.InitUploadCfgData());
		assertArrayEquals(saved, sf.SaveRestoreCfgData(1));
		assertEquals(3000, sf.InitUploadCfgData());
		try {
			// A subsequent firmware record sent before any first record is refused with status 5.
			dev.miscDownloadFirmwareSubsequentRecord(new byte[16], 0, 16);
			fail();
		} catch (EIException e) {
			assertEquals(5, e.status);
		}
		dev.miscDownloadFirmwareFirstRecord(16, 32, 0);
		dev.miscDownloadFirmwareSubsequentRecord(new byte[48], 0, 48);
		dev.miscMuteBeeper();
		// Once the controller is shut down, a page read fails with status 6 until
		// ResetShutDownEngageController(0) makes the page readable again.
		dev.miscResetShutdownController(1);
		try {
			re(dev.getPage00());
			fail();
		} catch (EIException e) {
			assertEquals(6, e.status);
		}
		sf.ResetShutDownEngageController(0);
		assertEquals("3.41C", re(dev.getPage00()).getFWVersion());
	}

	@Test(timeout = 20000)
	public void replyLargerThan4096Bytes() throws Exception {
		byte[] img = new byte[6000];
		new Random(22).nextBytes(img);
		dev.miscInitDownloadCfgData(img.length);
		// A single 6000-byte record each way, so the upload reply exceeds 4096 bytes in one call.
		dev.miscDownloadCfgDataRecord(img, 0, img.length);
		dev.miscInitUploadCfgData();
		assertArrayEquals(img, dev.miscGetUploadCfgDataRecord(img.length, 0));
	}

	@Test(timeout = 20000)
	public void pageStringLongerThan20Bytes() throws Exception {
		SetPageData s = new SetPageData(1, 8);
		// The name is 26 characters long, more than the 20 the test's name refers to, and must
		// come back whole.
		s.addDataBlock(dev.getPage18().getSetIndex("ControllerName"), 0, "rack 12 left, controller A");
		dev.getAgent().ndPassThrough(s.getDataBlock(), new byte[8], dev.deviceID);
		s.updatePageData(dev);
		assertEquals("rack 12 left, controller A", dev.getPage18().getControllerName());
	}

	@Test(timeout = 20000)
	public void expandableSizeOfDriveWithoutDisks() {
		LogicalDrive ld = (LogicalDrive) get(DataManager.LOGICAL_DRIVES, 1);
		// Writes RAID1 straight into the drive's cached source bytes at the operating-mode offset
		// and removes the fourth disk from the DataManager's list; getExpandableSize must then
		// give 0 rather than throw.
		ld.source[ld.getKeyValue("LogicalDriveOperatingModes", 0)] = LogicalDrive.RAID1;
		dev.dataManager.getEIObjects(DataManager.DISKS).remove(3);
		assertEquals(0, ld.getExpandableSize());
	}

	@Test(timeout = 20000)
	public void reservedSpaceOnShutDownControllerIsEIException() throws Exception {
		dev.miscResetShutdownController(1);
		try {
			((Disk) get(DataManager.DISKS, 4)).setReservedSpace(false);
			fail();
		} catch (EIException e) {
			// This is the same status 6 that a page read gets on a shut-down controller in
			// systemFunctions.
			assertEquals(6, e.status);
		}
	}

	@Test(timeout = 20000)
	public void systemFunctionFailuresReachCaller() throws Exception {
		SystemFunction sf = new SystemFunction(dev);
		// SystemFunction reports these failures by returning false rather than throwing: an 8-byte
		// record for a 4-byte download, a subsequent boot record with no first record, and an init
		// after shutdown.
		assertTrue(sf.InitDownloadCfgData(4));
		assertFalse(sf.DownloadCfgDataRecord(new byte[8], 0, 8));
		assertFalse(sf.DownloadFirmwareBootRecordSubsequentRecord(new byte[16], 0, 16));
		dev.miscResetShutdownController(1);
		assertFalse(sf.InitDownloadCfgData(4));
	}

	@Test(timeout = 20000)
	public void enclosureDecodes() throws Exception {
		Agent a = dev.getAgent();
		CreateGeneralTargetCmd g = new CreateGeneralTargetCmd();
		byte[] u = new byte[256], l = new byte[64];
		a.ndPassThrough(g.getLogicalUnitDescriptor(1, 0), u, 1);
		SAFTEUnit su = new SAFTEUnit(u, 1);
		assertEquals("SAFTE_MANAGEMENT_DEVICE STANDIN 2.10", su + " " + su.vendor + " " + su.SWRev);
		a.ndPassThrough(g.getLogicalUnitConfiguration(1, 0), l, 1);
		StringBuilder sb = new StringBuilder();
		// The configuration reply holds the device count as 2 bytes at offset 8, followed by one
		// 4-byte entry per device from offset 10 whose first 2 bytes are the id, so the second id
		// is at 14.
		for (int i = 0; i < Tool.getInt(l, 8, 2); i++) {
			int id = Tool.getInt(l, 10 + i * 4, 2);
			byte[] raw = new byte[64], st = new byte[64];
			a.ndPassThrough(g.getDeviceDescriptor(id, 56), raw, 1);
			SAFTEDevice sd = new SAFTEDevice(raw, id, su), x;
			sd.parseFields();
			// The decoded type code picks the wrapper class, and any code not listed is wrapped as
			// a Battery.
			x = sd.typeCode == SAFTEDevice.FAN ? new Fan(sd) : sd.typeCode ==
				SAFTEDevice.POWER_SUPPLY ? new PowerSupply(sd) : sd.typeCode ==
				SAFTEDevice.TEMPERATURE_SENSOR ? new TemperatureSensor(sd) : sd.typeCode ==
				SAFTEDevice.VOLTAGE_SENSOR ? new VoltageSensor(sd) : new Battery(sd);
			a.ndPassThrough(g.getDeviceStatus(id, x.dataFormatRevMaj, x.dataFormatRevMin), st, 1);
			x.parseStatus(st);
			// Not every wrapper has both getters; a missing one throws NoSuchMethodException and
			// is skipped, so the power supply and the battery each add only one entry.
			for (String m : new String[] {"getStatusString", "getDeviceValueString"}) {
				try {
					sb.append(x.getClass().getMethod(m).invoke(x)).append(';');
				} catch (NoSuchMethodException e) {
				}
			}
		}
		assertEquals("Fan functioning normally;3000.0 RPM;Fan malfunctioning;0.0 RPM;" +
			"Power supply functioning normally;Temp. within safe range;27.0 C;" +
			"Voltage within acceptable range;5.0 V;" +
			"Battery charging ON(battery not fully charged);", sb.toString());
	}
}
