/*
 * Adapts an older three-method socket factory to the newer socket factory interface by passing
 * connect and the handshake hooks to it, while the TLS handshake uses the standard factory's
 * behaviour. connect stores the socket from the older factory in the inherited rawSocket field.
 */
package net.velvator.status.mysql.jdbc;

import java.io.Closeable;
import java.io.IOException;

import net.velvator.status.mysql.cj.conf.PropertySet;
import net.velvator.status.mysql.cj.log.Log;
import net.velvator.status.mysql.cj.protocol.ServerSession;
import net.velvator.status.mysql.cj.protocol.SocketConnection;
import net.velvator.status.mysql.cj.protocol.StandardSocketFactory;

public class SocketFactoryWrapper extends StandardSocketFactory implements net.velvator.status.mysql.cj.protocol.SocketFactory {

    /**
     * The wrapped older factory; every hook except the TLS handshake forwards to it.
     */
    SocketFactory socketFactory;

    public SocketFactoryWrapper(SocketFactory legacyFactory) {
        this.socketFactory = legacyFactory;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Closeable> T connect(String hostname, int portNumber, PropertySet pset, int loginTimeout) throws IOException {
        // The property set is handed over as a Properties view, and the socket is kept in the
        // inherited rawSocket field as well as returned.
        this.rawSocket = this.socketFactory.connect(hostname, portNumber, pset.exposeAsProperties());
        // Unchecked cast: a caller expecting a type other than Socket gets a ClassCastException
        // where it uses the result.
        return (T) this.rawSocket;
    }

    @Override
    public <T extends Closeable> T performTlsHandshake(SocketConnection socketConnection, ServerSession serverSession, Log log) throws IOException {
        return super.performTlsHandshake(socketConnection, serverSession, log);
    }

    @Override
    public void beforeHandshake() throws IOException {
        // The older hook returns a Socket; it is discarded because this interface's hook returns
        // nothing.
        this.socketFactory.beforeHandshake();
    }

    @Override
    public void afterHandshake() throws IOException {
        this.socketFactory.afterHandshake();
    }
}
