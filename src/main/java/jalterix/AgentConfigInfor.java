package jalterix;

/** The agent's own settings, as getConfigInfor (0x66) reads and saveConfigInfor (0x67) writes. */
public class AgentConfigInfor {
	public boolean ssl;
	public int listenPort;
	public byte[] autoIP;
	public int autoPort;
	public int pull;

	public AgentConfigInfor(boolean ssl, int listenPort, byte[] autoIP, int autoPort, int pull) {
		this.ssl = ssl;
		this.listenPort = listenPort;
		this.autoIP = autoIP;
		this.autoPort = autoPort;
		this.pull = pull;
	}
}
