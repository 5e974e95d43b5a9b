/*
 * Tests the multi-process pieces: the core's start, the Messenger protocol between
 * ApptimizeServiceClient and MultiProcessSyncer, the client's recovery from failed sends, the
 * handlers' error paths, and PidFileLock. Robolectric's ShadowApplication is told to hand out the
 * syncer's binder whenever ApptimizeService is bound, and ShadowProcess sets the pid the code
 * reads. msg builds each Message, and a HandlerThread plays the other process, queuing copies of
 * the replies it gets.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ProcessesTest {
    /**
     * Each test's fresh Robolectric Application, taken in setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apptimize.context = null; // a fresh start for this test's Application
        // Cleared so logged() sees only this test's logs.
        ShadowLog.clear();
    }

    private static boolean logged(String tag, int level, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.contains(part)) return true;
        }
        return false;
    }

    // Through the start: core.initialize(app) stops on getSystemService("") (null) while it asks for its
    // process, after the storage lock is set and before the syncer and the service client exist.
    @Test
    public void startCreatesCoreWhoseProcessLookupFailsOnHiddenName() {
        // The core is reached through Apptimize.manager; the logs show the start's failure, yet
        // the core still reports itself initialized.
        Apptimize.initialize();
        ApptimizeCore core = Apptimize.manager.getCore();
        assertTrue(logged("Apptimize", android.util.Log.ERROR, "task failed\njava.lang.NullPointerException"));
        assertTrue(logged("Apptimize", android.util.Log.ERROR, "AppEnvironment.getCurrentProcessName"));
        assertTrue(core.isInitialized());
        assertNull(core.getMessenger()); // no MultiProcessSyncer: the dispatcher before initialize() stays
        // With no syncer, the service binds to nothing.
        assertNull(Robolectric.buildService(ApptimizeService.class).create().get().onBind(new Intent()));
        // the core's calls go to the tracker it had before initialize(): nothing is bound or sent
        core.trackEvent("k", "e", 1L, new Object[0]);
        core.flush();
        // Neither tracking nor flushing starts or binds the service.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // runWithStorageLock: the PidFileLock's file is the files dir itself (name ""), so the lock fails
        final int[] ran = {0};
        new ApptimizeCore(new ApptimizeConfig()).runWithStorageLock(() -> ran[0]++); // no lock before initialize()
        core.runWithStorageLock(() -> ran[0]++);
        // Only one of the two tasks ran, and the failed lock is reported under ApptimizeErrors.
        assertEquals(1, ran[0]);
        assertTrue(logged("ApptimizeErrors", android.util.Log.ERROR, "STORAGE_LOCK_FAILED\njava.io.FileNotFoundException"));
    }

    private static Message msg(int what, int arg1, Messenger replyTo, Bundle data) {
        // arg2 is always 0; data is set only when given.
        Message m = Message.obtain(null, what, arg1, 0);
        m.replyTo = replyTo;
        if (data != null) m.setData(data);
        return m;
    }

    // The Messenger protocol between ApptimizeServiceClient and MultiProcessSyncer, bound as ApptimizeService:
    // 2 handshake (answered by 4), 4 ping (answered by 3 with 1 for the active pid), 5 release, 6 stop (5 to all).
    @Test
    public void clientAndSyncerTalkOverMessengers() throws Exception {
        ShadowProcess.setPid(1234); // a process of its own (Robolectric's pid is 0, which no ping can hold)
        ApptimizeConfig config = new ApptimizeConfig();
        ApptimizeCore core = new ApptimizeCore(config);
        // The syncer owns the service side; its Messenger is what the bound client talks to.
        MultiProcessSyncer syncer = new MultiProcessSyncer(core, app, config);
        Messenger service = syncer.getMessenger();
        // Binding ApptimizeService now yields the syncer's binder, so the client reaches the
        // syncer directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), service.getBinder());
        ApptimizeServiceClient client = new ApptimizeServiceClient(core, app, config);
        BlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
        // The listener receives Boolean answers to flush requests: FALSE while another pid holds
        // the lock, TRUE once it is free.
        client.setListener(events::add);
        client.bind();
        ShadowLooper.idleMainLooper(); // connected: the handshake is sent

        HandlerThread thread = new HandlerThread("other process");
        thread.start();
        final BlockingQueue<Message> replies = new LinkedBlockingQueue<>();
        // A Messenger on its own thread, so replies are handled off the main looper and collected
        // in replies.
        Messenger other = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Message.obtain(m) copies the reply, since the Looper recycles the original once
                // handleMessage returns.
                replies.add(Message.obtain(m));
            }
        });
        service.send(msg(4, 4242, other, null)); // nobody holds it: the other process gets it
        // arg1 1: pid 4242 now holds it.
        assertEquals(1, replies.poll(5, TimeUnit.SECONDS).arg1);
        client.requestFlush(); // waits for the handshake, then pings with its pid
        // The client's ping is refused while 4242 holds it, so its listener hears FALSE.
        assertEquals(Boolean.FALSE, events.poll(5, TimeUnit.SECONDS));
        // Pid 4242 releases, after which the client's next request is answered TRUE.
        service.send(msg(5, 4242, null, null));
        client.requestFlush();
        assertEquals(Boolean.TRUE, events.poll(5, TimeUnit.SECONDS));

        client.requestStop(); // release: the other process gets it once the release is through
        long end = System.currentTimeMillis() + 5000;
        Message pong;
        // Pings for 4242 until the answer's arg1 is no longer 0 or 5 s have passed, because the
        // client's release arrives asynchronously.
        do {
            service.send(msg(4, 4242, other, null));
            pong = replies.poll(5, TimeUnit.SECONDS);
        } while (pong.arg1 == 0 && System.currentTimeMillis() < end);
        assertEquals(3, pong.what);
        assertEquals(1, pong.arg1);

        service.send(msg(6, 0, null, null)); // stop: 5 to the registered client (its handshake registered it)
        Bundle pid = new Bundle();
        pid.putInt("", 4242);
        service.send(msg(2, 0, other, pid)); // registering after the stop: ready, then stop
        assertEquals(4, replies.poll(5, TimeUnit.SECONDS).what);
        assertEquals(5, replies.poll(5, TimeUnit.SECONDS).what);
        // One more ping and answer gives the stop time to reach the client before its flag is
        // read.
        service.send(msg(4, 4242, other, null));
        replies.poll(5, TimeUnit.SECONDS);
        assertTrue(client.stopped);
        thread.quit();
    }

    // The service's binder, whose sends meet the given errors in turn (null: the send goes through), then go through.
    private static IBinder failing(Messenger service, RemoteException... errors) throws Exception {
        // Consumed one per send; once it runs out, every send goes through.
        Iterator<RemoteException> failures = Arrays.asList(errors).iterator();
        // An array holds the messenger proxy so the binder's handler, made first, can return it
        // once it exists.
        Object[] messenger = new Object[1];
        // Messenger(IBinder) asks the binder for its local interface; answering with the
        // IMessenger proxy routes every send through the handler below, and all other binder
        // methods return null.
        IBinder binder = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? messenger[0] : null);
        // IMessenger is not in the public SDK, so it is looked up by name.
        messenger[0] = Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {Class.forName("android.os.IMessenger")},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    RemoteException failure = failures.hasNext() ? failures.next() : null;
                    if (failure != null) throw failure;
                    service.send((Message) args[0]);
                    return null;
                });
        return binder;
    }

    // A handshake that fails, or a service that died under a send, leaves the client's messages going through
    @Test
    public void aFailedHandshakeOrADeadServiceLeavesTheClientsMessagesGoingThrough() throws Exception {
        ShadowProcess.setPid(1234);
        ApptimizeConfig config = new ApptimizeConfig();
        ApptimizeCore core = new ApptimizeCore(config);
        Messenger service = new MultiProcessSyncer(core, app, config).getMessenger();
        // Case one fails the first send; case two lets the first send through and has the second
        // meet a DeadObjectException.
        RemoteException[][] cases = {{new RemoteException()}, {null, new DeadObjectException()}};
        for (RemoteException[] errors : cases) {
            // Each case installs a new failing binder for a new client.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class), failing(service, errors));
            ApptimizeServiceClient client = new ApptimizeServiceClient(core, app, config);
            BlockingQueue<Boolean> events = new LinkedBlockingQueue<>();
            client.setListener(events::add);
            client.bind();
            client.requestFlush();
            Boolean answer = null;
            // Idles the main looper between 50 ms polls, for up to 5 s, until the flush is
            // answered.
            for (long end = System.currentTimeMillis() + 5000; answer == null && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(); // a dead service is bound again
                answer = events.poll(50, TimeUnit.MILLISECONDS);
            }
            assertNotNull(answer);
        }
    }

    // Handlers whose data sits under the hidden key "": one Bundle entry holds only the last value put, so the
    // key names read back are null and no EventHandler is found; the sync prunes processes with getSystemService("").
    @Test
    public void handlersTakeErrorPathsOnHiddenKeys() {
        ApptimizeConfig config = new ApptimizeConfig();
        ApptimizeCore core = new ApptimizeCore(config);
        MultiProcessSyncer syncer = new MultiProcessSyncer(core, app, config);
        ApptimizeServiceClient client = new ApptimizeServiceClient(core, app, config);
        Bundle event = new Bundle(); // what sendEvent/sendTrack put: key, method name, time, pid, then the arguments
        event.putString("", "key");
        event.putInt("", 7);
        event.putSerializable("", new Object[] {"a"});
        Bundle change = new Bundle(); // what broadcastChange puts: the key, then its generation
        change.putString("", "key");
        change.putLong("", 3L);
        // Each handler is expected to throw NullPointerException; fail() catches any that returns
        // normally.
        Runnable[] calls = {
            () -> syncer.handleUpdate(msg(1, 0, null, event)),
            () -> syncer.handleSync(msg(3, 0, null, event)),
            () -> client.scheduleSync(msg(1, 0, null, change)),
            () -> client.handleResult(msg(2, 0, null, event)),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (NullPointerException expected) {
            }
        }
    }

    // PidFileLock on a file of its own: the lock writes the pid; a release with no lock held is logged, nothing more
    @Test
    public void pidFileLockWritesPidAndReleasesOnce() throws Exception {
        ShadowProcess.setPid(1234);
        File file = new File(app.getFilesDir(), "lock");
        // A file of its own in the files dir, unlike the core's lock.
        PidFileLock lock = new PidFileLock(file);
        lock.acquire();
        // The lock file holds the pid as decimal text.
        assertEquals("1234", new String(Files.readAllBytes(file.toPath())));
        lock.release();
        // The first release, with the lock held, logs nothing at INFO under ProcessLock.
        assertFalse(logged("ProcessLock", android.util.Log.INFO, ""));
        lock.release();
        // The second release, with no lock held, only logs at INFO.
        assertTrue(logged("ProcessLock", android.util.Log.INFO, ""));
    }
}
