package com.mibevio.snapshotsforunity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;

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

  // the sign-in state and the clients that connect() builds for the signed-in account
  public GoogleSignInClient signInClient;
  public GoogleSignInAccount account;
  public GamesClient gamesClient;
  public SnapshotsClient snapshotsClient;
  public AchievementsClient achievementsClient;
  public LeaderboardsClient leaderboardsClient;

}
