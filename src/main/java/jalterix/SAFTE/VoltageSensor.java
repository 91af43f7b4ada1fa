/*
 * Voltage-sensor view of a SAFTE device. parseFields reads the scale and a level word from the
 * descriptor data, parseStatus scales the raw reading to volts, and the getters turn the status
 * bits and value into text.
 */
package jalterix.SAFTE;

import tool.Tool;

public class VoltageSensor
    extends SAFTEDevice{
    public int level;
    public int voltageUnit; // scale is mV
    public float curVoltage;

    public VoltageSensor(SAFTEDevice sd){
        super(sd.rawData,sd.descriptor,sd.safteUnit);
	parseFields();
    }

    public String getDeviceValueString(){
        String rc="";
	// Only positive voltages produce text; zero or negative readings return an empty string.
	if(curVoltage>0){
	    rc=new StringBuffer().append(Float.toString(curVoltage)).append(" V").toString();
	}
	return rc;
    }

    public String getStatusString(){
        String rc="";
	if(((status>>7)&1)==1){
	    rc="Voltage sensor is NOT present";
	}else if(((status>>6)&1)==1){
	    rc="Voltage Sensor is NOT Activated";
	}else if((status&1)==1){
	    rc="Voltage Sensor malfunctioning";
	}else{
	    // Bits 1-3 select the condition; codes 1, 6 and 7 match no case and leave the empty
	    // string.
	    int sts=(status>>1)&7;
	    switch(sts){
	    case 2:
	        rc="Low Voltage Warning";
		break;
	    case 3:
	        rc="High Voltage Warning";
		break;
	    case 4:
	        rc="Low Voltage Limit Exceeded";
		break;
	    case 5:
	        rc="High Voltage Limit Exceeded";
		break;
	    case 0:
		rc="Voltage within acceptable range";
		break;
	    }
	}
        return rc;
    }
    public float getVoltage(){
        float ts=curVoltage;
	// A value of exactly -1 is reported as 0.
	if(ts==-1)ts=0;
	return ts;
    }
    public void parseFields(){
        super.parseFields();
	voltageUnit=Tool.getInt(DDCIO,4,4);
	level=Tool.getInt(DDCIO,8,4);
    }
    public void parseStatus(byte[] buf){
        super.parseStatus(buf);
        curVoltage=Tool.getInt(buf,32,4);
        // The raw value times the unit is divided by 1000 in float, so raw 12000 with unit 1 gives
        // 12.0 V.
        curVoltage=curVoltage*voltageUnit/1000;
    }
}
