/*
 * Wraps one logical drive's byte record, decoded by the EIObject base class through the
 * "logicalDrive.def" layout. Getters read named fields, and several unpack bit fields of the
 * operating-mode and status bytes. Other getters scan the disk, volume or channel lists held by
 * device.dataManager. Setters and actions pass this drive, or its ID, to Device and keep no state
 * of their own.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;
import java.util.Iterator;

public class LogicalDrive extends EIObject{
  /**
   * Equals the largest value the four-bit mask in getRaidLevel can return, so it can never collide
   * with RAID0..RAID5.
   */
  public static final int RAID_UNKNOW = 0x0f;

  public static final int  NON_RAID = 1;
  public static final int  RAID0 = 2;
  public static final int  RAID1 = 3;
  public static final int  RAID3 = 4;
  public static final int  RAID4 = 5;
  public static final int  RAID5 = 6;

	/**
	 * Operation flags. IN_EXPANDING and INITIALIZING share the value 2, and IN_REBUILDING and
	 * REBUILDING share 1, so the value alone does not tell them apart.
	 */
	public final static int INITIALIZING = 2;
	public final static int IN_REBUILDING = 0x01;
	public final static int IN_EXPANDING = 0x02;
	public final static int IN_ADDING = 0x04;

	public static final int WRITE_BACK = 0x03;
	public final static int WRITE_THROUGH = 0x02;
	public static final int WRITE_POLICY_DEFAULT = 0x00;

	/**
	 * Status codes all fit in the three bits that getStatus keeps. PAUSE_ADDING (0x40) lies
	 * outside them and is only visible through getFullStatus.
	 */
	public final static int SINGLE_DRIVE = 0;
	public final static int INVALID = 5;
	public final static int DEAD = 4;
	public final static int DEGRADED = 3;
	public final static int INCOMPLETE = 6;
	public final static int DRIVE_MISSING = 7;
	public final static int REBUILDING = 0x01;
	public static final int ASSIGN_PRIMARY   = 0;
	public static final int ASSIGN_SECONDARY = 1;
	public final static int PAUSE_ADDING = 0x40;
	public final static int GOOD = 0;



	public LogicalDrive(byte[] defData,Device dev){
		super(defData, LOGICAL_DRIVE,"logicalDrive.def",dev);
	  }



	/**
	 * An empty list returns without calling the device.
	 */
	public void AddDisks(ArrayList disks) throws AgentException,EIException{
	  if (disks.size() <= 0)
		return;
	  device.setLogicalDriveAddDisks(this,disks);
	}

	/**
	 * Marks each disk as a local spare of this drive with one device call per disk. If a call
	 * throws partway through, the disks before it stay changed.
	 */
	public void AddSpareDisks(ArrayList disks) throws AgentException,EIException{
	  if (disks.size() <= 0)
		return;
	  for (int i = 0; i < disks.size(); i++){
		Disk disk = (Disk)disks.get(i);
		disk.setLocalSpareDrive(this.getLogicalDriveID());
	  }
	}


	public void abortRegenerateParity()throws AgentException,EIException{
	  device.setLogicalDriveRegenerateParityAbort(this);
	}


	/**
	 * Bit 7 of the operating modes gives 0 or 1, matching ASSIGN_PRIMARY or ASSIGN_SECONDARY; 0x83
	 * gives 1.
	 */
	public int getAssignController() {
	  int assign = getIntValue("LogicalDriveOperatingModes");
	  assign = (assign & 0x80) >> 7;
	  return assign;
	}

	/**
	 * Keeps the device's disks whose logical-drive ID equals this drive's, in list order. Adding
	 * at index j always appends.
	 */
	public ArrayList getDiskList() {
	  ArrayList retDisks = new ArrayList();
	  ArrayList disks = device.dataManager.getEIObjects(DataManager.DISKS);
	  for(int i=0,j=0;i<disks.size();i++){
		Disk disk = (Disk)disks.get(i);
		if(disk.getLogicalDriveID()==this.getLogicalDriveID()){
		  retDisks.add(j++,disk);
		}
	  }
	  return retDisks;
	}



	/**
	 * @return	if raid type is raid0  , return:
	 *			min available size-(current ld size/disk count)
	 *			if raid type is raid1 , return:
	 *			min available size-(current ld size*2/disk count)
	 *			if raid type is raid 3/5 , return:
	 *			min available size-(current ld size/(disk count - 1))
	 */
	public long getExpandableSize() {
	  long freeSize = 0;
	  long defSize = 0;
	  long curSize = 0;
	  ArrayList disks = getDiskList();

	  // defSize becomes the smallest positive disk size. Disks reporting 0 are skipped, and it
	  // stays 0 if no disk reports a size.
	  for (int i = 0; i < disks.size(); i++) {
		Disk dsk = (Disk) disks.get(i);
		if (dsk.getDiskSize() > 0 && (defSize == 0 || dsk.getDiskSize() < defSize)) {
		  defSize = dsk.getDiskSize();
		}
	  }
	  // curSize is what each member disk holds now, for example RAID0 with 3 disks and size 300
	  // gives 100, and RAID1 with 2 disks and size 100 gives 100; with no member disk it stays 0.
	  switch (this.getRaidLevel())
	  {
		// NON_RAID, RAID4 and unknown levels match no case, so curSize stays 0 and the result is
		// just the smallest disk size.
		case RAID0:
		  if (disks.size() > 0)
			curSize = this.getLogicalDriveSize() / disks.size();
		  break;
		case RAID1:
		  if (disks.size() > 0)
			curSize = this.getLogicalDriveSize() * 2 / (disks.size());
		  break;
		case RAID3:
		case RAID5:
		  if (disks.size() > 1)
			curSize = this.getLogicalDriveSize() / (disks.size() - 1);
		  else
			curSize = 0;
		  break;
	  }
	  freeSize = defSize - curSize;
	  return freeSize;
	}



	public int getFailedDriveCount() {
	  return getIntValue("FailedSCSIDriveCount");
	}

	/**
	 * A disk counts as free only when it belongs to no logical drive (ID 0) and its drive status
	 * is 0.
	 */
	public ArrayList getFreeDiskList() {
	  ArrayList retDisks = new ArrayList();
	  ArrayList disks = this.device.dataManager.getEIObjects(DataManager.DISKS);
	  for (int i = 0, j = 0; i < disks.size(); i++) {
		Disk disk = (Disk) disks.get(i);
		if ( disk.getLogicalDriveID() ==0 /*free drive*/
			&&  disk.getDriveStatus() == 0
			) {
		  retDisks.add(j++, disk);
		}
	  }
	  return retDisks;
	}

  /**
   * Mask 0xC7 keeps bits 0-2 and 6-7. Status 0x43 gives 0x43 here but 3 (DEGRADED) from getStatus.
   */
  public int getFullStatus() {
    byte[] status = getByteValue("LogicalDriveStatus");
    return status[0] & 0xc7;
  }

  public int getId() {
    return getIntValue("LogicalDriveID");
  }

  /**
   * Uppercase hexadecimal without padding, so ID 26 gives "1A".
   */
  public String getIdString() {
    return Integer.toHexString(getId()).toUpperCase();
  }


	public int getLogicalDriveID(){
	  return ( ~0 ) & getIntValue("LogicalDriveID");
	}


	public int getLogicalDriveMode(){
	  return getIntValue("LogicalDriveOperatingModes");
	}




	public String getLogicalDriveName() {
	  int nameOffset = getIntValue("LogicalDriveNameStartingOffset");
	  int nameLength = getIntValue("LogicalDriveNameCurrentLength");
	  return getStringValue(nameOffset, nameLength);
	}

  /**
   * Multiplies the raw count by 2^StripeBlockSizeIndex and then divides by 2^20. For example,
   * 2097152 with index 9 gives 2^30 >> 20 = 1024.
   */
  public long getLogicalDriveSize() {
	  long ldSize = getLongValue("CurrentUsableLogicalDriveSize");
	  ldSize = ldSize * (1 << getIntValue("StripeBlockSizeIndex"));
	  ldSize = ldSize >> 20;
	  return ldSize;
	}


  public int getLogicalDriveState() {
	  return getIntValue("LogicalDriveState");
	}

  public int getLogicalDriveStatus() {
	  return getIntValue("LogicalDriveStatus");
	}

  /**
   * Returns the ID of the first logical volume that includes this drive, or 0 when none does.
   */
  public int getLogicalVolumeID() {
    int rc = 0;
    int ldid = this.getId();
    Iterator lvs = this.device.dataManager.getEIObjects(DataManager.LOGICAL_VOLUMES).iterator();
    while (lvs.hasNext()) {
      LogicalVolume lv = (LogicalVolume)lvs.next();
      if (lv.isLdIncluded(ldid)) {
        rc = lv.getId();
        break;
      }
    }
    return rc;
  }

	public int [] getMapCfg(){
	  int[] cfg = null;
	  ArrayList chlList = this.device.dataManager.getEIObjects(DataManager.CHANNELS);
	  for (int i =0; i < chlList.size(); i++){
		Channel chl = (Channel) chlList.get(i);
		int chlMode = chl.getIntValue("ChannelModeFlags") & 0x01;
		if (chlMode == Channel.HOST){

		}
	  }
	  return cfg;
	}





	public int getMaxLogicalDriveName(){
	  return getIntValue("LogicalDriveNameMaximumLength") ;
	}


	public int getOnlineDriveCount(){
	  return getIntValue("On-LineSCSIDriveCount");
	}

	/**
	 * The low nibble of the operating modes is compared against the RAID constants; 0x86 gives 6
	 * (RAID5).
	 */
	public int getRaidLevel() {
	  int lv = getIntValue("LogicalDriveOperatingModes");
	  lv = lv & 0x0F;
	  return lv;
	}

	/**
	 * Uses the same scaling as getLogicalDriveSize, so the two values can be compared directly.
	 */
	public long getSizeToBeSize(){
	  long toBeSize = getLongValue("Size-to-beofLogicalDrive");
	  toBeSize = toBeSize * (1 << getIntValue("StripeBlockSizeIndex"));
	  toBeSize = toBeSize >> 20;
	  return toBeSize;
	}


	public int getSpareDriveCount(){
	  return getIntValue("SpareSCSIDriveCount");
	}


  /**
   * The byte is sign-extended, so states of 0x80 and above come back negative.
   */
  public int getState() {
    byte[] state = getByteValue("LogicalDriveState");
    return state[0];
  }

  public int getStatus(){
    byte[] status = getByteValue("LogicalDriveStatus");
    return status[0] & 0x7;
  }


	public int getTolDriveCount(){
	  return getIntValue("TotalSCSIDriveCount");
	}


	/**
	 * Bits 5-6 give 0-3: 0x60 yields 3 (WRITE_BACK), 0x40 yields 2 (WRITE_THROUGH).
	 */
	public int getWritePolicy() {
	  byte[] status = getByteValue("LogicalDriveOperatingModes");
	  return (status[0] & 0x60) >> 5;
	}



	public void setAssignController(int assign)
		throws AgentException,EIException {
	  device.setLogicalDriveAssignController(this, assign);
	}

	public void setLogicalDriveExpand(long expandSize,boolean online)

	throws AgentException,EIException
	{
	  // A zero or negative size returns without calling the device.
	  if(expandSize <= 0){
		return;
	  }
	  device.setLogicalDriveExpand(this,expandSize,online);
	}

	public void setLogicalDriveExpandAbort()throws AgentException,EIException{
	  device.setLogicalDriveExpandAbort(this);
	}

	public void setLogicalDriveName(String name)throws AgentException,EIException{
	  device.setLogicalDriveName(this, name);
	}

	public void setPartition(ArrayList partData)throws AgentException,EIException{
	  if(partData.size() == 0){
		return;
	  }
	  // Passes the drive ID rather than this object; an empty list sends nothing.
	  device.setPartition(this.getLogicalDriveID(), partData);
	}

	public void setRegenerateParity(int flag)throws AgentException,EIException{
	  device.setLogicalDriveRegenerateParity(this,flag);
	}

	public void setWritePolicy(int writePolicy)throws AgentException,EIException
	{
	  device.setLogicalDriveWritePolicy(this,writePolicy);
	}

	public void shutdownLogicalDrive()throws AgentException,EIException {
	  device.shutdownLogicalDrive(this.getLogicalDriveID());
	}

	/**
	 * Name "DATA" with ID 0x1A gives "LD: (DATA) 1A"; an empty name gives "LD: 1A".
	 */
	public String toString() {
	  String name = getLogicalDriveName();
	  if(!name.equals("")){
		name = "(" + name + ") ";
	  }
	  return"LD: " +name+Long.toString(getLogicalDriveID(), 16).toUpperCase();
	}

}
