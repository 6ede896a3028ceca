/*
 * onOpen returns the stream ID that onReceived and onClose then receive.
 */
package fun.common.net.output;

import java.io.IOException;

public interface InputEventHandler {

    public Object onOpen() throws IOException;

    public void onReceived(Object streamID, byte[] data) throws IOException;

    public void onClose(Object streamID) throws IOException;

}
