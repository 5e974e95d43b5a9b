/*
 * Carries event, track, flush and stop messages from this process to a bound Android service
 * through a Messenger, binding lazily and retrying transient binder failures. Messages are built
 * on the caller's thread and queued as MessageDispatchTask objects on a single-thread executor.
 * Inside the service process, event and track messages go straight to the core instead.
 * sendHandshake releases the connection latch that sendWithRetry waits on, and reset replaces that
 * latch after the remote process dies. scheduleSync and handleResult check incoming clock times
 * and checksums against local handlers.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ApptimizeServiceClient extends Tracker
{
    final ApptimizeConfig reporter;
    final Context context;
    Event listener;
    private final ApptimizeCore core;
    /**
     * Cleared by reset; sendWithRetry waits on connectedLatch before sending through it.
     */
    Messenger service;
    private final int pid;
    private LooperProvider looperThread;
    /**
     * Guarded by this object's lock; true from the first bind until reset, so repeated bind calls
     * issue a single bindService request.
     */
    private boolean connecting;
    boolean stopped =false;
    /**
     * Released by sendHandshake once its attempts end, whether or not they succeeded; reset swaps
     * in a fresh latch so the next bind waits again.
     */
    private CountDownLatch connectedLatch;
    private Messenger replyMessenger;
    private TaskExecutor executor;
    /**
     * Maps a handler key to the ChecksumTask scheduled for it, so a newer sync for the same key
     * can cancel the older task.
     */
    private Map<String, Future> pendingFutures;
    static final String TAG = ApptimizeServiceClient.class.getSimpleName();
    static final long CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * Decoded once below into the bundle keys and log text used by the methods; sendEvent and
     * sendTrack use different indexes for the same five fields.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // strings are stored XOR-encoded with a five-character key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 30;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void reset()
    {
        service = null;
        // A fresh latch is needed because the old one may already be at zero; reusing it would let
        // bindAndAwait return before the new handshake.
        connectedLatch = new CountDownLatch(1);
        synchronized (this)
        {
            connecting = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceClientConnection(this);

    public ApptimizeServiceClient(ApptimizeCore core, Context context,
                                  ApptimizeConfig reporter) {
        listener = null;
        service = null;
        connecting = false;
        connectedLatch = new CountDownLatch(1);
        // One worker thread, so queued messages leave in submission order and never concurrently.
        executor = new TaskExecutor(Executors.newSingleThreadExecutor());
        pendingFutures = new HashMap<String, Future>();
        this.core = core;
        this.context = context;
        this.reporter = reporter;
        this.pid = android.os.Process.myPid();
        this.looperThread = LooperProvider.getInstance();
        // Replies sent to this Messenger are handled by ReplyHandler on the looper from
        // LooperProvider, not on the caller's thread.
        replyMessenger = new Messenger(new ReplyHandler(this, looperThread.getLooper()));
        if (ApptimizeCore.debugEnabled) {
            Log.flag = !Log.flag;
        }
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    @Override
    public void bind() {
        synchronized (this) {
            // Check and set under one lock, so two racing threads cannot both call bindService.
            if (connecting) return;
            connecting = true;
        }
        this.context.bindService(new Intent(this.context, ApptimizeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void bindAndAwait() throws InterruptedException, RemoteException {
        bind();
        // Waits at most 10 seconds; on timeout the thrown RemoteException goes through
        // sendWithRetry's RemoteException handling.
        if (!connectedLatch.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new RemoteException(); // the service did not connect
        }
    }


    final void sendHandshake() {
        Bundle bundle = new Bundle();
        bundle.putInt(strings[1], pid);

        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyMessenger;
        msg.setData(bundle);

        boolean retry = true;
        // Up to three attempts. Only binder failures of the retryable class on API 15 or newer are
        // retried, after a 30 ms pause. Any other RemoteException is logged and ends the loop.
        // With debugging on, the loop stops after the first attempt.
        for (int i = 0; retry && i < 3; i++) {
            retry = false;
            try {
                service.send(msg);
            } catch (RemoteException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && BinderErrors.retryableException.isAssignableFrom(e.getClass())) {
                    //retry this kind of failure a few times, pausing briefly in between
                    try {
                        retry = true;
                        Thread.sleep(30);
                    } catch (InterruptedException ignore) {
                        if (ApptimizeCore.debugEnabled) {
                            Log.error(TAG, strings[0], e);
                        }
                    }
                } else {
                    //unanticipated error
                    Log.error(TAG, strings[0], e);
                    break;
                }
            }
            if (ApptimizeCore.debugEnabled) {
                break;
            }
        }
        // Reached even when every attempt failed, so threads blocked in bindAndAwait are released
        // instead of waiting out the timeout.
        connectedLatch.countDown();
    }

    final void onConnected() {
    }

    final void sendWithRetry(Message msg)
    {
        boolean retry = true;

        // Each attempt first makes sure a connection exists. For example, if the first send hits
        // DeadObjectException, reset clears the service and latch, and the second pass rebinds and
        // waits for a new handshake. An InterruptedException is logged and leaves retry false, so
        // the loop ends without sending.
        for(int i = 0; retry && i < 3; i++)
        {
            retry = false;
            try
            {
                bindAndAwait();
                service.send(msg);
            }
            catch (DeadObjectException e)
            {
                reset(); //the service process died, start over.
                retry = true;
            }
            catch (RemoteException e)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && BinderErrors.retryableException.isAssignableFrom(e.getClass())) {
                    //retry this kind of failure a few times, pausing briefly in between
                    try {
                        retry = true;
                        Thread.sleep(30);
                    } catch (InterruptedException ignore) {
                        if (ApptimizeCore.debugEnabled) {
                            Log.error(TAG, strings[12], e);
                        }
                    }
                }
                else
                {
                    //unanticipated error
                    Log.error(TAG, strings[12], e);
                    break;
                }
            }
            catch (InterruptedException e)
            {
                Log.error(TAG, strings[13], e);
            }
            if (ApptimizeCore.debugEnabled)
            {
                break;
            }
        }
    }

    @Override
    public void sendEvent(String key, String methodName, long time, Object[] parameters) {
        CompressionUtil.stringifyNonSerializable(parameters);
        Bundle bundle = new Bundle();
        bundle.putString(strings[11], key);
        bundle.putString(strings[8], methodName);
        bundle.putLong(strings[7], time);
        bundle.putInt(strings[10], pid);
        bundle.putSerializable(strings[9], parameters);

        final Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(bundle);

        // Inside the service process the message goes directly to core.handleMessage; only with
        // debugging on is it also queued for the binder.
        if(core.isServiceProcess())
        {
            core.handleMessage(msg);
            if(!ApptimizeCore.debugEnabled)
            {
                return;
            }
        }
        executor.execute(new MessageDispatchTask(this, msg));
    }

    @Override
    public void sendTrack(String key, String methodName, long time, Object[] parameters) {
        CompressionUtil.stringifyNonSerializable(parameters);
        Bundle bundle = new Bundle();
        bundle.putString(strings[2], key);
        bundle.putString(strings[4], methodName);
        bundle.putLong(strings[6], time);
        bundle.putInt(strings[5], pid);
        bundle.putSerializable(strings[3], parameters);

        final Message msg = Message.obtain();
        msg.what = 3;
        msg.setData(bundle);

        // Works like sendEvent, but local delivery goes through core.sendMessage and the bundle
        // uses its own key indexes.
        if(core.isServiceProcess())
        {
            core.sendMessage(msg);
            if(!ApptimizeCore.debugEnabled)
            {
                return;
            }
        }
        executor.execute(new MessageDispatchTask(this, msg));
    }
    @Override
    public void setListener(Event listener) {
        this.listener = listener;
    }

    @Override
    public void requestFlush() {
        final Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        // replyTo gives the flush request a way to be answered; requestStop below sets none.
        msg.replyTo = replyMessenger;

        executor.execute(new MessageDispatchTask(this, msg));
    }

    @Override
    public void requestStop() {
        final Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = android.os.Process.myPid();

        executor.execute(new MessageDispatchTask(this, msg));
    }

    @Override
    public void markStopped() {
        // Once stopped is set, later calls send nothing.
        if (!stopped) {
            stopped = true;

            final Message msg = Message.obtain();
            msg.what = 6;

            executor.execute(new MessageDispatchTask(this, msg));
        }
    }

    void scheduleSync(Message msg) {
        Bundle bundle = msg.getData();
        final String key = bundle.getString(strings[14]);
        final long remoteTime = bundle.getLong(strings[15]);
        // The handler named by the message key supplies the local clock. It is started and read
        // under its own lock, which also covers the pending-task bookkeeping below.
        Clock localClock = core.getHandler(key).getClock();
        long localTime;
        synchronized (localClock) {
            localClock.start();
            localTime = localClock.currentTime();
            // For example, a remote time of 120 against a local 118 cancels any earlier task for
            // the key and schedules a ChecksumTask with both times 2000 ms later. A sync within
            // those 2000 ms where both read 130 cancels and removes it.
            if (remoteTime != localTime) {
                Future pendingTask = pendingFutures.get(key);
                if (pendingTask != null) {
                    pendingTask.cancel(false);
                }
                pendingFutures.put(key, ChecksumTask.scheduler.schedule(new ChecksumTask(this, key, remoteTime, localTime),
                        2000, TimeUnit.MILLISECONDS));
            }
            if (remoteTime == localTime || ApptimizeCore.debugEnabled) {
                Future pendingTask = pendingFutures.get(key);
                if (pendingTask != null) {
                    pendingTask.cancel(false);
                    pendingFutures.remove(key);

                }

            }
        }
    }

    final void handleResult(Message msg) {

        Bundle bundle = msg.getData();
        String key = bundle.getString(strings[20]);
        String methodName = bundle.getString(strings[21]);
        long checksum = bundle.getLong(strings[18]);
        Object[] params = (Object[]) bundle.getSerializable(strings[17]);

        EventHandler handler = core.getHandler(key);
        // The local stamp for the same method name and parameters is recomputed and compared with
        // the checksum the message carries.
        long actualChecksum = handler.stampFor(methodName, params);

        // The method name in strings[19] is exempt. For any other, such as a carried 42 against a
        // local 17, the mismatch is logged and reported as CHECKSUM_MISMATCH with both values.
        if (checksum != actualChecksum && !methodName.equals(strings[19])) {
            Log.warn(TAG, String.format(strings[16], methodName, key, Arrays.toString(params), checksum, actualChecksum));
            reporter.report(ErrorCode.CHECKSUM_MISMATCH,new ProviderActionMap(this, key, methodName, params, checksum, actualChecksum));
        }
    }
}
