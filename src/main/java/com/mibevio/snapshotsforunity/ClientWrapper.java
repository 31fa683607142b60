package com.mibevio.SnapshotsForUnity;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * This class is just a wrapper that holds a reference
 * to the GoogleApiClient shared with the task runners.
 */
public class ClientWrapper {

  /**
   * A single holder is shared by every task runner, so a client stored here is seen by later
   * tasks. IsConnected treats null as not connected.
   */
  public GoogleApiClient value;

}
