package jalterix.data;

import jalterix.Device;

/**
 * Page 31, read at data index 4 with the layout from "page31.def".
 */
public class PAGE31 extends EIObject{

	public PAGE31(byte[] bytes,Device dev){
	  super(bytes,PAGE31,"page31.def",dev);
	}

}
