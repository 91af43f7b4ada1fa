package jalterix.data;

import jalterix.Device;

/**
 * Page 62, read at data index 9 with the layout from "page62.def".
 */
public class PAGE62 extends EIObject{

	public PAGE62(byte[] bytes,Device dev){
	  super(bytes,PAGE62,"page62.def",dev);
	}

}
