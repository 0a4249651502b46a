/*
 * Replacement of the DICOM toolkit org.dcm4che2, written for this project: a TCP endpoint with its socket options and
 * timeouts (milliseconds); connects to a remote endpoint, or listens and hands each accepted socket to an association
 * acceptor.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkConnection {
    private String hostname;
    private int port = -1;
    private int connectTimeout, acceptTimeout = 5000, requestTimeout = 10000, releaseTimeout = 5000,
            socketCloseDelay = 50, receiveBufferSize, sendBufferSize;
    private boolean tcpNoDelay = true;
    private ServerSocket server;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /** The port; after bind on port 0, the port bound. */
    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    /** How long a requestor waits for the A-ASSOCIATE-AC or -RJ. */
    public int getAcceptTimeout() {
        return acceptTimeout;
    }

    public void setAcceptTimeout(int ms) {
        acceptTimeout = ms;
    }

    /** How long an acceptor waits for the A-ASSOCIATE-RQ. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public int getReleaseTimeout() {
        return releaseTimeout;
    }

    public void setReleaseTimeout(int ms) {
        releaseTimeout = ms;
    }

    public int getSocketCloseDelay() {
        return socketCloseDelay;
    }

    public void setSocketCloseDelay(int ms) {
        socketCloseDelay = ms;
    }

    public void setReceiveBufferSize(int size) {
        receiveBufferSize = size;
    }

    public void setSendBufferSize(int size) {
        sendBufferSize = size;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    void configure(Socket s) throws IOException {
        s.setTcpNoDelay(tcpNoDelay);
        if (receiveBufferSize > 0)
            s.setReceiveBufferSize(receiveBufferSize);
        if (sendBufferSize > 0)
            s.setSendBufferSize(sendBufferSize);
    }

    /** Opens a socket from this (local) connection to the remote one. */
    Socket connect(NetworkConnection remote) throws IOException {
        Socket s = new Socket();
        configure(s);
        if (hostname != null)
            s.bind(new InetSocketAddress(hostname, 0));
        s.connect(new InetSocketAddress(remote.hostname, remote.port), connectTimeout);
        return s;
    }

    /** Listens on hostname (all interfaces when null) and port, accepting associations for the device's AEs. */
    synchronized void bind(final Device device, final Executor executor) throws IOException {
        if (server != null)
            return;
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(hostname == null ? new InetSocketAddress(Math.max(port, 0)) : new InetSocketAddress(hostname, port));
        server = ss;
        executor.execute(new Runnable() {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        configure(s);
                        executor.execute(new Runnable() {
                            public void run() {
                                Association.accept(s, NetworkConnection.this, device);
                            }
                        });
                    } catch (IOException e) {
                        if (!ss.isClosed())
                            Association.LOG.warning("Accept failed: " + e);
                    }
                }
            }
        });
    }

    synchronized void unbind() {
        if (server == null)
            return;
        try {
            server.close();
        } catch (IOException ignore) {
        }
        server = null;
    }
}
