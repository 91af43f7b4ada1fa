/*
 * Represents one disk as a fixed-layout byte record and turns selected fields into numbers and
 * display strings. EIObject locates each named field through the disk.def layout and reads it with
 * getIntValue, getLongValue or getStringValue. Actions such as spare assignment, media scan,
 * copy-and-replace and reserved space go to the Device, together with this disk's logical channel,
 * SCSI ID and LUN. Output that depends on the channel looks up the channel object through the
 * device on each call. The reserve space list is the only value cached here, and setReservedSpace
 * needs it loaded before it reads byte 15.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

/**
 Class for Disk type data
 */
public class Disk extends EIObject {

    /**
     * Single-bit values: 0x01 is the lowest bit and 0x80 the highest bit of one byte.
     */
    public static final int STATE_MEDIA_SCANING = 0x01 ;
    public static final int STATE_OFF_LINE = 0x80 ;

    /**
     * Cached result of the device's reserve space query. It stays null until getReserveSpaceList
     * succeeds.
     */
    private byte[] reserveSpaceList ;

    public Disk(byte[] source,Device device) {
        // Passes DISK as the data index, so every disk shares one parsed disk.def layout once the
        // first disk has been built.
        super(source,DISK,"disk.def",device);
    }
    public void deleteSpare() throws AgentException,EIException {
        // Sends -1 as the first argument to addSpareDisk; setGlobalSpare sends 0 and
        // setLocalSpareDrive sends a logical drive ID.
        device.addSpareDisk(-1,this) ;
    }
    /**
     * @return   alternate path list bytes, or null if they cannot be read
     */
    public byte[] getAltPath() {
        byte[] rc = null ;
        // The record holds the offset and length of the alternate path list, so the list is read
        // in two steps. Any exception from the read is swallowed and null is returned.
        int offset = getIntValue("AlternatePathListOffset");
        int length = getIntValue("AlternatePathListLength");
        try {
            rc = getByteValue(offset,length) ;
        } catch(Exception e) {}
        return rc ;
    }

    public int getAltPathLogicalDriveNo() {
        int chlNo = -1 ;
        byte[] altPath = getAltPath() ;
        // Needs at least 16 bytes of list, then keeps the low six bits of the first byte, so 0xC5
        // gives 0x05. A missing or shorter list gives -1.
        if(altPath != null && altPath.length >= 16)
            chlNo = tool.Tool.getInt(altPath,0,1) &  0x3f ;
        return chlNo ;
    }

    public Channel getChannel() {
        // Asks the device for the channel by this disk's logical channel number, with 0 as the
        // second argument. getChannelType repeats the same lookup instead of reusing a stored
        // channel.
        return device.getChannelObject(getLogicalChannelNumber(),0);
    }
    public int getChannelType() {
        return device.getChannelObject(getLogicalChannelNumber(),0).getChannelType() ;
    }

    public int getCurDataWidth() {
        return getIntValue("CurrentDriveDataWidth");
    }

    public int getCurOffset() {
        return getIntValue("CurrentDriveOffset");
    }

    public int getCurSpeed() {
        return getIntValue("CurrentDriveSpeed");
    }

    /**
     *     get disk size
     */
    public long getDiskSize() {
        long size = 0 ;
        // Shifts DriveSize right by 20 minus BlockSizeIndex. With BlockSizeIndex 9 the shift is
        // 11, so a DriveSize of 4096000 becomes 2000.
        size = getLongValue("DriveSize") >> (20 - getIntValue("BlockSizeIndex"));
        return size ;
    }

    /**
     * get Drive state ;
     */
    public int getDriveState() {
        return getIntValue("DriveState");
    }
    public int getDriveStatus() {
        return getIntValue("DriveStatus");
    }


