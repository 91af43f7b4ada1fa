package Redundancy;

import java.net.Socket;
import java.util.ArrayList;

/**
 * Stand-in for the redundancy library's listener, with the callbacks
 * com.quadefen.Jnpc.JnpcRedundancy implements; Redundancy_2 says when each is called.
 */
public interface RedandantListener {

	int clientRecv(Socket sock, byte[] data, int dataLen);

	int clientTimeout();

	int newConnectionAccepted(Socket socket);

	int prepareSendReleaseRequest();

	int serverConnected(Socket socket);

	int serverOnlined();

	int serverRecv(Socket sock, byte[] data, int dataLen);

	int systemRestart(ArrayList clientSocketList);

	int systemRestarted();

	int systemTerminated(Exception e);
}
