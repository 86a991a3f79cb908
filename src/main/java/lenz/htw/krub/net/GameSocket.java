package lenz.htw.krub.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Wrapper Object around a UDP-DatagramSocket with fixed byte-buffers for sending and receiving.
 * On the client, packets are sent from sendBuffer and received into receiveBuffer;
 * on the server, the roles of the two buffers are swapped.
 */
public final class GameSocket {
    /** 128 byte buffer */
    byte[] sendBuffer = new byte[128];
    /** 1200 byte buffer */
    byte[] receiveBuffer = new byte[1200];

    /** fixed UDP port of the server */
    private static final int PORT = 22135;

    /** version of our network-protocol */
    public static final byte VERSION = 1;

    private DatagramSocket socket;
    private DatagramPacket sendPacket;
    private DatagramPacket receivePacket;

    public GameSocket() throws SocketException {
        socket = new DatagramSocket(PORT);
        receivePacket = new DatagramPacket(sendBuffer, sendBuffer.length);
        sendPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        sendPacket.setPort(PORT);
    }

    public GameSocket(final String server) throws SocketException, UnknownHostException {
        socket = new DatagramSocket();
        // prepare client socket
        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
        sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, InetAddress.getByName(server), PORT);
    }

    public final void ensureTimeout() throws SocketException {
        if (socket.getSoTimeout() == 0) {
            socket.setSoTimeout(2500); // 2,5 sec
        }
    }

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
        return ((receivePacket.getData()[0] & 0xFF) << 8) | (receivePacket.getData()[1] & 0xFF);
    }

    public final void close() {
        socket.close();
    }

    public final int getSenderPort() {
        return receivePacket.getPort();
    }

    public final InetAddress getSenderAddress() {
        return receivePacket.getAddress();
    }
}
