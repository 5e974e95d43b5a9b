/*
 * Wraps one metadata fetch so it can run later on another thread: the constructor captures the
 * config, URL hash, etag and force flag, and run passes them unchanged to the manager's
 * fetchMetaData.
 */
package com.apptimize;

class MetaDataFetchTask implements Runnable {
    final ExperimentConfig metaData;
    final String urlHash;
    final String etag;
    final boolean force;
    final ExperimentManager manager;

    MetaDataFetchTask(ExperimentManager manager,final ExperimentConfig metaData,final String urlHash,final String etag,final boolean force) {
        this.manager = manager;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {

        this.manager.fetchMetaData(this.metaData, this.urlHash, this.etag, this.force);
    }
}
