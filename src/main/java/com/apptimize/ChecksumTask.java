/*
 * Holds a service client, a name, the checksum carried by a message and the locally computed one.
 * When run, it passes a ChecksumCallback wrapping itself to TaskRunner under the client's tag. The
 * single-thread scheduler is static, so one thread serves every instance.
 */
package com.apptimize;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

class ChecksumTask implements Runnable {
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    final ApptimizeServiceClient client;
    final String name;
    final long msgChecksum;
    final long myChecksum;
    ChecksumTask(ApptimizeServiceClient client, String name, long msgChecksum, long myChecksum) {
        this.client = client;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        TaskRunner.execute(ApptimizeServiceClient.TAG, new ChecksumCallback(this));
    }
}
