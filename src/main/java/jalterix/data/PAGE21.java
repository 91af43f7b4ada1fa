/*
 * Reads serial-port baud-rate indexes through the "page21.def" layout. The current index sits
 * between the minimum and maximum supported indexes.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

public class PAGE21 extends EIObject{

	public PAGE21(){
	  this.defFile = "page21.def";
	  this.dataIndex = PAGE21;
	  initKeys();
 	}


	public PAGE21(byte[] bytes,Device dev){
	  super(bytes,PAGE21,"page21.def",dev);
	}

	public int getCurrentBaudRateIndex() {
	  return getIntValue("CurrentBaudrateIndex");
	}

	public int getMaxBaudRateIndex(){
	  return getIntValue("MaximumSupportedBaudrateIndex");
	}

	public int getMinBaudRateIndex(){
	  return getIntValue("MimimumSupportedBaudrateIndex");
	}

	public long getMode(){
	  return getLongValue("ModeFlags");
	}

	/**
	 * Forwards both indexes to the device; it reads nothing from this page's data.
	 */
	public void setBaudrate(int portIndex,int baudrateIndex)throws AgentException, EIException{
	  device.setRs232Baudrate(portIndex,baudrateIndex);
	}






}
