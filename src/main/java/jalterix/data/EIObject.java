/*
 * Gives byte-record data types access to their fields by name. Each subclass passes a data index
 * and a definition file name. The first object of that index parses the file into parallel arrays
 * of field names and (offset, length, order) triples. The parsed layout is stored in a static map
 * by data index, so later objects of the same type reuse those arrays without reading the file
 * again. Getters find a field by a case-insensitive name search and decode its bytes from source,
 * optionally shifted by an extra offset, and the Device reference is used to reload the record.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;

/**	EI Object Class.
 *  Base class for all data type in EI, the derived class describes its fields
 *  in a definition file under def/.
 */
public class EIObject{
    /**
     * Type codes passed as dataIndex. They also key the shared layout cache, so two types with one
     * code would share one layout.
     */
    public static final int PAGE00 = 1;
    public static final int PAGE18 = 2;
    public static final int PAGE21 = 3;
    public static final int PAGE31 = 4;
    public static final int PAGE41 = 5;
    public static final int PAGE51 = 6;
    public static final int PAGE52 = 7;
    public static final int PAGE61 = 8;
    public static final int PAGE62 = 9;

    public static final int CHANNEL = 10;
    public static final int DISK = 11;
    public static final int LOGICAL_DRIVE = 12;
    public static final int LOGICAL_VOLUME = 13;
    public static final int PERIPHERAL_DEVICE_STATUS = 14;
    public static final int EXTENDED_LUN_MAP_DESCRIPTOR = 20;
    public static final int HOST_WWN_NAME_LABEL_DESCRIPTOR = 21;
    public static final int VALID_VALUE_LIST = 22;
    public static final int CONTROLLER_EVENT = 31;
    public static final int DRIVE_EVENT = 32;
    public static final int HOST_EVENT = 33;
    public static final int LD_EVENT = 34;
    public static final int GENERALIZED_TARGET_EVENT = 35;
    public static final int GENERAL_EVENT  = 36;
    public static final int SCHEDULE_DESCRIPTOR = 51;
    public static final int SCHEDULE_DESCRIPTOR_MEDIA_SCAN = 52;
    public static final int STATISTICS_CACHE = 61;
    public static final int STATISTICS_HOST_BLOCK_IO_REQUEST_SECTOR_COUNT = 62;

    public int dataIndex ;
    public byte[] source ;
    public Device device ;
    public String defFile ;
    /**
     * keys[i] names the field whose offset, length and order are in values[i]. Both are the arrays
     * stored in the cache and shared by every object with the same dataIndex, so writing into them
     * changes all of those objects.
     */
    String[] keys ;
    int[][] values ;                //0:offset,1:length,2:order

    /**
     * Layout cache keyed by Integer dataIndex, holding EIObjectDef values. An entry is added only
     * after a definition file has been read without an IOException.
     */
    static HashMap dataDef = new HashMap() ;

    public EIObject(byte[] source,int dataIndex,String defFile,Device device) {
        this.source = source ;
        this.defFile = defFile ;
        this.dataIndex = dataIndex ;
        this.device = device ;
        // The layout must be loaded before any getter runs. The no-argument constructor skips this
        // step and leaves keys and values null.
        initKeys() ;
    }

    public EIObject() {}
    public byte[]  getByteValue(int offset,int len) {
        // Reads raw bytes at a given position, for offsets that are stored inside the record
        // itself.
        byte[] rc = tool.Tool.getByte(source,offset,len) ;
        return rc  ;
    }
    public byte[] getByteValue(String key,int shift) {
        byte[] rc = null ;
        int index = getKeyIndex(key) ;
        int offset = values[index][0] ;
        int len = values[index][1] ;
        // shift is added to the field's defined offset, so a field at 16 read with shift 8 is
        // taken from 24.
        rc = tool.Tool.getByte(source,offset + shift,len) ;
        return rc ;
    }
    public byte[] getByteValue(String key) {
        return getByteValue(key,0) ;
    }
    public int getIntValue(String key,int shift) {
        int rc = 0 ;
        int index = getKeyIndex(key) ;

        int offset = values[index][0] ;
        int len = values[index][1] ;

        rc = tool.Tool.getInt(source,offset + shift,len) ;
        return rc ;
    }
    public  int getIntValue(String key) {
        return getIntValue(key,0) ;
    }
    public int getKeyIndex(String key) {
        int rc = -1 ;
        // Linear case-insensitive search in definition order, where the first match wins. An
        // unknown name gives -1, and the getters then fail with ArrayIndexOutOfBoundsException on
        // values[-1].
        for(int i=0;i<keys.length;i++)
            if(keys[i].equalsIgnoreCase(key)) {
                rc = i ;
                break ;
            }
        return rc ;
    }

