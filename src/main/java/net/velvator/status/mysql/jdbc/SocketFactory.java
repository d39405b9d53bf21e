/*
 * Declares an older socket factory contract: open a socket to a host and port with connection
 * properties, and return a socket around the handshake.
 */
package net.velvator.status.mysql.jdbc;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

@Deprecated
public interface SocketFactory {
    Socket beforeHandshake() throws SocketException, IOException;

    Socket afterHandshake() throws SocketException, IOException;

    Socket connect(String host, int portNumber, Properties props) throws SocketException, IOException;
}
