package jalterix.SAFTE;

import tool.Tool;

/**
 * One device of a SAFTE unit, from its device descriptor reply: the device ID at 8, the type
 * code at 10 (FAN, POWER_SUPPLY, TEMPERATURE_SENSOR, BATTERY, VOLTAGE_SENSOR), the data format
 * revision at 12 and 13, the length of its configuration bytes (DDCIO) at 14 and those bytes
 * from 16. A device status reply holds the status byte at 24 and the reading at 32.
 */
public class SAFTEDevice
    extends Target{
    public static final int POWER_SUPPLY=0x02,FAN=0x03,TEMPERATURE_SENSOR=0x04,BATTERY=0x0b,
                            VOLTAGE_SENSOR=0x12;
    public SAFTEUnit safteUnit;
    public int typeCode,
               status;
    public byte[] DDCIO;
    public byte dataFormatRevMaj,
                dataFormatRevMin;
    public SAFTEDevice(byte[] rd,int d,SAFTEUnit su){
        super(rd,d);
	safteUnit=su;
    }
    public void parseFields(){
        typeCode=Tool.getInt(rawData,10,2);
	dataFormatRevMaj=rawData[12];
	dataFormatRevMin=rawData[13];
	DDCIO=Tool.getByte(rawData,16,Tool.getInt(rawData,14,2));
    }
    public void parseStatus(byte[] buf){
        status=buf[24]&0xff;
    }
}