    /**
     *     0x00       "New Drive",
     *     0x01       "On-Line Drive",
     *     0x02       "Used Drive",
     *     0x03       "Spare Drive",
     *     0x04       "Drive Initialization in Progress",
     *     0x05       "Drive Rebuild in Progress",
     *     0x06       "Add Drive to Logical Drive in Progress",
     *     0x09       "Global Spare Drive",
     *     0x11       "Drive is in process of Cloning another Drive",
     *     0x12       "Drive is a valid Clone of another Drive",
     *     0x13       "Drive is in process of Copying from another Drive",
     *
     */

    public String getDriveStatusString() {
        // Reads the same DriveStatus field as getDriveStatus and maps it to text. Codes 0x80 to
        // 0x8e share one label, and any other unlisted code shows its decimal value, so 7 gives
        // "Unknow status (7)".
        int status = getIntValue("DriveStatus");
        String strStatus="" ;
        switch(status) {
            case 0x00 :
                strStatus = "New Drive" ;
                break ;
            case 0x01 :
                strStatus = "On-Line Drive"  ;
                break ;
            case 0x02 :
                strStatus = "Used Drive" ;
                break ;
            case 0x03 :
                strStatus = "Spare Drive" ;
                break ;
            case 0x04 :
                strStatus = "Drive Initialization in Progress" ;
                break ;
            case 0x05 :
                strStatus = "Drive Rebuild in Progress"  ;
                break ;
            case 0x06 :
                strStatus = "Add Drive to Logical Drive in Progress" ;
                break ;
            case 0x09 :
                strStatus = "Global Spare Drive" ;
                break ;
            case 0x11 :
                strStatus = "Drive is in process of Cloning another Drive" ;
                break ;
            case 0x12 :
                strStatus = "Drive is a valid Clone of another Drive"  ;
                break ;
            case 0x13 :
                strStatus = "Drive is in process of Copying from another Drive" ;
                break ;
            case 0x3f :
                strStatus = "Drive Absent" ;
                break ;
            case 0xfc :
                strStatus = "Missing Global Spare Drive" ;
                break ;
            case 0xfd :
                strStatus = "Missing Spare Drive"  ;
                break ;
            case 0xfe :
                strStatus = "Missing Drive" ;
                break ;
            case 0xff :
                strStatus = "Failed Drive" ;
                break ;
            default :
                if(status >= 0x80 && status <=0x8e)
                    strStatus = "SCSI Device" ;
                else
                    strStatus = "Unknow status (" + status + ")" ;
                break ;
        }
        return strStatus ;
    }

    public String getFWString() {
        // The record stores the text's offset and length, like the other string getters here. The
        // bytes at that position are decoded with the platform default charset.
        int offset = getIntValue("FWRevStringStartingOffset");
        int length = getIntValue("FWRevStringLength");
        return getStringValue(offset,length) ;
    }

    public int getLdChannelNumOfCloned() {
        return getIntValue("LogicalDriveChannelnumberofdrivebeingcloned");
    }

