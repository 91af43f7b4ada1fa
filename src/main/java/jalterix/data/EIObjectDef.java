package jalterix.data;

/** One parsed definition file: the keys and their offset, length and set index. */
public class EIObjectDef {
	public String[] keys;
	public int[][] values;

	public EIObjectDef(String[] keys, int[][] values) {
		this.keys = keys;
		this.values = values;
	}
}
