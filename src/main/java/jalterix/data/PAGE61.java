/*
 * Reads host queue-depth limits and LUN-per-ID settings through the "page61.def" layout. Queue
 * counts are returned raw, and each LUN field is decoded from an exponent.
 */
package jalterix.data;

import jalterix.Device;

public class PAGE61 extends EIObject{

	public PAGE61(){
	  this.defFile = "page61.def";
	  this.dataIndex = PAGE61;
	  this.initKeys();
	}


	public PAGE61(byte[] bytes,Device dev){
	  super(bytes,PAGE61,"page61.def",dev);
	}


	public int getCurrentHostQueCount(){
		return getIntValue("CurrentMaximumHostQueuedIOCount");
    }

	/**
	 * A stored value v of 0 means 0 LUNs; otherwise the count is 2^(v-1), so v = 4 gives 8. The
	 * default, maximum and minimum getters below decode the same way.
	 */
	public int getCurrentLuns(){
		int v = getIntValue("CurrentLUNsperHostSCSIID");
		return 0==v? 0 : 1<<(v-1);
    }

	public int getDefaultHostQueCount(){
		return getIntValue("DefaultMaximumHostQueuedIOCount");
    }

	public int getDefaultLuns(){
		int v = getIntValue("DefaultLUNsperHostSCSIID");
		return 0==v? 0 : 1<<(v-1);
    }

	public int getMaxHostQueCount(){
		return getIntValue("MaximumSupportedMaximumHostQueuedIOCount");
    }

	public int getMaxLuns(){
    	int v = getIntValue("MaximumLUNsperHostSCSIID");
    	return 0==v? 0 : 1<<(v-1);
    }

	public int getMinHostQueCount(){
    	return getIntValue("MinimumSupportedMaximumHostQueuedIOCount");
    }

	public int getMinLuns(){
    	int v = getIntValue("MinimumLUNsperHostSCSIID");
    	return 0==v? 0 : 1<<(v-1);
    }
  	public long getMode(){
    	return getLongValue("ModeFlags");
	}


}
