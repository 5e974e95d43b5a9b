/*
 * Relays sync traffic between the app's processes over Android Messengers, with other processes
 * registering here. Registered processes are kept in a pid set and a pid-to-Messenger map. Sync
 * payloads are forwarded to all of them and cached per key so that late registrants receive them,
 * and change notices go out to the other processes. A per-key pid set detects stamp mismatches
 * while only one other process has reported, and a single active-pid slot is granted on ping and
 * cleared on release. Every outgoing send goes through a bounded retry helper, and dead processes
 * are pruned before syncs and change notices are forwarded.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MultiProcessSyncer extends MessageDispatcher {
	static final String TAG = MultiProcessSyncer.class.getSimpleName();

	private final ApptimizeCore core;
	private final Context context;
	private final ApptimizeConfig config;

	private final int pid;
	/**
	 * Pids that have registered; kept in step with messengersByPid, and a pid leaves both together
	 * when pruning finds it no longer running.
	 */
	private Set<Integer> connectedPids = new HashSet<Integer>();
	private Map<Integer, Messenger> messengersByPid = new HashMap<Integer, Messenger>();

	/**
	 * Latest sync payload for each cache key built in handleSync, replayed to each process when it
	 * registers.
	 */
	private Map<String, Bundle> cachedBundles = new HashMap<String, Bundle>();

	private Messenger messenger = null;
	private LooperProvider looperProvider;

	/**
	 * Set once by broadcastStop and not reset here; after that, new registrants get the stop code
	 * instead of cached payloads.
	 */
	private boolean stopped = false;
	/**
	 * Per key, the pids that have sent an update since the last broadcastChange for that key,
	 * which clears the set.
	 */
	private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();
	/**
	 * Pid currently holding the slot granted by handlePing; 0 means nobody holds it.
	 */
	private int activePid = 0;

	private static final String[] strings = {
			/*0*/ decode(""),
			/*1*/ decode(""),
			/*2*/ decode(""),
			/*3*/ decode(""),
			/*4*/ decode(""),
			/*5*/ decode(""),
			/*6*/ decode(""),
			/*7*/ decode(""),
			/*8*/ decode(""),
			/*9*/ decode(""),
			/*10*/ decode(""),
			/*11*/ decode(""),
			/*12*/ decode(""),
			/*13*/ decode(""),
	};

	// Strings are stored XOR-masked with a repeating five-value key.
	private static String decode(final String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 2;
					break;
				case 2:
					mask = 108;
					break;
				case 3:
					mask = 49;
					break;
				default:
					mask = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public MultiProcessSyncer(ApptimizeCore core, Context context, ApptimizeConfig config) {
		this.core = core;
		this.context = context;
		this.config = config;
		pid = android.os.Process.myPid();
	}

	@Override
	public Messenger getMessenger() {
		// Built on the first request and reused afterwards, so every caller gets the same
		// Messenger bound to the shared looper.
		if (messenger == null) {
			looperProvider = LooperProvider.getInstance();
			messenger = new Messenger(new SyncHandler(this, looperProvider.getLooper()));
		}
		return messenger;
	}

	/**
	 * Creates and stores an empty set on first lookup, so callers can add to the result without a
	 * null check and the additions stay in the map.
	 */
	private Set<Integer> pidsFor(final String key) {
		if (!pidsByKey.containsKey(key)) {
			pidsByKey.put(key, new HashSet<Integer>());
		}
		return pidsByKey.get(key);
	}

	private void sendSafely(final Messenger otherMessenger, final Message message) {
		boolean debugEnabled = ApptimizeCore.debugEnabled;

		// Makes up to three attempts. Only a RemoteException of the retryable binder type on API
		// 15 or later triggers another try, after a 30 ms pause; any other failure is logged and
		// ends the loop. If all three retryable attempts fail, the message is dropped without a
		// log entry.
		boolean retry = true;
		int attempts = 0;
		while (retry && attempts < 3) {
			retry = false;
			try {
				otherMessenger.send(message);
			} catch (RemoteException e) {
				boolean log = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && BinderErrors.retryableException.isAssignableFrom(e.getClass())) {
					// wait a tiny bit, to increase the chance the other process is awake and ready.
					retry = true;
					try {
						Thread.sleep(30);
						log = false;
					} catch (InterruptedException ex) {
						log = debugEnabled;
					}
				}

				if (log) {
					Log.error(TAG, strings[10], e);
				}
			}
			attempts++;
			if (debugEnabled) break;
		}
	}

	public void onRegister(final Message message) {
		boolean debugEnabled = ApptimizeCore.debugEnabled;
		// Records the registrant's pid and its reply Messenger, then answers with code 4 before
		// anything else.
		int pid = message.getData().getInt(strings[13]);
		connectedPids.add(pid);
		messengersByPid.put(pid, message.replyTo);

		final Message readyMessage = Message.obtain();
		readyMessage.what = 4;
		sendSafely(message.replyTo, readyMessage);

		// Once stopped, a new registrant receives code 5 and none of the cached payloads.
		if (stopped) {
			final Message stopMessage = Message.obtain();
			stopMessage.what = 5;
			sendSafely(message.replyTo, stopMessage);
			if (!debugEnabled) return;
		}

		// Replays each cached payload as code 2, so a process that registers late catches up on
		// state synced before it joined.
		for (Map.Entry<String, Bundle> entry : cachedBundles.entrySet()) {
			Message m = Message.obtain();
			m.what = 2;
			m.setData(entry.getValue());
			sendSafely(message.replyTo, m);
			if (debugEnabled) break;
		}

	}

	@Override
	public void handleUpdate(final Message message) {
		final Bundle data = message.getData();
		final String handlerKey = data.getString(strings[7]);
		final String methodName = data.getString(strings[8]);
		final long sentStamp = data.getLong(strings[6]);
		final Object[] args = (Object[]) data.getSerializable(strings[4]);

		EventHandler handler = core.getHandler(handlerKey);
		int sendingPid = data.getInt(strings[9]);
		// The sender is recorded before the comparison, so the size check below counts the sender
		// itself. Example: with our pid 100 and an empty set, an update from pid 200 whose stamp
		// differs from ours gives {200}, size 1, so it is reported and 100 is added. Further
		// mismatches on that key are then not reported until broadcastChange clears the set.
		pidsFor(handlerKey).add(sendingPid);

		if (sendingPid != pid) {
			final long localStamp = handler.stampFor(methodName, args);

			// only the sending process is recorded for this key and its stamp differs from ours
			if (pidsFor(handlerKey).size() == 1 && sentStamp != localStamp) {
				pidsFor(handlerKey).add(pid);
				Log.warn(TAG, String.format(strings[5], methodName, handlerKey, Arrays.toString(args), sentStamp, localStamp));

				config.report(ErrorCategory.SYNC,
						new ProviderActionMap(this, handlerKey, methodName, args, sentStamp, localStamp));
			}
		}

		// The clock is reset for every update, whether or not it came from this process and
		// whether or not it was reported.
		handler.getClock().reset();
	}

	@Override
	public void handleSync(final Message message) {
		boolean debugEnabled = ApptimizeCore.debugEnabled;

		// Copies the incoming message and retags the copy as code 2 for forwarding.
		final Message latest = Message.obtain(message);
		latest.what = 2;

		// Pruning first avoids sending to processes that have exited since they registered.
		pruneDeadProcesses();
		for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
			sendSafely(entry.getValue(), latest);
			if (debugEnabled) break;
		}

		final Bundle data = message.getData();
		final String key = data.getString(strings[1]);
		String cacheKey = data.getString(strings[0]) + "" + key;
		// A later sync with the same pair of fields replaces the earlier payload, so replay on
		// registration sends only the newest one.
		cachedBundles.put(cacheKey, data);
	}

	final void handlePing(final Message message) {
		Message reply = Message.obtain();
		reply.what = 3;
		reply.arg1 = 0;
		// Grants the slot when it is free or already held by the asking pid; any other pid gets
		// arg1 0 and the holder is unchanged. Example: with holder 0, a ping from 300 takes the
		// slot, and a ping from 400 then gets 0 until 300 releases it.
		if (activePid == message.arg1 || activePid == 0) {
			activePid = message.arg1;
			reply.arg1 = 1;
		}
		sendSafely(message.replyTo, reply);
	}

	final void handleRelease(final Message message) {
		// Only the current holder can free the slot; a release from any other pid is ignored.
		if (activePid == message.arg1) {
			activePid = 0;
		}
	}

	final void broadcastStop() {
		boolean debugEnabled = ApptimizeCore.debugEnabled;
		// The flag makes the stop broadcast happen at most once.
		if (!stopped) {
			stopped = true;
			final Message stopMessage = Message.obtain();
			stopMessage.what = 5;
			for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
				sendSafely(entry.getValue(), stopMessage);
				if (debugEnabled) break;
			}
		}
	}

	private void pruneDeadProcesses() {
		boolean debugEnabled = ApptimizeCore.debugEnabled;

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[12]);
		final List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
		// If the process list is unavailable, nothing is pruned and the current registrations are
		// kept.
		if (procs == null) {
			Log.warn(TAG, strings[11]);
			return;
		}
		final Set<Integer> liveProcessIds = new HashSet<Integer>();
		for (ActivityManager.RunningAppProcessInfo proc : procs) {
			liveProcessIds.add(proc.pid);
			if (debugEnabled) break;
		}

		// A registered pid missing from the running list is dropped from both the pid set and the
		// Messenger map.
		final Iterator<Integer> iterator = connectedPids.iterator();
		while (iterator.hasNext()) {
			final Integer processId = iterator.next();
			if (!liveProcessIds.contains(processId)) {
				iterator.remove();
				messengersByPid.remove(processId);
			}
			if (debugEnabled) break;
		}
	}

	private boolean isOnlyProcess(int processId, String key) {
		// True only when the key's set holds exactly this one pid.
		return pidsFor(key).size() == 1 && pidsFor(key).contains(processId);
	}

	@Override
	public void broadcastChange(String key, long generation) {
		boolean debugEnabled = ApptimizeCore.debugEnabled;
		pruneDeadProcesses();
		// tell the other processes that our local state has changed relative to where it was.
		final Bundle messageData = new Bundle();
		messageData.putString(strings[3], key);
		messageData.putLong(strings[2], generation);
		final Message message = Message.obtain();
		// Code 1 carries the key and its generation number.
		message.what = 1;
		message.setData(messageData);
		for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
			// skip our own process, and a process that is the only one recorded for this key
			if (
					(entry.getKey().equals(pid) && !debugEnabled) || (isOnlyProcess(entry.getKey(), key) && !debugEnabled)
					) continue;
			sendSafely(entry.getValue(), message);
			if (debugEnabled) break;
		}
		// Clearing resets the per-key bookkeeping, so mismatch reporting in handleUpdate starts
		// fresh with the next updates for this key.
		pidsFor(key).clear();
	}
}
