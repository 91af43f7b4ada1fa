package jalterix.data;

import jalterix.Device;

/**
 * Wraps one logical volume record, read at data index 13 with the field layout from
 * "logicalVolume.def": its ID and the IDs of its member logical drives.
 */
public class LogicalVolume extends EIObject{

	public LogicalVolume(byte[] defData,Device dev){
		super(defData, LOGICAL_VOLUME,"logicalVolume.def",dev);
	}

	public int getId() {
	  return getIntValue("LogicalVolumeID");
	}

	/**
	 * The member IDs are 4 bytes each from the list's offset, MemberLogicalDriveCount of them.
	 */
	public boolean isLdIncluded(int ldId) {
	  int off = getKeyValue("MemberLogicalDriveIDList", 0);
	  for (int i = 0; i < getIntValue("MemberLogicalDriveCount"); i++) {
		if (tool.Tool.getInt(source, off + i * 4, 4) == ldId) {
		  return true;
		}
	  }
	  return false;
	}

}
