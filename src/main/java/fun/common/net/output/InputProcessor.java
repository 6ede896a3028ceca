/*
 * A single call, process(), that handles an incoming stream's packets.
 */
package fun.common.net.output;

import java.io.IOException;

public interface InputProcessor {

    public void process() throws IOException;

}
