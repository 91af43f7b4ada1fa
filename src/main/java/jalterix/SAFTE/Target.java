package jalterix.SAFTE;

/**
 * A general target's reply (CreateGeneralTargetCmd): rawData is the whole reply, its 8-byte
 * response head first, and descriptor the number of the logical unit or device it describes.
 */
public abstract class Target{
    public byte[] rawData;
    public int descriptor;
    public Target(byte[] rawData,int descriptor){
        this.rawData=rawData;
	this.descriptor=descriptor;
    }
    public abstract void parseFields();
    public abstract void parseStatus(byte[] buf);
}
