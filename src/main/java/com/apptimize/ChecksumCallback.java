/*
 * When run, reports CHECKSUM_MISMATCH through the task's client reporter, passing the task's name
 * and both checksums, the message's first and then its own, in a ProviderActionMap.
 */
package com.apptimize;

/** Reports a state that still differs from the service's once the wait for a matching message is over. */
class ChecksumCallback implements Runnable {
    private final ChecksumTask task;

    ChecksumCallback(ChecksumTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.client.reporter.report(ErrorCode.CHECKSUM_MISMATCH,
                new ProviderActionMap(task.client, task.name, null, null, task.msgChecksum, task.myChecksum));
    }
}
