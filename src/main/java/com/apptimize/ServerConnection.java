/*
 * Maintains one WebSocket link to a server and drives it through a SyncState machine
 * (DISCONNECTED, STARTING, CONNECTING, CONNECTED, STOPPING, RECONNECT_PENDING). connect subscribes
 * a ConnectivityHandler to the network monitor. The socket's listener calls onOpen, onClosed and
 * the message handlers. A close while active arms a 3-second timer whose task calls onTimerFired
 * and then reconnect. State is checked and changed under this object's monitor, while JSON parsing
 * and most listener callbacks run outside it. Outgoing JSON is compressed before sending, incoming
 * binary frames are decompressed, and both directions are passed to EventRecorder.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {
    /**
     * Created once in the constructor from the context's timers, for the whole life of this
     * connection.
     */
    final Subscription heartbeat;
    private final WebSocketClient socket;
    private final TimerFactory timers;
    private ConnectionListener listener;
    /**
     * At most one reconnect timer is kept: onClosed cancels the previous one before creating a new
     * one, and onTimerFired clears it.
     */
    private Timer reconnectTimer = null;
    private final Event callbacks;
    private final String url;
    SyncState state = SyncState.DISCONNECTED;
    private final ApptimizeContext context;
    /**
     * Marks that a retry message has already been logged for the current attempt, so repeated
     * failures while CONNECTING log at info level once; onOpen clears it.
     */
    private boolean retryScheduled = false;

    private static final String[] messages = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String logTag = ServerConnection.class.getSimpleName();

    // Messages are stored masked; each char is XORed with a repeating five-value mask.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 96;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 25;
                    break;
                default:
                    mask = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public ServerConnection(String url, WebSocketFactory socketFactory, ApptimizeContext context) {
        int flag = RemoteCommandProcessor.instanceCount;
        this.callbacks = new ConnectivityHandler(this);
        this.url = url;
        this.context = context;
        this.timers = context.getTimers();
        List<String> headers = Collections.emptyList();
        // URI.create throws IllegalArgumentException for a malformed url, so a bad address fails
        // here before any socket is created.
        URI target = URI.create(url);
        SocketEventListener listener = new SocketEventListener(this);
        this.socket = socketFactory.create(target, listener, headers);
        this.heartbeat = this.context.getTimers().schedule(new ScheduledTask(this));
        if (flag != 0) {
            Log.toggleFlag = !Log.toggleFlag;
        }
    }

    /**
     * The listener can be set only once: a second call throws IllegalStateException even if it
     * passes the same listener.
     */
    public void setListener(ConnectionListener listener, boolean autoConnect) {
        synchronized (this) {
            if(this.listener != null) {
                throw new IllegalStateException(messages[0]);
            }
            else {
                this.listener = listener;
                if(autoConnect) {
                    this.connect();
                }

            }
        }
    }

    /**
     * Expected only from the timer path after onClosed has set RECONNECT_PENDING; other states are
     * logged as errors, but only DISCONNECTED, meaning shutdown happened in between, stops the
     * reopen.
     */
    final void reconnect() {
        synchronized (this) {
            if(this.state != SyncState.RECONNECT_PENDING) {
                Log.error(logTag, messages[9] + this.state);
            }

            if(this.state == SyncState.DISCONNECTED) {
                Log.warn(logTag, messages[8]);
                return;
            }

            this.state = SyncState.CONNECTING;
            this.socket.open();
        }
    }

    final void onOpen() {
        synchronized (this) {
            // An open that completes after shutdown is closed at once; one that completes during
            // STOPPING is left for the pending close and does not notify the listener.
            if(this.state == SyncState.DISCONNECTED) {
                this.socket.close();
                return;
            } else if(this.state == SyncState.STOPPING) {
                return;
            } else {
                if(this.state != SyncState.CONNECTING) {
                    Log.error(logTag, messages[18] + this.state);
                }

                this.retryScheduled = false;

                this.state = SyncState.CONNECTED;
                EventRecorder.start();
            }
        }

        // The listener is notified after the monitor is released, so its onConnected can call back
        // into synchronized methods such as send.
        Log.info(logTag, messages[17]);
        this.listener.onConnected();
    }

    void handleTextMessage(String payload) {
        synchronized (this) {
            // Only the state check is locked; parsing and delivery run unlocked, so a message may
            // still be delivered just after another thread has moved the state away from
            // CONNECTED.
            if (this.state != SyncState.CONNECTED) {
                Log.warn(logTag, messages[11] + payload);
                return;
            }
        }

        try {
            JSONObject message = new JSONObject(payload);
            EventRecorder.record("", message);
            this.listener.onMessage(message);
        } catch (JSONException e) {
            Log.error(logTag, messages[10], e);
        }
    }

    void handleBinaryMessage(byte[] payload) {
        synchronized (this) {
            if (this.state != SyncState.CONNECTED) {
                Log.warn(logTag, messages[7]);
                return;
            }
        }

        try {
            // A decompression failure and a JSON failure are logged under different messages, and
            // in both cases the message is dropped without reaching the listener.
            String json = CompressionUtil.decompress(payload);
            JSONObject message = new JSONObject(json);
            EventRecorder.record("", message);
            this.listener.onMessage(message);
        } catch (IOException e) {
            Log.error(logTag, messages[5]);
        } catch (JSONException e) {
            Log.error(logTag, messages[6], e);
        }

    }

    private synchronized void scheduleRetry() {
        if(this.state != SyncState.STOPPING && this.state != SyncState.DISCONNECTED) {
            // For example, a second call while CONNECTING with the flag already set logs nothing,
            // but a call in RECONNECT_PENDING logs even with the flag set.
            if(!this.retryScheduled || this.state != SyncState.CONNECTING) {
                this.retryScheduled = true;
                String prefix = this.state == SyncState.CONNECTING && RemoteCommandProcessor.instanceCount == 0
                        ? messages[15] : messages[16];
                Log.info(logTag, prefix + messages[14]);
            }
        }
    }

    /**
     * The listener is copied under the lock and notified in finally, so onDisconnected runs even
     * if timer setup throws.
     */
    void onClosed(int code, String reason) {
        ConnectionListener listener = null;
        try {
            synchronized (this) {
                listener = this.listener;
                // After shutdown the socket's closing callback lands here and stops the network
                // monitor instead of scheduling a reconnect.
                if(this.state == SyncState.DISCONNECTED) {
                    this.release();
                    return;
                }

                // Called before the state becomes RECONNECT_PENDING so that it still sees the
                // state the connection had when it closed.
                this.scheduleRetry();
                this.state = SyncState.RECONNECT_PENDING;
                if(this.reconnectTimer != null) {
                    this.reconnectTimer.cancel();
                }

                this.reconnectTimer = this.timers.newTimer();
                // The 3000 ms delay spaces reconnect attempts; ReconnectTask leads back through
                // onTimerFired to reconnect.
                this.reconnectTimer.schedule(new ReconnectTask(this), 3000L);
            }
        } finally {
            if(listener != null) {
                listener.onDisconnected();
            }

        }
    }

    /**
     * Clearing the field first means the expired timer is not cancelled again by a later onClosed.
     */
    final void onTimerFired() {
        synchronized (this) {
            this.reconnectTimer = null;
            this.reconnect();
        }
    }

    /**
     * Log level depends on state: verbose once stopping or disconnected, at most one info entry
     * per connecting attempt, and debug in any other state.
     */
    private synchronized void onError(Exception ex) {
        if (this.state != SyncState.STOPPING && this.state != SyncState.DISCONNECTED) {
            if (this.state != SyncState.CONNECTING) {
                Log.debug(logTag, messages[4], ex);
                return;
            }

            if (!this.retryScheduled) {
                this.retryScheduled = true;
                Log.info(logTag, messages[3]);
            }
            return;
        }

        Log.verbose(logTag, messages[2], ex);
    }

    /**
     * Any failure is logged first and then ends the current attempt through stopConnecting.
     */
    void handleFailure(Exception ex) {
        this.onError(ex);
        this.stopConnecting();
    }

    public boolean isOpen() {
        if(this.state == SyncState.CONNECTED) {
            return true;
        }
        return false;
    }

    /**
     * The RemoteCommandProcessor count is read before locking, and it decides whether a successful
     * stop returns quietly or falls through to the warning.
     */
    public void stopConnecting() {
        boolean debug = RemoteCommandProcessor.instanceCount == 0;
        synchronized (this) {
            if(this.state == SyncState.DISCONNECTED) {
                return;
            }

            if(this.state == SyncState.CONNECTING) {
                EventRecorder.stop();
                this.state = SyncState.STOPPING;
                // onClosed is called while this monitor is held, so here the listener's
                // onDisconnected runs under the lock, and since the state is STOPPING,
                // scheduleRetry logs nothing before RECONNECT_PENDING is set and the timer is
                // armed.
                this.onClosed(-0x12d687, messages[13]);
                if(debug) {
                    return;
                }
            }

            // After the CONNECTING branch the state is RECONNECT_PENDING, so this branch is
            // reached only for a connection that was open when the call began.
            if(this.state == SyncState.CONNECTED) {
                EventRecorder.stop();
                this.state = SyncState.STOPPING;
                this.socket.close();
                if(debug) {
                    return;
                }
            }

            Log.warn(logTag, messages[12]);
        }
    }

    /**
     * The socket is closed before the state becomes DISCONNECTED, but both happen under the lock,
     * so the resulting onClosed sees DISCONNECTED and releases the network monitor.
     */
    public void shutdown() {
        synchronized (this) {
            EventRecorder.stop();
            this.socket.close();
            this.state = SyncState.DISCONNECTED;
        }
    }

    /**
     * Allowed only from DISCONNECTED, so calling it twice without shutdown in between logs an
     * error and leaves the first attempt running.
     */
    public void connect() {
        synchronized (this) {
            if(this.state != SyncState.DISCONNECTED) {
                Log.error(logTag, messages[1]);
                return;
            }

            this.state = SyncState.STARTING;
            this.subscribe();
        }
    }

    final void subscribe() {
        this.context.getNetworkMonitor().addListener(this.callbacks);
        // Notifying right after registering gives the handler the current network state instead of
        // waiting for the next change.
        this.context.getNetworkMonitor().notifyListeners();
    }

    final void release() {
        this.context.getNetworkMonitor().stop();
    }

    /**
     * A payload sent while not connected is logged and dropped, not queued.
     */
    public void send(JSONObject payload) {
        synchronized (this) {
            if (this.state != SyncState.CONNECTED) {
                Log.error(logTag, messages[20] + payload.toString());
                return;
            }
        }
        EventRecorder.record("", payload);
        try {
            byte[] bytes = CompressionUtil.compress(payload.toString());
            this.socket.send(bytes);
        } catch (IOException e) {
            Log.error(logTag, messages[19], e);
        }

    }

    String getUrl() {
        return this.url;
    }
}
