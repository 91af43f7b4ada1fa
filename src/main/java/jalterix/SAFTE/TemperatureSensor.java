/*
 * Temperature-sensor view of a SAFTE device. parseFields reads a scale factor from the descriptor
 * data, and parseStatus converts the raw reading to degrees Celsius. The getters turn the status
 * bits and the value into text.
 */
package jalterix.SAFTE;

import tool.Tool;

public class TemperatureSensor
    extends SAFTEDevice{
    public int tempUnit;
    public float temp;
    public TemperatureSensor(SAFTEDevice sd){
        super(sd.rawData,sd.descriptor,sd.safteUnit);
	parseFields();
	dataFormatRevMaj=0;
	dataFormatRevMin=1;
    }
    public String getDeviceValueString(){
        String rc="";
	// Readings of 0 degrees or below produce an empty string.
	if(temp>0){
	    rc=new StringBuffer().append(Float.toString(temp)).append(" C").toString();
	}
	return rc;
    }
    public String getStatusString(){
        String rc="";
	if(((status>>7)&1)==1){
	    rc="Temp. sensor is NOT present";
	}else if(((status>>6)&1)==1){
	    rc="Temp. Sensor is NOT Activated";
	}else if((status&1)==1){
	    rc="Temp. Sensor malfunctioning";
	}else{
	    // Bits 1-3 give the condition; codes 1, 6 and 7 match no case and leave the text empty.
	    int sts=(status>>1)&7;
	    switch(sts){
	    case 2:
	        rc="Cold Temp. Warning";
		break;
	    case 3:
	        rc="Hot Temp. Warning";
		break;
	    case 4:
	        rc="Cold Temp. Limit Exceeded";
		break;
	    case 5:
	        rc="Hot Temp. Limit Exceeded";
		break;
	    case 0:
		rc="Temp. within safe range";
		break;
	    }
	}
        return rc;
    }
    public float getTemp(){
        // A value of exactly -1 is reported as 0.
        float ts=temp;
	if(ts==-1)ts=0;
	return ts;
    }
    public void parseFields(){
        super.parseFields();
	tempUnit=Tool.getInt(DDCIO,4,4);
    }
    public void parseStatus(byte[] buf){
        super.parseStatus(buf);
        temp=Tool.getInt(buf,32,4);
        // The raw value times the unit, divided by 1000, is treated as kelvin and shifted by 273,
        // computed in float. Raw 300 with unit 1000 gives 27.0.
        temp=temp*tempUnit/1000-273;
    }
}
