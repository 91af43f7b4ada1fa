/*
 * Fan view of a SAFTE device. parseFields reads an RPM multiplier from the descriptor data,
 * parseStatus reads the raw speed from a status buffer and scales it, and the getters format the
 * speed or turn the status bits into text.
 */
package jalterix.SAFTE;

import tool.Tool;

public class Fan
    extends SAFTEDevice{
    public int rpmUnit;
    public float rpm;
    public Fan(SAFTEDevice sd){
        super(sd.rawData,sd.descriptor,sd.safteUnit);
	parseFields();
	dataFormatRevMaj=0;
	dataFormatRevMin=1;
    }
    public String getDeviceValueString(){
        String rc="";
	// A value of exactly -1 counts as no reading: this getter returns an empty string for it, and
	// getRPM returns 0.
	if(rpm!=-1){
	    rc=new StringBuffer().append(Float.toString(rpm)).append(" RPM").toString();
	}
	return rc;
    }
    public float getRPM(){
        float ts=rpm;
	if(ts==-1)ts=0;
	return ts;
    }
    public String getStatusString(){
        String rc=null;
	if(((status>>7)&1)==1){
	    rc="Fan is Not Present";
	}else if(((status>>6)&1)==1){
	    rc="Fan is OFF";
	}else if((status&1)==1){
	    rc="Fan malfunctioning";
	}else{
	    rc="Fan functioning normally";
	}
        return rc;
    }
    public void parseFields(){
        super.parseFields();
	rpmUnit=Tool.getInt(DDCIO,4,4);
    }
    public void parseStatus(byte[] buf){
        super.parseStatus(buf);
	// The raw speed is the 4-byte field at offset 32 of the status buffer. A unit of 0 leaves it
	// unscaled; raw 30 with unit 100 gives 3000 RPM.
	rpm=Tool.getInt(buf,32,4);
	if(rpmUnit!=0){
	    rpm*=rpmUnit;
	}
    }
}
