/*
 * Callback for agent shutdown/reset and update notices, given the opcode and the update type.
 */
package jalterix;

public interface NotifyHandler {
	public void notifyCall(int opCode, int updateCode);
}
