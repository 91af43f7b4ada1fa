/*
 * Reads controller-wide fields through the "page00.def" layout: version numbers, CPU type string,
 * cache size, channel counts, serial number and mode flags. The no-argument constructor sets the
 * layout name and index itself and calls initKeys, without byte data or a device.
 */
package jalterix.data;

import jalterix.Device;

public class PAGE00 extends EIObject{

	public PAGE00(){
	  this.defFile = "page00.def";
	  this.dataIndex = PAGE00;
	  initKeys();
 	}


	public PAGE00(byte[] bytes,Device dev){
	  super(bytes,PAGE00,"page00.def",dev);
	}

	/**
	 * The engineering number becomes a letter (1 → 'A', 2 → 'B'), so major 3, minor 10,
	 * engineering 2 gives "3.10B".
	 */
	public String getBRVersion(){

	  int major=getIntValue("bootrecordmajorversion");
	  int minor=getIntValue("bootrecordminorversion");
	  int eng=getIntValue("BootrecordEngineeringVersion");
	  return ""+major+"."+minor+(char)(eng+65-1);
	}


	public String getCPUType(){
	  return getStringValue("cputypestring").trim();
	}

	public int getCacheSize() {
	  return getIntValue("cachesize");
	}

	public int getDriveChannelCount(){
	  return getIntValue("DriveChannelCount");
	}

	/**
	 * Bit 12 of ModeFlags, returned as 0 or 1.
	 */
	public int getECCFun(){
	  return ((int)getLongValue("ModeFlags") & 0x1000)>>12;
	}


	public String getFWVersion() {
	  int major = getIntValue("firmwaremajorversion");
	  int minor = getIntValue("firmwareminorversion");
	  int eng = getIntValue("firmwareengineerversion");
	  return"" + major + "." + minor + (char) (eng + 65 - 1);
	}


	public int getHostChannelCount(){
	  return getIntValue("HostChannelCount");
	}

	public long getMode(){
	  return getLongValue("ModeFlags");
	}

	public int getSerialNum() {
	  return getIntValue("serialnumber");
	}


	public int getTotalChannelCount(){
	  return getIntValue("TotalChannelCount");
	}






}