    /** get value form keys values array,0: offset,1: length,2: order
     */
    public int getKeyValue(String key,int type) {
        int index = getKeyIndex(key) ;
        // type selects column 0 for offset, 1 for length or 2 for order.
        return values[index][type] ;
    }

    public long getLongValue(String key,int shift) {
        long rc = 0 ;
        int index = getKeyIndex(key) ;
        int offset = values[index][0] ;
        int len = values[index][1] ;

        rc = tool.Tool.getLong(source,offset + shift,len) ;
        return rc ;
    }
    public long getLongValue(String key) {
        return getLongValue(key,0) ;
    }
    public int getSetIndex(String key) {
        // Returns the order number set by a '*' prefix in the definition file, or 0 when the line
        // had none.
        return values[getKeyIndex(key)][2] ;
    }

    public String getStringValue(int offset,int len) {
        String rc = null ;
        // Decodes with the platform default charset.
        rc = new String(tool.Tool.getByte(source,offset,len)) ;
        return rc ;
    }
    public String getStringValue(String key,int shift) {
        String rc = null ;

        int index = getKeyIndex(key) ;
        int offset = values[index][0] ;
        int len = values[index][1] ;

        rc = new String(tool.Tool.getByte(source,offset + shift,len)) ;
        return rc ;
    }
    public String getStringValue(String key) {
        return getStringValue(key,0) ;
    }
    public void initKeys() {

        EIObjectDef def ;
        // A cached layout for this dataIndex is used directly, whatever defFile this object names.
        if((def = (EIObjectDef)dataDef.get(new Integer(dataIndex))) != null){
            keys = def.keys ;
            values = def.values ;
            return ;
        }

        // Scratch arrays hold up to 100 field definitions before being trimmed to the number
        // actually read.
        String[] tempKeys = new String[100] ;
        int[][] tempValues = new int[100][3] ;

        try {
          // The file is found relative to this class's package, under a def directory.
          BufferedReader in = new BufferedReader(
             new InputStreamReader(
                          EIObject.class.getResource("def/"+defFile).openStream()
                )
          );
          String s;
          int sIndex=0,offset,len,index=0,type;
          while ((s = in.readLine()) != null) {
              if(s.startsWith("//")) continue ;
              StreamTokenizer tokens = new StreamTokenizer(new StringReader(s));
              // Makes '*' an ordinary character, so it comes back as its own token and can mark an
              // order prefix.
              tokens.ordinaryChar('*');
              if( (type = tokens.nextToken()) == tokens.TT_EOF )
                    continue ;
              // A line such as "* 2 16 4 DriveSize" sets order 2, offset 16, length 4 and name
              // DriveSize. Without the '*', the first token is pushed back and read as the offset,
              // and order stays 0.
              if(type ==  '*'){
                  if( tokens.nextToken() == tokens.TT_EOF )
                      continue ;
                  sIndex = (int)tokens.nval;
              }else{
                  tokens.pushBack();
              }
              // A line that ends before offset, length and name are all read is dropped without
              // being stored.
              if( tokens.nextToken() == tokens.TT_EOF )
                    continue ;
              offset = (int)tokens.nval;
              if( tokens.nextToken() == tokens.TT_EOF )
                    continue ;
              len = (int)tokens.nval;
              if( tokens.nextToken() == tokens.TT_EOF )
                    continue ;
              String key = tokens.sval.trim();
              tempKeys[index] = key;
              tempValues[index][0] = offset;
              tempValues[index][1] = len;
              tempValues[index][2] = sIndex;
              index++;
              // Order is reset after each stored line, so a prefix applies only to the line that
              // carries it.
              sIndex=0;
              continue;
          }
          // Trims the scratch arrays to the number of fields read; the trimmed arrays are both
          // kept on this object and cached.
          keys = new String[index] ;
          values = new int[index][3] ;
          System.arraycopy(tempKeys,0,keys,0,index) ;
          System.arraycopy(tempValues,0,values,0,index) ;
          dataDef.put(new Integer(dataIndex),new EIObjectDef(keys,values)) ;
          in.close();
        } catch (IOException e) {
          // On an IOException the stack trace is printed, nothing is cached and keys stays null.
          // The next object of this type then tries to read the file again.
          e.printStackTrace();
       }
    }

    public EIObject refreshData()
            throws AgentException,EIException {
        // The refreshed record is whatever the device returns. This method assigns no fields of
        // this object itself.
        return device.refreshEIObjectData(this) ;
    }

    public void setDevice(Device dev) {
        // Replaces the device used by refreshData and by the Disk actions; the layout is not
        // reloaded.
        this.device = dev ;
    }
}