    /**
     * Drive logical channel Number ;
     */
    public int getLogicalChannelNumber() {
        return getIntValue("LogicalChannelNumber");
    }
    public int getLogicalDriveID() {
        return getIntValue("LogicalDriveID");
    }
    /**
     * @return   logical drive id in hex, or "None" when it is 0
     */
    public String getLogicalDriveIdString() {
        // Hex text of the ID, so 26 gives "1a"; only an ID of 0 becomes "None".
        String id = Integer.toHexString(getLogicalDriveID()) ;
        if(id.equals("0")) id = "None" ;
        return id ;
    }
    public int getPhysicalChannelNumber() {
        return getIntValue("PhysicalChannelNumber");
    }
    /**
     * Despite the name, this returns nothing: it fills reserveSpaceList once and caches it. On
     * failure the device's error is thrown, the field stays null, and the next call asks again.
     */
    public void getReserveSpaceList() throws AgentException,EIException {
        if(reserveSpaceList == null) {
            try {
                // The query is keyed by logical channel, SCSI ID and LUN, all read from this
                // record.
                reserveSpaceList = device.getDiskReserveSpaceValueList(getLogicalChannelNumber(),getScsiID(),getScsiLun()) ;
            } catch(Exception e) {  e.printStackTrace(); throw e ; }
        }
    }
    public int getReservedSpaceSize() {
        return getIntValue("DriveReservedSpaceSize");
    }
    public int getScsiID() {
        return getIntValue("SCSIID");
    }
    public int getScsiIDOfCloned() {
        return getIntValue("SCSIIDofdrivebeingcloned");
    }
    public int getScsiLun() {
        return getIntValue("SCSILUN");
    }
    public int getScsiLunOfCloned() {
        return getIntValue("SCSILUNofdrivebeingcloned");
    }
    public String getSerialNumber() {
        int offset = getIntValue("SerialNumberStringStartingOffset");
        int length = getIntValue("SerialNumberStringLength");
        return getStringValue(offset,length) ;
    }
    public int getSlotNumber() {
        return getIntValue("SlotNumber");
    }
    public String getSpeedString() {
        String rc = null ;
        // The raw speed code is also kept as a float, so an unlisted code can be converted by
        // division below.
        int value = getIntValue("CurrentDriveSpeed");
        float v = (float)value;
        // The channel type picks which table of codes applies.
        Channel chl = device.getChannelObject(getLogicalChannelNumber(),0);
        int type = chl.getChannelType() ;
        // Covers the FIBER type and that type plus 64. An unlisted code c becomes 32000/c, so 0x40
        // (64) gives 500.0.
        if( type == Channel.FIBER || type - 64 == Channel.FIBER ){
            if(value == 0x20) rc = new String("1 Ghz");
            else if(value == 0x10) rc = new String("2 Ghz");
            else if(value == 0x00) rc = new String("Auto");
            else v = (float)32000/v ;
        }else if( type == Channel.PATA || type == Channel.SATA ){
            // For PATA and SATA an unlisted code c becomes 3200/c, so 0x40 gives 50.0.
            if(value == 0x60) rc = new String("33 Mhz");
            else if(value == 0x48) rc = new String("44 Mhz") ;
            else if(value == 0x30) rc = new String("66 Mhz") ;
            else if(value == 0x20) rc = new String("100 Mhz") ;
            else if(value == 0x18) rc = new String("133 Mhz") ;
            else if(value == 0x15) rc = new String("150 Mhz") ;
            else if(value == 0x00) rc = new String("Auto") ;
            else v = (float)3200/v ;
        }else{
            // Every other channel type uses this table. An unlisted code c becomes 250/c, so 0x0d
            // (13) gives about 19.23. Code 0 is matched in all three tables, so the division never
            // sees zero.
            if(value == 0x00) rc = new String("Async");
            else if(value == 0xfa) rc = new String("1 Mhz");
            else if(value == 0x08) rc = new String("160 Mhz") ;
            else if(value == 0x09) rc = new String("80 Mhz") ;
            else if(value == 0x0a) rc = new String("40 Mhz") ;
            else if(value == 0x0b) rc = new String("33 Mhz") ;
            else if(value == 0x0c) rc = new String("20 Mhz") ;
            else v = (float)250/v ;
        }
        if(rc == null) {
            // Truncates toward zero to one decimal place: 19.23 times 10 is 192.3, the cast gives
            // 192, and dividing by 10 gives 19.2, shown as "19.2 Mhz".
            v *= 10 ;
            v = ((int)v)/10f ;
            rc = new String(new Float(v ).toString() + " Mhz") ;
        }
        return rc ;
    }
    public long getUnformattedCap() {
        return getLongValue("UnformattedCapacityofDrive");
    }
    public String getVendor() {
        int offset = getIntValue("DriveModelStringStartingOffset");
        int length = getIntValue("DriveModelStringLength");
        return getStringValue(offset,length) ;
    }
    public String getWWNName() {
        int offset = getIntValue("DeviceNodeNameWWNOffset") ;
        int length = getIntValue("DeviceNodeNameWWNLength") ;
        return getStringValue(offset,length) ;
    }
    public boolean isScsiChannel() {
        // Fibre channels count as SCSI here too. The channel may be looked up twice, once for each
        // comparison.
        if(getChannelType() == Channel.SCSI || getChannelType() == Channel.FIBER)
            return true ;
        else
            return false ;
    }
    /** Set Drive Copy and Replace
     *  @param  beCopiedLogicalChannelNumber
     *  @param  beCopiedScsiId
     *  @param  beCopiedScsiLun
     */
    public void setCopyAndReplace(int beCopiedLogicalChannelNumber,int beCopiedScsiId,int beCopiedScsiLun)
        throws AgentException,EIException  {
        // The three arguments are sent first, followed by this disk's channel, SCSI ID and LUN.
        // This disk's channel number is read back from the channel object rather than from this
        // record.
        device.setDiskCopyAndReplace(beCopiedLogicalChannelNumber,beCopiedScsiId,beCopiedScsiLun
                              ,getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun()) ;
    }

