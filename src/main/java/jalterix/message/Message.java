/*
 * Wraps a received message and reads its header fields: operation at bytes 4..5, status at 16..17
 * and payload size at 20..23.
 */
package jalterix.message;

import jalterix.AgentException;

import tool.Tool;

public class Message {
    public byte[] data;

    public Message(byte[] msg) {
        data = msg;
    }

    public void chkStatus() throws AgentException {
        int status = Tool.getInt(data, 16, 2);
        int op = Tool.getInt(data, 4, 2);
        if (status != 350)
            throw new AgentException(status, op);

    }

    public int getInputSize() {
        return Tool.getInt(data, 20, 4);
    }


    public int getStatus() {
        return Tool.getInt(data, 16, 2);
    }

}
