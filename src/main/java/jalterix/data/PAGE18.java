package jalterix.data;

import jalterix.Device;

/**
 * Page 18 (page 1, subpage 8), read at data index 2 with the layout from "page18.def": the
 * controller's model and name.
 */
public class PAGE18 extends EIObject{

	public PAGE18(byte[] bytes,Device dev){
	  super(bytes,PAGE18,"page18.def",dev);
	}

	public String getControllerName(){
	  // trim drops the zero padding of the fixed-width field.
	  return getStringValue("ControllerName").trim();
	}

	public String getModelName(){
	  return getStringValue("ModelName").trim();
	}

}
