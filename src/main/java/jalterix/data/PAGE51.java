/*
 * Exposes the raw redundant-controller configuration value read through the "page51.def" layout.
 */
package jalterix.data;

import jalterix.Device;

public class PAGE51 extends EIObject{

	public PAGE51(){
	  this.defFile = "page51.def";
	  this.dataIndex = PAGE51;
	  initKeys();
 	}


	public PAGE51(byte[] bytes,Device dev){
	  super(bytes,PAGE51,"page51.def",dev);
	}

	public int getRControllerConfig() {
	  return getIntValue("RedundantControllerConfiguration");
	}



}