    public void setCopyAndReplaceAbort(int beCopiedLogicalChannelNumber,int beCopiedScsiId,int beCopiedScsiLun)
        throws AgentException,EIException {
        // Sends the same six values in the same order as setCopyAndReplace, so an abort names the
        // same pair of drives.
        device.setDiskCopyAndReplaceAbort(beCopiedLogicalChannelNumber,beCopiedScsiId,beCopiedScsiLun
                              ,getChannel().getLogicalChannelNumber(),getScsiID(),getScsiLun()) ;
    }
    public void setGlobalSpare() throws AgentException,EIException {
        // Sends 0 as the first argument, where deleteSpare sends -1 and setLocalSpareDrive sends a
        // logical drive ID.
        device.addSpareDisk(0,this) ;
    }
    public void setLocalSpareDrive(int logicalDriveId) throws AgentException,EIException {
        device.addSpareDisk(logicalDriveId,this) ;
    }
    /**
     *    Set Media Scan on this disk
     *    @param  mode
     *    @param  scanRate
     */
    public void setMediaScan(int mode,int scanRate)
        throws AgentException,EIException {
        // mode and scanRate are passed to the device unchecked.
        device.setDiskMediaScan(this,mode,scanRate) ;
    }
    /**
     *     Abort Media Scan on this disk
     */
    public void setMediaScanAbort() throws AgentException,EIException {
        device.setDiskMediaScanAbort(this) ;
    }
    /**
     *     Set reserved space, or remove it when remove is true
     */
    public void setReservedSpace(boolean remove)
       throws AgentException,EIException {

       // 0xff is the value sent to clear reserved space. It is sent as is when remove is true, and
       // also by the clearing call below.
       int reserveSpace = 0xff ;
       if(!remove) {
            // The list is fetched first, so a failed fetch leaves the disk as it was.
            if(reserveSpaceList == null) getReserveSpaceList() ;
            if(getIntValue("DriveReservedSpaceSize") != 0) //first call setDiskReserveSpace to remove the disk reserve space
                device.setDiskReserveSpace(getLogicalChannelNumber(),getScsiID(),getScsiLun(),0xff) ;
            // The requested value is byte 15 of the cached reserve space list plus one, so a
            // stored 3 sends 4.
            int i = tool.Tool.getInt(reserveSpaceList,15,1) ;
            reserveSpace = i + 1 ;
       }
       // One final request serves both paths: 0xff on remove, otherwise the value taken from the
       // list.
       device.setDiskReserveSpace(getLogicalChannelNumber(),getScsiID(),getScsiLun(),reserveSpace) ;
  }

    public String toString() {
        // Shows logical and physical channel, SCSI ID, slot and the numeric DriveStatus, not its
        // text.
        return( "Disk(L:"+getLogicalChannelNumber()+",P:"+getPhysicalChannelNumber()
              +",id:"+getScsiID()+",Slot:"+getSlotNumber()+", status:"+getDriveStatus()+")" );

    }
}
