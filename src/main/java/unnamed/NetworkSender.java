/*
 * Runs one network job per instance on whatever thread calls run. Mode 0 makes an HTTP GET or
 * POST, following 302 redirects and keeping a 2xx body in response. Mode 1 opens the single shared
 * NetworkLink session if there is none yet. Mode 2 sends a text message. When the job ends, status
 * shows the outcome and the ScriptVm listener is resumed with 1 or 0 unless the sender is silent.
 * The static methods release the shared session and queue packets on it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class NetworkSender implements Runnable {
    private String url;
    private int mode;
    public ScriptVm listener;
    public byte[] response;
    public byte[] body;
    public ItemList headers;
    private boolean silent;
    /**
     * Starts at 1 while pending, becomes 2 on success, and becomes 0 on any failure.
     */
    public int status;
    /**
     * One session is shared by all senders. Mode 1 creates it only when it is null, and
     * releaseSession sets it back to null.
     */
    public static NetworkLink session = null;

    public NetworkSender(String targetUrl, int requestMode, ScriptVm callback, boolean suppressCallback) {
        this.url = targetUrl;
        this.mode = requestMode;
        this.listener = callback;
        this.silent = suppressCallback;
        this.status = 1;
    }

    public final void run() {
        boolean success;

        try {
            if (this.mode == 0) {
                // The loop repeats only for 302 redirects. A 2xx breaks out, and any other code
                // throws.
                while (true) {
                    HttpConnection httpConn = null;
                    try {
                        // a leading "p" asks for the request to go through the proxy
                        boolean useProxy;
                        if (this.url.startsWith("p")) {
                            useProxy = true;
                            httpConn = Packet.openConnection(this.url.substring(1), true);
                        } else {
                            useProxy = false;
                            httpConn = Packet.openConnection(this.url, false);
                        }

                        // Setting body makes the request a POST, and the body is written before
                        // the response code is read.
                        if (this.body != null) {
                            httpConn.setRequestMethod("POST");
                        } else {
                            httpConn.setRequestMethod("GET");
                        }

                        if (this.headers != null) {
                            Object[] ks = this.headers.getKeys();
                            for (int i = 0; i < ks.length; i++) {
                                String key = (String) ks[i];
                                httpConn.setRequestProperty(key, (String) this.headers.get(key));
                            }
                        }

                        OutputStream os;
                        DataInputStream dis;
                        if (this.body != null) {
                            os = httpConn.openOutputStream();
                            os.write(this.body);
                            os.close();
                        }

                        int code;
                        if ((code = httpConn.getResponseCode()) >= 200 && code < 300) {
                            dis = httpConn.openDataInputStream();
                            this.response = StringUtil.readAll(dis);
                            dis.close();
                            break;
                        }
                        if (code == 302) {
                            this.url = httpConn.getHeaderField("Location");
                            // The redirect target keeps the proxy choice by getting its leading
                            // "p" back.
                            if (useProxy) {
                                this.url = "p" + this.url;
                            }
                        } else {
                            // The exception reaches the outer catch, so status becomes 0 and the
                            // listener gets 0.
                            throw new IOException();
                        }
                    } finally {
                        // The connection is closed on every pass, so each redirect opens a new
                        // one.
                        if (httpConn != null) {
                            try {
                                httpConn.close();
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
            } else if (this.mode == 1) {
                if (session == null) {
                    session = new NetworkLink(this.url);
                    session.start2();
                }
            } else if (this.mode == 2) {
                // url holds the recipient and the message text, separated by a newline
                int sep = this.url.indexOf(10);
                // Without a newline, sep is -1, substring throws, and the send counts as a
                // failure.
                String toAddr = this.url.substring(0, sep);
                String content = this.url.substring(sep + 1);
                MessageConnection smsConn = (MessageConnection) Connector.open("sms://" + toAddr);
                TextMessage msg = (TextMessage) smsConn.newMessage("text");
                msg.setPayloadText(content);
                smsConn.send(msg);
            }

            this.status = 2;

            success = true;
        } catch (Throwable tt) {
            this.status = 0;
            success = false;
        }

        // A silent sender still sets status but does not resume the listener.
        if (this.listener != null && !this.silent) {
            this.listener.resumeWith(success ? 1 : 0);
        }
    }

    public static void release() {
        releaseSession();
    }

    public static void releaseSession() {
        if (session != null) {
            try {
                NetworkLink link = session;
                // The field is cleared before close, so sendRequest stops queuing even if close
                // throws.
                session = null;
                link.close();
                Thread.sleep(1L);
            } catch (Exception ex) {
            }
            // The download reset happens only when a session existed, but gc runs on every call.
            DownloadManager.reset();
        }
        System.gc();
    }

    public static int sendRequest(Packet m) {
        if (session != null) {
            NetworkLink.enqueue(m);
        } else {
            System.out.println("==============warning: connection is null. request not sent");
        }
        // The id comes back even when nothing was queued. It is -1 unless the packet was built
        // with an allocated id.
        return m.requestId;
    }
}
