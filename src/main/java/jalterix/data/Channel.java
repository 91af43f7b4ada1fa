/*
 * Exposes one controller channel record. The constructor hands the raw bytes and the "channel.def"
 * field layout to EIObject, and most getters look up a named field through that layout. Other
 * methods decode host ID bitmaps, IP entries and the MAC into usable forms, ask the owning Device
 * for world-wide names, or pass parameter and ID changes to the Device. Constants name channel
 * modes, channel types and the index values MAX, MIN, DEFAULT and CURRENT.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.util.ArrayList;

import tool.Tool;

public class Channel
    extends EIObject {
    /**
     * Mode values matching the cases in getChannelModeString; RCC is 0x200.
     */
    public static int DRIVE=0,HOST=1;
    public static int PCI=1,FIBER=2,PATA=3,SATA=4,Network=17;
    public static int RCC=512;

    public Channel(byte[] source,Device d){
	super(source,CHANNEL,"channel.def",d);
    }

    public int getChannelMode(){
	return getIntValue("channelmodeflags");
    }

    public String getChannelModeString(){
	String mode="";
        // The whole flag word is compared, so a value with any extra bit set, such as 3, falls
        // through to "Unknow".
        switch(getChannelMode()){
	case 0:
	    mode="Drive";
	    break;
	case 1:
	    mode="Host";
	    break;
	case 0x200:
	    mode="RCC";
	    break;
	default:
	    mode="Unknow";
	}
	return mode;
    }

    public int getChannelType(){
	return getIntValue("channeltype");
    }

    public String getCurrentTransferSpeed(){
	String rc="";
	// Codes not listed, such as 5 to 7, return an empty string.
	switch(getIntValue("CurrentNegotiatedTransferSpeed")){
	case 0:
	    rc="Link not detected";
	    break;
	case 1:
	    rc="Link detected - currently negotiating";
	    break;
	case 2:
	    rc="10Mb, half-duplex";
	    break;
	case 3:
	    rc="100Mb, half-duplex";
	    break;
	case 4:
	    rc="1Gb, half-duplex";
	    break;
	case 8:
	    rc="10Mb, full-duplex";
	    break;
	case 9:
	    rc="100Mb, full-duplex";
	    break;
	case 10:
	    rc="1Gb, full-duplex";
	    break;
	case 255:
	    rc="Link detected but negotiation failed";
	    break;
	}
	return rc;
    }

    public int getCurrentXferClock(){
	return getIntValue("CurrentSync.TransferPeriod");
    }

    public int getCurrentXferOffset(){
	return getIntValue("CurrentSync.TransferOffset");
    }

    public int getCurrentXferWidth(){
	return getIntValue("CurrentDataTransferWidthIndex");
    }

    public int getDefaultTagCount(){
	return getIntValue("DefaultTagCount");
    }

    public int getDefaultXferClock(){
	return getIntValue("DefaultSync.TransferPeriod");
    }

    public int getDefaultXferOffset(){
	return getIntValue("DefaultSync.TransferOffset");
    }

    public int getDefaultXferWidth(){
	return getIntValue("DefaultDataTransferWidthIndex");
    }

    public int getDriveHostMode(){
	// Only bit 0 is kept, so 1 means host and 0 drive, whatever other flag bits are set.
	return getIntValue("channelmodeflags")&1;
    }

    public int getFiberHostIDBase(){
	// The field is shifted right 5 and multiplied by 16; for example, 0x40 gives base 32. Only the
	// low 6 bits of the type are compared, as in getHostIdList.
	if((getChannelType()&0x3f)==FIBER){
	    // The field is shifted right 5 and times 16. For example, 0x40 gives base 32. Only the low
	    // 6 bits of the type are compared, as in getHostIdList.
	    return (getIntValue("FibreHostChannelIDBase")>>5)*16;
	}else{
	    return 0;
	}
    }

    /**
     * Reads two bytes of the ID bitmap, bytes 0-1 for the primary or bytes 2-3 for the secondary,
     * and lists each set bit as an ID, lowest bit first. The first byte covers IDs 0-7 and the
     * second 8-15, and fibre channels add the host ID base. With base 32 and a first byte of 0x05,
     * the IDs are 32 and 34.
     */
    public int[] getHostIdList(boolean primary){
	ArrayList ids=new ArrayList();
	int one;
	int base=0;
	if((getChannelType()&0x3f)==FIBER){
	    base=getFiberHostIDBase();
	}

        // The bitmap needs at least four bytes, or the secondary read throws.
        byte[] bitmap=getByteValue("ChannelSCSIIDBitmap");
	int stByte=(primary)?0:2;
	for(int l=0;l<2;l++){
	    one=bitmap[stByte];
	    for(int i=0;i<8;i++){
		if((one&1)==1) ids.add(new Integer(i+l*8+base));
		one>>=1;
	    }
	    stByte++;
	}
	int[] rc=new int[ids.size()];
	for(int i=0;i<ids.size();i++){
	    rc[i]=((Integer)ids.get(i)).intValue();
	}
	return rc;
    }

    public long getIDBitmap(){
	return getLongValue("ChannelSCSIIDBitmap");
    }

    public long getIDBitmapScan(){
	return getLongValue("BitmapofSCSIIDswhicharenottobescannedbyFW");
    }

    public int getIPAssignMechs(){
	return getIntValue("SupportedDynamicIPAssignmentMechanisms");
    }

    /**
     * Returns the IP address block and fills mechList with one Integer per dynamic mechanism byte.
     * Dynamic assignment is checked first, then static entries. With neither, a 12-byte zero block
     * is returned, so the IP, mask and gateway helpers, which read offsets 0, 4 and 8, print
     * 0.0.0.0.
     */
    public byte[] getIPEntry(ArrayList mechList){
	byte[] rc=null;
	int len=0,off=0;
	if((len=getIntValue("DynamicIPAssignmentMechanismListLength"))>0){
	    off=getIntValue("DynamicIPAssignmentMechanismListOffset");
	    // Each mechanism is one byte read from the raw source record at the list offset plus its
	    // index.
	    for(int i=0;i<len;i++) mechList.add(new Integer(
		                    Tool.getInt(source,off+i,1)));
	    len=getIntValue("Dynamically-assignedIPAddressListLength");
	    off=getIntValue("Dynamically-assignedIPAddressListOffset");
	    rc=Tool.getByte(source,off,len);
	}else if((len=getIntValue("StaticIPAddressEntryListLength"))>0){
	    off=getIntValue("StaticIPAddressEntryListOffset");
	    len=getIntValue("StaticIPAddressEntryListLength");
	    rc=Tool.getByte(source,off,len);
	}else{
	    rc=new byte[12];
	}
	return rc;
    }

    public String getIPGateString(byte[] IPEntry){
	return toIPFormat(IPEntry,8);
    }

    public String getIPMaskString(byte[] IPEntry){
	return toIPFormat(IPEntry,4);
    }

    public String getIPString(byte[] IPEntry){
	return toIPFormat(IPEntry,0);
    }

    public int getLogicalChannelNumber(){
	return getIntValue("logicalchannelnumber");
    }

    /**
     * Each of the six bytes becomes two hex digits, one per nibble, so the sign never leaks in.
     * 0x0A becomes "0A", and the result is 12 uppercase characters.
     */
    public String getMacHexString(){
	StringBuffer rc=new StringBuffer();
	byte[] mac=getByteValue("chipmacaddress");
	for(int i=0;i<6;i++){
	    rc.append(Integer.toHexString((mac[i]&0xf0)>>4));
	    rc.append(Integer.toHexString((mac[i])&0xf));
	}
	return rc.toString().toUpperCase();
    }

    public int getMaxSupportLun(){
	return getIntValue("MaxSupportedSCSILUNperID");
    }

    public int getMaxSupportSCSIID(){
	return getIntValue("MaxSupportedSCSIID");
    }

    public int getMaxTagCount(){
	return getIntValue("MaximumTagCount");
    }

    public int getMaxXferClock(){
	return getIntValue("MaximumSync.TransferPeriod");
    }

    public int getMaxXferOffset(){
	return getIntValue("MaximumSync.TransferOffset");
    }

    public int getMaxXferWidth(){
	return getIntValue("MaximumDataTransferWidthIndex");
    }

    public int getMinXferClock(){
	return getIntValue("MininumSync.TransferPeriod");
    }

    public int getMinXferOffset(){
	return getIntValue("MininumSync.TransferOffset");
    }

    public int getMinXferWidth(){
	return getIntValue("MinimumDataTransferWidthIndex");
    }

    public int getNetChannelMode(){
	return getIntValue("netchannelmodeflags")&1;
    }

    public int getPhysicalChannelNumber(){
	return getIntValue("physicalchannelnumber");
    }

    public int getSupportTransferSpeed(){
	return getIntValue("SupportedTransferSpeed");
    }

    public boolean getTerminatorEnable(){
	// Bit 1 of the ChannelModeFlags field; any nonzero result counts as enabled.
	return (getIntValue("ChannelModeFlags")&2)>0;
    }

    public String getWwnn(){
	String wwnn="";
	try{
	    // Asks the Device for this logical channel's identifiers with argument 1 and takes column
	    // 1 of the first row. A null result or any exception leaves an empty string.
	    String[][] ids=device.getHostIdentifier(getLogicalChannelNumber(),
		                           1);
	    if(ids!=null){
		wwnn=ids[0][1];
	    }
	}catch(Exception ex){}
	return wwnn;
    }

    public String getWwpn(){
	String wwpn="";
        try{
	    // Same lookup as getWwnn, but takes column 2 of the first row; failures also give an empty
	    // string.
	    String[][] ids=device.getHostIdentifier(getLogicalChannelNumber(),
		                           1);
	    if(ids!=null){
		wwpn=ids[0][2];
	    }
	}catch(Exception ex){}
	return wwpn;
    }

    /**
     * set channel parameter.
     * @param index parameter index.
     * @param mask  bit mask of the value.
     * @param value new value.
     **/

    public void setChannelParameter(int index,int mask,int value)
    throws AgentException,EIException{
	device.setChannelParameter(this,index,mask,value);
    }

    /**
     * set scsi id for primary/secondary controller.
     * @param pid the ids of primary controller.
     * @param sid the ids of secondary controller.
     **/

    public void setScsiId(int[] pid,int[] sid)
    throws AgentException,EIException{
	device.setChannelScsiIds(this,pid,sid);
    }

    /**
     * Formats four bytes from offset as a dotted quad, masking each byte to 0-255 so 0xC0 prints
     * 192. A null or empty entry gives an empty string, but an entry shorter than offset+4 throws.
     */
    private String toIPFormat(byte[] IPEntry,int offset){
	if(IPEntry==null || IPEntry.length==0)return "";

        StringBuffer buf=new StringBuffer();
	for(int i=0;i<4;i++){
	    buf.append(Integer.toString(IPEntry[i+offset]&0xff));
	    if(i!=3)buf.append(".");
	}
	return buf.toString();
    }

    public String toString(){
	// Prints the logical and physical numbers and the raw type and mode values, for example
	// Channel(L:0,P:1,type:2,mode:1).
	return new StringBuffer().append("Channel(L:").append(getLogicalChannelNumber())
		                 .append(",P:")
		                 .append(getPhysicalChannelNumber())
				 .append(",type:")
				 .append(getChannelType())
				 .append(",mode:")
				 .append(getChannelMode())
				 .append(")").toString();
    }
    public static int SCSI=0x0000;
    public static final int MAX=0;
    public static final int MIN=1;
    public static final int DEFAULT=2;
    public static final int CURRENT=3;
}
