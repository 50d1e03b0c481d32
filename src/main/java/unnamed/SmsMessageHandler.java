package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsMessageHandler implements Runnable, MessageListener {

    private TransportSettings handler = null;

    private Z7Socrates client = null;

    private TriggerParser trigger = null;

    private static String pushUrl = null;

    private volatile MessageConnection connection = null;

    private LogViewer log = LogViewer.getDefault();

    private volatile boolean closed = false;

    private int receivedCount = 0;

    private int notifiedCount = 0;

    public SmsMessageHandler(Z7Socrates client, TransportSettings handler, int porta) {
        log.trace("Creating Message Handler");
        this.client = client;
        this.handler = handler;
        pushUrl = "sms://:" + porta;
    }

    private synchronized void handleMessage(Message msg) {
        String payload = null;
        if (msg instanceof BinaryMessage) {
            try {
                BinaryMessage bm = ((BinaryMessage) msg);
                byte[] data = bm.getPayloadData();
                payload = new String(data);
            } catch (Throwable t) {
                log.error("Failed to get binary payload", t);
            }
        } else if (msg instanceof TextMessage) {
            TextMessage tm = ((TextMessage) msg);
            payload = tm.getPayloadText();
        }
        log.trace("Payload: " + payload);
        if (payload != null) {
            trigger = new TriggerParser(payload, handler);
            log.trace("NEW trigger created");

            if (trigger.isStart() || trigger.isStop()) {
                TaskScheduler.getInstance().schedule(client);
            }
        }
    }

    public final void run() {
        while (!closed && connection != null) {
            try {
                log.trace("[MsgHdlr] receiving");
                Message msg = connection.receive();
                log.debug("[MsgHdlr] received (" + ++receivedCount
                    + "/" + notifiedCount + ")");
                handleMessage(msg);
            } catch (Exception e) {
                log.error("[MsgHdlr]", e);
            }
        }
        log.trace("[MsgHdlr] Exiting");
    }

    public final void open() {
        try {
            if (connection != null) {
                return;
            }
            String processUrl = pushUrl;
            SmsMessageHandler thisThreadListener = this;

            try {
                if (thisThreadListener.connection == null) {
                    thisThreadListener.connection = (MessageConnection) Connector
                        .open(processUrl);
                    thisThreadListener.connection.setMessageListener(thisThreadListener);
                    new Thread(thisThreadListener).start();
                }
            } catch (Throwable t) {
                log.debug("FAILED to register for push " + processUrl);
                t.printStackTrace();
            }
        } catch (Throwable t) {
        }
    }

    public final void close() {
        try {
            if (connection == null) {
                return;
            }
            closed = true;
            log.trace("[MsgHdlr] closing (" + notifiedCount
                + "/" + receivedCount + ")");
            connection.close();
            connection = null;
            log.trace("[MsgHdlr] ...closed");
        } catch (Throwable t) {
        }
    }

    public final void notifyIncomingMessage(MessageConnection conn) {
        log.debug("Notification for incoming SMS (" + ++notifiedCount + ")");
    }
}
