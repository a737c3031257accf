package com.bridarix.net;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A connection that exchanges XML messages, each a 4-byte big-endian length followed by that many
 * UTF-8 bytes. Once started, incoming messages are handed to messageReceived on a daemon thread.
 */
public class SocketListener {
    private static final int MAX_MESSAGE = 16 * 1024 * 1024;

    protected Socket socket;
    protected DataInputStream input;
    protected DataOutputStream output;
    private volatile boolean closed;

    public void connect(InetAddress address, int port) throws IOException {
        socket = new Socket(address, port);
        input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
    }

    public synchronized void send(Tag tag) throws IOException {
        byte[] bytes = tag.toString().getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
        output.flush();
    }

    public Tag getXmlMessage() throws IOException {
        int length = input.readInt();
        if (length < 0 || length > MAX_MESSAGE) {
            throw new IOException("Invalid message length " + length);
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        Tag tag = new Tag();
        try {
            tag.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (XmlException xmle) {
            throw new IOException("Invalid message", xmle);
        }
        return tag;
    }

    /**
     * Reads messages on a daemon thread until the connection ends. Once this side has closed the
     * connection, nothing more is handed on, and its end is not reported through connectionFailed.
     */
    public void start() {
        Thread thread = new Thread(() -> {
            try {
                while (!closed) {
                    Tag tag = getXmlMessage();
                    if (!closed) {
                        messageReceived(tag);
                    }
                }
            } catch (IOException ioe) {
                if (!closed) {
                    connectionFailed(ioe);
                }
            }
        }, "SocketListener " + socket.getRemoteSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    public void shutdown() {
        close();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ioe) {
            // already closed
        }
    }

    public void messageReceived(Tag tag) {
    }

    public void connectionFailed(IOException exception) {
    }
}
