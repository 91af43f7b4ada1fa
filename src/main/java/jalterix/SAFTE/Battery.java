/*
 * Wraps a generic SAFTE device record as a battery and turns its status byte into readable text.
 * The constructor copies the source device's raw data, descriptor and unit, then parses the
 * fields.
 */
package jalterix.SAFTE;

public class Battery
    extends SAFTEDevice{

    public Battery(SAFTEDevice sd){
        super(sd.rawData,sd.descriptor,sd.safteUnit);
	parseFields();
    }

    /**
     * Bits are checked in priority order: bit 7 means absent, bit 6 disabled and bit 0 faulty.
     * Otherwise bit 1 sets isCharging and bits 2-3 choose the charge suffix. For example, status
     * 0x06 gives "Battery charging ON(battery not fully charged)".
     */
    public String getStatusString(){
        String rc=null;
	if(((status>>7)&1)==1){
	    rc="Battery is NOT Present";
	}else if(((status>>6)&1)==1){
	    rc="Battery-backup is disabled";
	}else if((status&1)==1){
	    rc="Battery malfunctioning";
	}else{
	    if(((status>>1)&1)==1){
	        rc="Battery charging ON";
	        isCharging=true;
	    }else{
	        rc="Battery charging OFF";
	        isCharging=false;
	    }
	    int s=(status>>2)&3;
	    switch(s){
	    case 0x00:
	        rc+="(battery fully charged)";
	        break;
	    case 0x01:
	        rc+="(battery not fully charged)";
	        break;
	    case 0x02:
	        rc+="(battery charge critically low)";
	        break;
	    case 0x03:
	        rc+="(battery completely drained)";
	        break;
	    }
	}
        return rc;
    }
    /**
     * Set only as a side effect of getStatusString, and left unchanged when bit 7, 6 or 0 is set.
     */
    public boolean isCharging;
}
