/*
 * Keeps fetched data by integer key. addData stores any object under a key and replaces what was
 * there, and the two getters cast the value back, so callers must use the getter that matches what
 * was stored under that key.
 */
package jalterix.data;

import java.util.ArrayList;
import java.util.HashMap;

public class DataManager{
    public static int PAGE00=0x0001,
                      PAGE18=0x0002,
		      PAGE21=0x0003,
		      PAGE31=0x0004,
		      PAGE41=0x0005,
		      PAGE51=0x0006,
		      PAGE52=0x0007,
		      PAGE61=0x0008,
		      PAGE62=0x0009,
		      CHANNELS=0x000a,
		      DISKS=0x000b,
		      LOGICAL_DRIVES=0x000c,
		      LOGICAL_VOLUMES=0x000d,
		      PERIPHERAL_DEVICE_STATUS=0x000e;

    public DataManager(){
	database = new HashMap();
    }

    public void addData(int who,Object data){
        database.put(new Integer(who),data);
    }

    public EIObject getEIObject(int who){
        // Returns null for a key never added, and throws ClassCastException if the key holds a
        // list or other non-EIObject value.
        return (EIObject)database.get(new Integer(who));
    }

    public ArrayList getEIObjects(int who){
        return (ArrayList)database.get(new Integer(who));
    }

    HashMap database;

}
