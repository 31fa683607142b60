/*
 * Lists the kinds of work a SnapshotsTask can carry; NONE is the kind its no-argument constructor
 * sets.
 */
package com.mibevio.SnapshotsForUnity;

public enum SnapshotsTaskType {
        NONE,
        FETCH,
        AUTH,
        DISCONNECT,
        COMMIT,
        CHOOSE,
        LOAD,
        RESOLVE,
        CLONE_FROM_CONFLICT,
        GET_PLAYER_DISPLAY_NAME,
        UNLOCK_ACHIEVEMENT,
        SHOW_ACHIEVEMENTS,
        SUBMIT_SCORE,
        SHOW_LEADERBOARDS
    }
