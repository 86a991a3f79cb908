package lenz.htw.krub.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Wrapper Object around a UDP-DatagramSocket with fixed byte-buffers for sending and receiving.
 * On the client, packets are sent from clientBuffer and received into serverBuffer;
 * on the server, packets are received into clientBuffer and sent from serverBuffer.
 */
public final class GameSocket {
    /** 128 byte buffer for the packets that a client sends */
    byte[] clientBuffer = new byte[128];
    /** 1200 byte buffer for the packets that the server sends */
    byte[] serverBuffer = new byte[1200];

    /** fixed UDP port of the server */
    private static final int PORT = 22135;

    /** version of our network-protocol */
    public static final byte VERSION = 1;

    /**
     * The same packet objects are reused, so every send and receive goes through clientBuffer or
     * serverBuffer.
     */
    private DatagramSocket socket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;

    /**
     * Server side: binds the fixed port; sendTo sets the target for each send.
     */
    public GameSocket() throws SocketException {
        socket = new DatagramSocket(PORT);
        // Datagrams longer than 128 bytes are cut to the buffer length.
        receivePacket = new DatagramPacket(clientBuffer, clientBuffer.length);
        sendPacket = new DatagramPacket(serverBuffer, serverBuffer.length);
        sendPacket.setPort(PORT);
    }

    /**
     * Client side: uses a free local port and always targets the server's fixed port; every send
     * carries all 128 bytes.
     */
    public GameSocket(final String server) throws SocketException, UnknownHostException {
        socket = new DatagramSocket();
        // prepare client socket
        receivePacket = new DatagramPacket(serverBuffer, serverBuffer.length);
        sendPacket = new DatagramPacket(clientBuffer, clientBuffer.length, InetAddress.getByName(server), PORT);
    }

    /**
     * Only sets a timeout while none is set, so a timeout set earlier is kept.
     */
    public final void ensureTimeout() throws SocketException {
        if (socket.getSoTimeout() == 0) {
            socket.setSoTimeout(2500); // 2,5 sec
        }
    }

    /**
     * 0 means receive waits forever.
     */
    public final void setTimeoutSeconds(final int seconds) throws SocketException {
        socket.setSoTimeout(seconds*1000);
    }

    /**
     * Sends the contents of the sending-packet to its target.
     */
    public final void send() throws IOException {
        socket.send(sendPacket);
    }

    /**
     * Sends the contents of the sending-packet to a player.
     * @param player the player to send to
     */
    public final void sendTo(final RemotePlayer player) throws IOException {
        sendPacket.setAddress(player.address);
        sendPacket.setPort(player.port);
        socket.send(sendPacket);
    }

    /**
     * Receives a packet and returns the id stored in its first two bytes.
     */
    public final int receive() throws IOException {
        socket.receive(receivePacket);
        // Reads bytes 0 and 1 as an unsigned 16-bit value 0..65535; for example 0x01, 0x02 gives
        // 258.
        return ((receivePacket.getData()[0] & 0xFF) << 8) | (receivePacket.getData()[1] & 0xFF);
    }

    public final void close() {
        socket.close();
    }

    /**
     * Port and address of the datagram received last; they change with every receive.
     */
    public final int getSenderPort() {
        return receivePacket.getPort();
    }

    public final InetAddress getSenderAddress() {
        return receivePacket.getAddress();
    }
}
