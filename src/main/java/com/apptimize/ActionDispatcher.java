package com.apptimize;

/** What reports a mismatch between processes (the service client or the service's syncer). */
interface ActionDispatcher {
}
