package jalterix;

/**
 * A failed agent request: the reply status (e.g. 345 wrong lock password, 347 protocol version
 * not supported, 349 unknown device) and the request's opcode. 901 and 902 are raised on this
 * side: cancelled or interrupted, and connection down.
 */
public class AgentException extends Exception {
	public int status;
	public int opcode;

	public AgentException(int status, int opcode) {
		super("agent status " + status + " for opcode 0x" + Integer.toHexString(opcode));
		this.status = status;
		this.opcode = opcode;
	}
}
