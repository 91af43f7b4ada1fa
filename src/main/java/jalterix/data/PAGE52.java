/*
 * Reads the current redundant-controller configuration and mode through the "page52.def" layout.
 */
package jalterix.data;

import jalterix.Device;

public class PAGE52 extends EIObject{

	public PAGE52(){
		this.defFile = "page52.def";
		this.dataIndex = PAGE52;
		initKeys();
	}


	public PAGE52(byte[] bytes,Device dev){
	  super(bytes,PAGE52,"page52.def",dev);
	}


	/**
	 * Redundancy counts as off when the configuration is 0 or its low three bits are all set. So
	 * 0x07 and 0x0F give false, while 0x01 gives true.
	 */
	public boolean enableRedundant(){
	  int redundant = getIntValue("CurrentRedundantControllerConfiguration");
	  if(redundant == 0 || (redundant & 0x07) == 0x07){
		return false;
	  }
	  return true;
	}

	public int getCurrentRedundantConCfg() {
	  return getIntValue("CurrentRedundantControllerConfiguration");
	}


	public int getCurrentRedundantConMode() {
	  return getIntValue("CurrentRedundantControllerModeFlags");
	}



}
