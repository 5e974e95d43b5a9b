package com.apptimize;

class MetaDataFetchTask implements Runnable {
    final ExperimentConfig val$metaData;
    final String val$urlHash;
    final String val$etag;
    final boolean val$force;
    final ExperimentManager this$0;

    MetaDataFetchTask(ExperimentManager this$0,final ExperimentConfig val$metaData,final String val$urlHash,final String val$etag,final boolean val$force) {
        this.this$0 = this$0;
        this.val$metaData = val$metaData;
        this.val$urlHash = val$urlHash;
        this.val$etag = val$etag;
        this.val$force = val$force;
    }

    @Override
    public void run() {

        this.this$0.fetchMetaData(this.val$metaData, this.val$urlHash, this.val$etag, this.val$force);
    }
}
