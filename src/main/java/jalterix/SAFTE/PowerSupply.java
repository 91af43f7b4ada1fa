/*
 * Power-supply view of a SAFTE device whose status text is picked by bit priority: bit 7 not
 * present, bit 6 off, bit 0 malfunctioning, otherwise normal.
 */
package jalterix.SAFTE;

public class PowerSupply
    extends SAFTEDevice{
    public PowerSupply(SAFTEDevice sd){
        super(sd.rawData,sd.descriptor,sd.safteUnit);
	parseFields();
    }
    public String getStatusString(){
        String rc=null;
	if(((status>>7)&1)==1){
	    rc="Power supply is Not Present";
	}else if(((status>>6)&1)==1){
	    rc="Power supply is OFF";
	}else if((status&1)==1){
	    rc="Power supply malfunctioning";
	}else{
	    rc="Power supply functioning normally";
	}
        return rc;
    }
}
