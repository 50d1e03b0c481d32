// Stands in for the phone's sms:// protocol of JSR-120 (Wireless Messaging API), which MicroEmulator 2.0.4 does
// not ship. MicroEmulator's ConnectorImpl opens a "<proto>://" URL through the class
// org.microemu.cldc.<proto>.Connection when it implements ConnectionImplementation, so this class is found
// by name, with no registration.
//
// "sms://:<port>" is a server connection that owns the port on this machine: it receives what a client
// connection in this JVM sends to that port, and each UDP datagram sent to 127.0.0.1:<port> (unless another
// program on this machine holds that UDP port), as a text message (so a person can send a trigger, e.g.
// printf '//SV...//VS' > /dev/udp/127.0.0.1/4010).
// receive() blocks until a message arrives and throws once the connection is closed.
// "sms://<number>[:<port>]" is a client connection: send() delivers to the server connection on that port
// in this JVM, else as a UDP datagram to 127.0.0.1:<port>; without a port the message is logged and dropped.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable {
    // port -> open server connection of this JVM
    private static final Hashtable servers = new Hashtable();

    private String url;
    private int port = -1;
    private boolean server;
    private DatagramSocket udp;
    private final Vector queue = new Vector();
    private MessageListener listener;
    private boolean closed;

    // ConnectorImpl makes a fresh instance for every open and calls this on it.
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        url = name;
        String address = name.substring("sms://".length());
        int colon = address.indexOf(':');
        if (colon >= 0) {
            port = Integer.parseInt(address.substring(colon + 1));
        }
        server = colon == 0;
        if (server) {
            // Fails with an IOException when an earlier open of this JVM holds the port.
            if (servers.containsKey(new Integer(port))) {
                throw new IOException("sms port " + port + " in use");
            }
            servers.put(new Integer(port), this);
            try {
                udp = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                // another program on this machine has the UDP port: only sends of this JVM arrive
                System.out.println("[sms] UDP port " + port + " taken, " + url + " receives from this JVM only");
                return this;
            }
            Thread t = new Thread(this, "sms udp " + port);
            t.setDaemon(true);
            t.start();
        }
        return this;
    }

    // Turns each datagram on the server's port into a text message, until close().
    public void run() {
        byte[] buf = new byte[2048];
        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                deliver(new Text(new String(p.getData(), 0, p.getLength(), "UTF-8")));
            } catch (IOException e) {
                // the socket was closed
            }
        }
    }

    private void deliver(Message msg) {
        MessageListener l;
        synchronized (this) {
            queue.addElement(msg);
            notifyAll();
            l = listener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public Message newMessage(String type) {
        if (TEXT_MESSAGE.equals(type)) {
            return new Text(null);
        }
        throw new IllegalArgumentException("message type " + type);
    }

    public void send(Message msg) throws IOException {
        Connection target = (Connection) servers.get(new Integer(port));
        if (target != null) {
            target.deliver(msg);
            System.out.println("[sms] send to " + url + " (delivered locally)");
        } else if (port >= 0) {
            byte[] data = ((TextMessage) msg).getPayloadText().getBytes("UTF-8");
            DatagramSocket s = new DatagramSocket();
            try {
                s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
            } finally {
                s.close();
            }
            System.out.println("[sms] send to " + url + " (UDP 127.0.0.1:" + port + ")");
        } else {
            System.out.println("[sms] send to " + url + " (no receiver on this machine, dropped)");
        }
    }

    public synchronized Message receive() throws IOException {
        while (queue.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted");
            }
        }
        if (closed) {
            throw new InterruptedIOException("connection closed");
        }
        Message msg = (Message) queue.elementAt(0);
        queue.removeElementAt(0);
        return msg;
    }

    public synchronized void setMessageListener(MessageListener l) {
        listener = l;
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
        }
        if (server) {
            servers.remove(new Integer(port));
            if (udp != null) {
                udp.close();
            }
        }
    }

    private static final class Text implements TextMessage {
        private String text;

        Text(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
