/*
 * Reads rebuild-priority indexes through the "page41.def" layout: current, default and supported
 * minimum and maximum. It also returns the raw mode and write-verify flags undecoded.
 */
package jalterix.data;

import jalterix.Device;

public class PAGE41 extends EIObject{

	public PAGE41(){
	  defFile = "page41.def";
	  this.dataIndex = PAGE41;
	  initKeys();
	}


	public PAGE41(byte[] bytes,Device dev){
	  super(bytes,PAGE41,"page41.def",dev);
	}

	public int getCurrentRebuildPriIndex() {
	  return getIntValue("CurrentRebuildPriorityIndex");
	}

	public int getDefaultRebuildPriIndex() {
	  return getIntValue("DefaultRebuildPriorityIndex");
	}

	public int getMaxRebuildPriIndex(){
	  return getIntValue("MaximumSupportedRebuildPriorityIndex") ;
	}

	public int getMinRebuildPriIndex(){
	  return getIntValue("MimimumSupportedRebuildPriorityIndex");
	}

	public long getMode(){
	  return getLongValue("ModeFlags");
	}

	public int getWriteVeriMode(){
	  return getIntValue("Write-VerifyModeFlags");
	}



}
