/*
 * Abstract lock with acquire, which throws nothing checked, and release, which may throw
 * IOException.
 */
package com.apptimize;

import java.io.IOException;

public abstract class ProcessLock {
  static final String TAG = ProcessLock.class.getSimpleName();
  
  public abstract void acquire();
  public abstract void release() throws IOException;

}
