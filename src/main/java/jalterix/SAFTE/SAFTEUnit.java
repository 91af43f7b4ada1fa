/*
 * Parses the header record of a SAFTE unit from raw bytes. Capability and attribute words sit at
 * fixed offsets, while the type code and four strings are each reached through a 2-byte offset
 * stored in the header. The type code decides which extra fields are read and how toString names
 * the unit. The unit reports no status, so parseStatus does nothing.
 */
package jalterix.SAFTE;

import tool.Tool;

public class SAFTEUnit
    extends Target{
    public int capabilities,    // capability bitmap
               attributes,      // Attributes
	       typeCode,
	       channelNum,
	       deviceID,
	       controllerState;
    public String vendor,
                  logicalUnitIDString,
		  HWRev,
		  SWRev;
    public SAFTEUnit(byte[] rd,int d){
        super(rd,d);
	parseFields();
    }
    public void parseFields(){
        int off,len;
	capabilities=Tool.getInt(rawData,24,2);
	attributes=Tool.getInt(rawData,26,2);
        // Each offset points to a block whose 2-byte length sits 8 bytes in and whose data starts
        // 10 bytes in. The type code is read 2 bytes past that length.
        off=Tool.getInt(rawData,42,2);
        len=Tool.getInt(rawData,off+8,2);
	typeCode=Tool.getInt(rawData,off+8+2+2,2); // variable length,hard to parse

	// Further parsing of code specific data
	if(typeCode==1 || typeCode==4){ // management device
	  // Types 1 and 4 carry a channel number and device ID, and type 2 carries a one-byte
	  // controller state; for any other type these fields stay 0.
	  channelNum=Tool.getInt(rawData,off+8+2+4,2);
	  deviceID=Tool.getInt(rawData,off+8+2+6,2);
	}else if(typeCode==2){	    // controller peripheral
	  controllerState=Tool.getInt(rawData,off+8+2+4,1);
	}

	// Vendor string
        off=Tool.getInt(rawData,44,2);
        len=Tool.getInt(rawData,off+8,2);
        // The string takes exactly len bytes decoded with the platform default charset. An offset
        // or length past the end of rawData throws.
        vendor=new String(rawData,off+8+2,len);

	// Logical Unit ID string
        off=Tool.getInt(rawData,46,2);
        len=Tool.getInt(rawData,off+8,2);
        logicalUnitIDString=new String(rawData,off+8+2,len);

	// Hardware revision string
        off=Tool.getInt(rawData,48,2);
        len=Tool.getInt(rawData,off+8,2);
        HWRev=new String(rawData,off+8+2,len);

	// Software revision string
        off=Tool.getInt(rawData,50,2);
        len=Tool.getInt(rawData,off+8,2);
        SWRev=new String(rawData,off+8+2,len);
    }
    public void parseStatus(byte[] buf){
        // SAFTE Unit does not have status
    }
    public String toString(){
        String rc=null;
	switch(typeCode){
	default:
	    rc="VENDOR_DEVICE";
	    break;
	case 0x01:
	    rc="SAFTE_MANAGEMENT_DEVICE";
	    break;
	case 0x02:
	    rc="CONTROLLER_PERIPHERAL_DEVICE";
	    // Bit 1 of the controller state marks a redundant controller.
	    if(((controllerState>>1)&1)==1){
	        rc+="(Redundant)";
	    }
	    break;
	case 0x03:
	    rc="CUSTOMABLE_I2C_PERIPHERAL_DEVICE";
	    break;
	case 0x04:
	    rc="SES_MANAGEMENT_DEVICE";
	    break;
	}
	return rc;
    }
}
