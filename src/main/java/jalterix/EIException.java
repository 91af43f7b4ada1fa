package jalterix;

/**
 * A controller-level error: the agent passed the command through, but the controller's EI
 * status in the reply is not good.
 */
public class EIException extends Exception {
	public int status;

	public EIException(int status) {
		super("controller status 0x" + Integer.toHexString(status));
		this.status = status;
	}
}
