/*
 * Runs one queued Google Play Games request (sign-in, sign-out, snapshot fetch, commit, load,
 * conflict clone or resolve, player name, achievement, score or UI display) on a worker thread and
 * reports the outcome to Unity. run() picks a private handler from the task type. Each handler
 * connects on demand through checkConnection() and writes a status string into the task's
 * returnVal. finishTask() then prefixes the task id and sends the string to the Unity object
 * "SnapshotsWrapper". Handlers that need UI start SnapshotsHelper through showHelper() and block
 * until the waiting flag is cleared through the binder handed to that activity.
 */
package com.mibevio.SnapshotsForUnity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements Runnable so the caller can run the task off the Unity thread, because every handler
 * blocks on await() or blockingConnect(). A runner executes at most one task: finishTask() nulls
 * mTask, so a second run() only logs an error.
 */
public class SnapshotsTaskRunner implements Runnable
{
	/**
	 * The request being executed, read and written by every handler. It is set to null once its
	 * result has been sent to Unity.
	 */
	private SnapshotsTask mTask;
	/**
	 * Holder for the GoogleApiClient. Handlers replace or null its value field rather than this
	 * reference, so any other code holding the same wrapper sees the new client.
	 */
	private ClientWrapper mClient;
	
    /**
     * True while showHelper() is blocked waiting for SnapshotsHelper. It is only touched through
     * the synchronized accessors, because the activity side clears it from another thread.
     */
    private boolean mWaiting = false;

    /**
     * Handed to SnapshotsHelper inside a SnapshotsParcel so the activity can reach this runner,
     * its task and its client.
     */
    private SnapshotsTaskBinder mBinder = new SnapshotsTaskBinder();

    public synchronized SnapshotsTask getTask() {
    	return mTask;
    }
    
    public synchronized ClientWrapper getClient() {
    	return mClient;
    }
    
    public SnapshotsTaskRunner(SnapshotsTask t, ClientWrapper c)
    {
    	mTask = t;
    	mClient = c;
    }
    
    /**
     * Polled every 50 ms by showHelper(); synchronized so the value written by the helper side is
     * seen by the worker thread.
     */
    public synchronized boolean getWaiting()
    {
    	return mWaiting;
    }
    
    public synchronized void setWaiting(boolean waiting)
    {
    	mWaiting = waiting;
    }
    
	/**
	 * Builds the client on first use, then connects it with a blocking call if needed. It returns
	 * true when the client ends up connected. On a failed connect it also stores 10002 in
	 * returnVal, so callers that just skip work on false still report a result.
	 */
	private boolean checkConnection()
	{
		if(mClient.value == null)
        {
            if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Creating a new API client.");

            // The client is bound to UnityPlayer.currentActivity and requests the Drive, Plus and
            // Games APIs together, so all task types share a single connection.
            mClient.value = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }

		boolean success = true;
        // blockingConnect() must not run on the main thread, which is one reason run() is meant
        // for a worker thread.
        if(!mClient.value.isConnected()) {
            ConnectionResult res = mClient.value.blockingConnect();
            if(res.isSuccess()) {
                if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Connected");
            }
            else {
                success = false;
                if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Connection failed: " + res.getErrorCode());
                mTask.returnVal = String.valueOf(10002);
            }
        }
		return success;
	}
    
    /**
     * After a Games call, status code 2 forces a disconnect and a fresh blocking connect, followed
     * by checkConnection(). checkConnection() rebuilds the client if it is null and records 10002
     * if the reconnect still fails. The caller's own status handling runs afterwards and may
     * overwrite returnVal.
     */
    private void checkResult(Result res) {
    	Status stat = res.getStatus();
    	if(stat.getStatusCode() == 2) {
    		if(mClient.value != null) {
                mClient.value.disconnect();
                mClient.value.blockingConnect();
    		}
    		checkConnection();
    	}
    }
    
    /**
     * Entry point. A null task is logged and dropped without a message to Unity. A null client
     * wrapper yields -788 and is reported immediately. Every other path runs one handler and then
     * finishTask(), so Unity gets exactly one reply per task that reaches the switch.
     */
    public void run() {
    	try {
    		if(mTask == null) {
    			if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Can't execute null task.");
    			return;
    		}

    		if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Beginning task " + mTask.type + ".");
    		
    		if(mClient == null)
    		{
    			if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Can't complete task " + mTask.type + ": not initialized yet.");
    			errorOut();
    			finishTask();
    		}
    		else {
    			// Each case leaves its outcome in mTask.returnVal. A value of -1 means success,
    			// because setReturnValue() maps status 0 to -1.
    			switch(mTask.type) {
    			case AUTH:
                    this.signIn();
                    break;
    			case DISCONNECT:
    				this.signOut();
    				break;
                case FETCH:
                	this.fetch();
                	break;
                case COMMIT:
                	this.commitSnapshot();
                	break;
                case CHOOSE:
                	this.chooseSnapshot();
                	break;
                case LOAD:
                	this.loadSnapshot();
                	break;
                case CLONE_FROM_CONFLICT:
                	this.copyFromConflict();
                	break;
                case RESOLVE:
                	this.resolveConflict();
                	break;
                case GET_PLAYER_DISPLAY_NAME:
                	this.getPlayerDisplayName();
                	break;
                case UNLOCK_ACHIEVEMENT:
                	this.unlockAchievement();
                	break;
                case SUBMIT_SCORE:
                	this.submitScore();
                	break;
                // Both UI types share one handler; the helper activity tells them apart through
                // the task it reaches via the binder.
                case SHOW_ACHIEVEMENTS:
                case SHOW_LEADERBOARDS:
                	this.showLeaderboards();
                	break;
                default:
                    if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Cannot complete task " + mTask.type + ": not implemented.");
                    errorOut();
                	break;
                }
                // Sent even when the handler set nothing, in which case the message carries the
                // text "null" after the id.
                finishTask();
    		}
    	}
    	catch(SecurityException se) {
    		// The client is discarded and the whole task is retried from the start, which builds a
    		// new client through checkConnection().
    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Encountered a SecurityException. Attempting to resolve the error by discarding client.");
    		mClient.value = null;
    		run();
    	}
    }
    
    /**
     * Reports the task to Unity through UnitySendMessage, choosing the method name on
     * SnapshotsWrapper from the task type. It then clears mTask so the runner cannot report twice.
     */
    private void finishTask() {
    	if(mTask != null) {
        	// Example: id 7 with returnVal "-1,3" from a fetch becomes "7,-1,3", so Unity can
        	// match the reply to its request.
        	mTask.returnVal = mTask.id + "," + mTask.returnVal;
	    	switch(mTask.type) {
	    	case AUTH:
                UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsSignInResult", mTask.returnVal);	
	    		break;
	    	case DISCONNECT:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsSignOutResult", mTask.returnVal);
	    		break;
	    	case FETCH:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsFetchResult", mTask.returnVal);
	    		break;
	    	case COMMIT:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsCommitResult", mTask.returnVal);
	    		break;
	    	case CHOOSE:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsChooseResult", mTask.returnVal);
	    		break;
	    	case LOAD:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsLoadResult", mTask.returnVal);
	    		break;
	    	case CLONE_FROM_CONFLICT:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsCloneResult", mTask.returnVal);
	    		break;
	    	case RESOLVE:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsResolveResult", mTask.returnVal);
	    		break;
	    	case GET_PLAYER_DISPLAY_NAME:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsNameResult", mTask.returnVal);
	    		break;
	    	case UNLOCK_ACHIEVEMENT:
	    	// Achievement and score calls share a result method because their handlers only ever
	    	// report -1 or a connection error.
	    	case SUBMIT_SCORE:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsNoResult", mTask.returnVal);
	    		break;
	    	case SHOW_ACHIEVEMENTS:
	    	case SHOW_LEADERBOARDS:
	    		UnityPlayer.UnitySendMessage("SnapshotsWrapper", "SnapshotsShowResult", mTask.returnVal);
	    		break;
	    	default: break;
	    	}
	    	if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Completed " + mTask.type + " task.");
	    	mTask = null;
    	}
    }

    /**
     * param1 is a Boolean silent flag; when a resolution is needed, param2 receives the
     * ConnectionResult and param3 is read as the helper's outcome. A connection that is already
     * live is reported as -1 without further work.
     */
    private void signIn()
    {
        if(checkConnection())
        {
            if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Cannot signIn, already connected.");
            mTask.returnVal = Integer.toString(-1);
        }
        else
        {
        	// The null check must come before the cast at the SIGN_IN_REQUIRED test, where
        	// unboxing a null param1 would throw.
        	if(mTask.param1 == null) {
                if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid signIn request: null parameter.");
                errorOut();
        	}
            else 
            {
		        ConnectionResult connRslt = mClient.value.blockingConnect();
		        if(!connRslt.isSuccess()) {
		        	// In silent mode a required sign-in is not shown to the user; 10002 is
		        	// returned instead.
		        	if(connRslt.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && (Boolean) mTask.param1)
		        	{
		        		if(SnapshotsForUnity.logLevel <= Log.INFO) Log.i("SnapshotsLib", "[SnapshotsLib] Got SIGN_IN_REQUIRED but silent auth was requested.");
		        		mTask.returnVal = Integer.toString(10002);
		        	}
		        	else if(connRslt.hasResolution()) {
		        		// The helper activity reads this ConnectionResult through the binder to
		        		// start its resolution UI.
		        		mTask.param2 = connRslt;
		        		showHelper();
		        		if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Returned from helper. Success = " + mTask.param3);
		        		// When param3 is true the client is connected again. It is then checked
		        		// for a live connection, which gives -1 whether it connected now or during
		        		// the helper step.
		        		if(mTask.param3 != null && (Boolean) mTask.param3 && !mClient.value.isConnected()) {
		        			ConnectionResult result = mClient.value.blockingConnect();
		        			if(!result.isSuccess()) {
		        				mTask.returnVal = String.valueOf(10002);
		        			}
		        		}
		        		if(mClient.value.isConnected()) {
		        			mTask.returnVal = Integer.toString(-1);
		        		}
		        	}
		        	else {
		        		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Authentication Failed:" + connRslt.getErrorCode());
		        		mTask.returnVal = Integer.toString(connRslt.getErrorCode());
		        	}
		        }
		        else
		        {
		        	if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Connected");
		        	mTask.returnVal = Integer.toString(-1);
		        }
            }
        }
    }

    /**
     * When no connection can be made the task still counts as done and reports -1, although
     * checkConnection() has just stored 10002.
     */
    private void signOut()
    {
        if(!checkConnection())
        {
            if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Cannot signOut, already disconnected.");
            mTask.returnVal = Integer.toString(-1);
        }
        else
        {
            // The sign-out status becomes the result before the local teardown.
            Status s = Games.signOut(mClient.value).await();
            setReturnValue(s.getStatus().getStatusCode());
            // The client is reconnected before clearDefaultAccount(), then disconnected and nulled
            // so the next task builds a new one and must sign in again.
            checkConnection();
            Plus.AccountApi.clearDefaultAccount(mClient.value);
            mClient.value.disconnect();
            mClient.value = null;
        }
    }

    /**
     * param1 is the Boolean passed to Snapshots.load. The reply is the status followed by the
     * snapshot count, e.g. "-1,4" for four saves.
     */
    private void fetch()
    {
    	if(checkConnection()) {
        	if(mTask.param1 == null) {
                if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid fetch request: null parameter.");
                errorOut();
        	}
                else {
		        // await() blocks this worker thread until the load completes.
		        Snapshots.LoadSnapshotsResult res = Games.Snapshots.load(mClient.value, (Boolean) mTask.param1).await();
                checkResult(res);
		        if(res.getStatus().getStatusCode() == 0) {
		        	mTask.returnVal = String.valueOf(-1);
		        }
		    	else {
		    		mTask.returnVal = String.valueOf(res.getStatus().getStatusCode());
		    	}
		        // The count is appended whether or not the status was 0, and the buffer is
		        // released afterwards to free its data.
		        mTask.returnVal += "," + String.valueOf(res.getSnapshots().getCount());
		        res.getSnapshots().release();
        	}
    	}
    }

    /**
     * param1 is the save data file path, param2 an optional cover image path and param3 a metadata
     * file of three lines: name, played time in milliseconds, description. All checks run before
     * the snapshot is opened, so an invalid request reports -788 without touching the server.
     */
    private void commitSnapshot()
    {
    	if(SnapshotsForUnity.logLevel <= Log.VERBOSE) {
    		Log.v("SnapshotsLib", "[SnapshotsLib] Commit request.");
    		Log.v("SnapshotsLib", "[SnapshotsLib] Commit snapPath: " + mTask.param1);
    		Log.v("SnapshotsLib", "[SnapshotsLib] Commit coverPath: " + mTask.param2);
    		Log.v("SnapshotsLib", "[SnapshotsLib] Commit metaPath: " + mTask.param3);
    	}

        // param2 is not checked here; a null cover path is handled further down.
        if(mTask.param1 == null || mTask.param3 == null) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Commit snapshot failed: snapPath and metaPath must not be null.");
            errorOut();
        }
        else if(checkConnection()) {
	        BufferedReader mBr = null;
		    try {
		    	String metaName, metaDesc;
		    	long metaTime;
		    	try {
		    		// Example metadata file: "slot1", "123000", "Level 4" gives name slot1, 123000
		    		// ms played and description Level 4. A missing second line makes parseLong
		    		// fail and is reported as a bad time.
		    		File metaFile = new File((String) mTask.param3);
		    		mBr = new BufferedReader(new FileReader(metaFile));
		    		metaName = mBr.readLine();
		    		metaTime = Long.parseLong(mBr.readLine());
		    		metaDesc = mBr.readLine();
		    	}
		    	catch(NumberFormatException nfe) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: bad format for time spent.");
                    errorOut();
		    		return;
		    	}	
		    	catch (IOException e) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: metaPath does not point to a file or error reading the file.", e);
                    errorOut();
		    		return;
		    	}
		    	
		    	// Empty name or description is refused before any server call.
		    	if(metaName == null || metaName.equals("")) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: name null or empty");
                    errorOut();
		    		return;
		    	}
		    	if(metaDesc == null || metaDesc.equals("")) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: description null or empty");
                    errorOut();
		    		return;
		    	}
		    	
		    	File snapFile = new File((String) mTask.param1);
		    	if(!snapFile.exists()) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: snapPath does not point to a file");
                    errorOut();
		    		return;
		    	}
		    	// The size limit comes from the connected client, so this check needs
		    	// checkConnection() to have succeeded above.
		    	if(snapFile.length() > Games.Snapshots.getMaxDataSize(mClient.value)) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Invalid commit request: snapData too large");
                    errorOut();
		    		return;
		    	}
		    	
		    	Bitmap metaImage = null;
		    	try {
		    		// new File(null) throws NullPointerException, which the outer catch treats as
		    		// no cover image.
		    		File coverFile = new File((String) mTask.param2);
		    		// An absolute path is decoded from disk, while a relative one is read from the
		    		// APK assets. A missing file decodes to a null bitmap, so the commit continues
		    		// without a cover.
		    		if(coverFile.isAbsolute()) {
		    			if(!coverFile.exists() && SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Commit request: coverPath does not point to a file, continuing without cover image.");
		    			metaImage = BitmapFactory.decodeFile((String) mTask.param2);
		    		}
		    		else {
		    			AssetManager am = UnityPlayer.currentActivity.getAssets();
		    			InputStream imgStream = null;
		    			try {
		    				try
		    				{
		    					// Example: "covers/slot1" is tried first, then "covers/slot1.png".
		    					imgStream = am.open((String) mTask.param2);
		    				}
		    				catch(IOException e) {
		    					//try again with .png at the end
		    					imgStream = am.open((String) mTask.param2 + ".png");
		    				}
		    				metaImage = BitmapFactory.decodeStream(imgStream);
		    			} catch (IOException e) {
		    				if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Commit request: could not read \"" + mTask.param2 + "\" from assets directory, continuing without cover image.");
		    			} finally {
		    				if(imgStream != null) {
		    					try {
		    						imgStream.close();
		    					} catch (IOException e) { 
		    						//do nothing
		    					}
		    				}
		    			}
		    		}
		    	}
		    	catch(NullPointerException e) {
		    		if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Commit request: no cover image specified, continuing without one.");
		    		//fine, no cover art for you
		    	}
					
				// The name read from the metadata file is not part of the change; it is only used
				// to open the snapshot below.
				SnapshotMetadataChange.Builder smcb = new SnapshotMetadataChange.Builder()
					.setDescription(metaDesc)
					.setPlayedTimeMillis(metaTime);
				if(metaImage != null) {
					smcb.setCoverImage(metaImage);
				}
				SnapshotMetadataChange smc = smcb.build();
		    					
				// The true argument creates the snapshot if it does not exist yet.
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mClient.value, metaName, true).await();
				checkResult(result);
		    	int rc = result.getStatus().getStatusCode();
		    	setReturnValue(rc);
		    	// On a conflict the reply is the status plus the conflict id, e.g. "4004,<id>".
		    	// The open result is registered under that id for later clone or resolve tasks,
		    	// and nothing is committed.
		    	if(rc == 4004) {
		    		if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Conflict committing snapshot: " + rc);
		    		mTask.returnVal += "," + result.getConflictId();
		    		SnapshotsForUnity.registerConflict(result.getConflictId(), result);
		    	}
		    	else if(rc != 0) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Error committing snapshot: " + rc);
		    	}
		    	else {
		    		Snapshot ss = result.getSnapshot();
		    		if(ss == null)
		    		{
		    			if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Commit failed: null snapshot");
                        errorOut();
		    			return;
		    		}
		    		if(smc == null)
		    		{
		    			if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Commit failed: null metadata");
                        errorOut();
		    			return;
		    		}

		    		Contents cts = ss.getContents();
		    		if(cts == null)
		    		{
		    			if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Commit failed: snapshot contents null");
                        errorOut();
		    			return;
		    		}
		    							
		    		// Copies the save file into the snapshot's contents and replaces its previous
		    		// bytes; a failed copy aborts before commitAndClose.
		    		if(!transferData((String) mTask.param1, cts.getParcelFileDescriptor().getFileDescriptor())) {
                        errorOut();
		    			return;
		    		}
		    							
					// The commit status overwrites the open status already stored in returnVal.
					Snapshots.CommitSnapshotResult r = Games.Snapshots
						.commitAndClose(mClient.value, ss, smc)
						.await();
		    		setReturnValue(r.getStatus().getStatusCode());
		    	}
			} 
		    finally {
		    	try {
		    		if(mBr != null) {
		    			mBr.close();
		    		}
		    	}
		    	catch (IOException e) {
		    		if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Couldn't close stream: ", e);
		    	}
		    }
        }    
    }

    /**
     * Only shows the selection UI; the helper activity decides the task's result through the
     * binder.
     */
    private void chooseSnapshot()
    {
    	if(checkConnection()) {
    		showHelper();
    	}
    }
    
    /**
     * param1 is the snapshot name and param2 the destination file path. The snapshot is opened
     * without creating it, so a missing save reports the open status instead of creating an empty
     * one.
     */
    private void loadSnapshot()
    {
    	if(checkConnection()) {
			Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mClient.value, (String) mTask.param1, false)
				.await();
    		checkResult(result);
			int rc = result.getStatus().getStatusCode();
			if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Result from Snapshots.open operation: " + rc);
			setReturnValue(rc);
		    // Same conflict reply format as the commit path, with the result registered for later
		    // handling.
		    if(rc == 4004) {
		    	if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Conflict detected: " + rc);
		    	mTask.returnVal += "," + result.getConflictId();
		    	SnapshotsForUnity.registerConflict(result.getConflictId(), result);
		    } 
		    else if(rc == 0) {
		    	Snapshot snap = result.getSnapshot();
		    	// The snapshot bytes overwrite the destination file. The snapshot is still
		    	// discarded afterwards even when the copy fails.
		    	if(!transferData(snap.getContents()
							.getParcelFileDescriptor()
							.getFileDescriptor(),
							(String) mTask.param2)) {
                    errorOut();
		    	}
		    	// discardAndClose releases the opened snapshot without writing anything back,
		    	// since this task only reads it.
		    	Games.Snapshots.discardAndClose(mClient.value, snap);
		    }
    	}
    }

    /**
     * param1 must be the OpenSnapshotResult of a conflict and param2 the name of the new snapshot.
     * The conflicting version's data and metadata are copied into a snapshot of that name, which
     * is created if needed.
     */
    private void copyFromConflict()
    {
		if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Clone parameters: " + mTask.param1 + " " + mTask.param2);

    	Snapshots.OpenSnapshotResult confRslt = null;
    	String newName = null;
        try {
            confRslt = (Snapshots.OpenSnapshotResult) mTask.param1;
            newName = (String) mTask.param2;
        }
        catch(ClassCastException e) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Clone failed: param1 must be of type Snapshots.OpenSnapshotResult, param2 must be of type String.");
            errorOut();
            return;
        }
        catch(NullPointerException e) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Clone failed: one or more needed params were null");
            errorOut();
            return;
        }

		Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mClient.value, newName, true)
			.await();
        checkResult(result);
        // A nonzero open status is reported as is, and nothing is copied.
        if(result.getStatus().getStatusCode() != 0)
        {
        	if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Clone failed: Could not create new snapshot \"" +  newName + "\" for the clone.");
        	mTask.returnVal = String.valueOf(result.getStatus().getStatusCode());
        }
        else {
			// The new snapshot takes over the description, played time and other metadata of the
			// conflicting version.
			SnapshotMetadataChange meta = new SnapshotMetadataChange.Builder()
        		.fromMetadata(confRslt.getConflictingSnapshot().getMetadata())
        		.build();

			// Copies from the conflicting snapshot's descriptor into the new snapshot's
			// descriptor, truncating the target first.
			if(!transferData(confRslt.getConflictingSnapshot().getContents().getParcelFileDescriptor().getFileDescriptor(), 
					result.getSnapshot().getContents().getParcelFileDescriptor().getFileDescriptor())) {
                errorOut();
			}
			else {
                Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(mClient.value, result.getSnapshot(), meta).await();
                checkResult(commitResult);
                setReturnValue(commitResult.getStatus().getStatusCode());
			}
        }
    }

    /**
     * param1 is the conflict's OpenSnapshotResult. param2 (useMine) and param3 (useTheirs) are
     * Booleans, and exactly one must be true.
     */
    private void resolveConflict()
    {
		if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Resolve parameters: " + mTask.param1 + " " + mTask.param2 + " " + mTask.param3);

        Snapshots.OpenSnapshotResult conflictResult = null;
        boolean useMine = false, useTheirs = false;

        try
        {
            conflictResult = (Snapshots.OpenSnapshotResult) mTask.param1;
            // The cast throws ClassCastException for a non-Boolean, and unboxing a null Boolean
            // throws NullPointerException; both are caught below.
            useMine = Boolean.valueOf((Boolean) mTask.param2);
            useTheirs = Boolean.valueOf((Boolean) mTask.param3);
        }
        catch(ClassCastException e)
        {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Resolve failed: param1 must be of type Snapshots.OpenSnapshotResult, param2 and param3 must be of type Boolean.");
            errorOut();
            return;
        }
        catch(NullPointerException e)
        {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Resolve failed: one or more needed params were null");
            errorOut();
            return;
        }

		Snapshots.OpenSnapshotResult result = null;
        // Both true or both false is rejected before any connection attempt.
        if((useMine && useTheirs) || (!useMine && !useTheirs))
        {
        	if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Resolve failed: Exactly one of useMine and useTheirs must be true.");
            errorOut();
        }
        else if(checkConnection()) {
        	// useMine resolves with getConflictingSnapshot(), useTheirs with getSnapshot().
        	if(useMine) {
				result = Games.Snapshots.resolveConflict(mClient.value, conflictResult.getConflictId(), conflictResult.getConflictingSnapshot())
					.await();
        	}
        	else {
				result = Games.Snapshots.resolveConflict(mClient.value, conflictResult.getConflictId(), conflictResult.getSnapshot())
					.await();
        	}

            checkResult(result);

        	setReturnValue(result.getStatus().getStatusCode());
			// Resolving can produce a new conflict; its result is registered under the new id
			// while the old one stays registered. Any other status unregisters the original
			// conflict.
			if(result.getStatus().getStatusCode() == 4004) {
				if(SnapshotsForUnity.logLevel <= Log.WARN) Log.w("SnapshotsLib", "[SnapshotsLib] Conflict resolving snapshot");
		    	mTask.returnVal += "," + result.getConflictId();
		    	SnapshotsForUnity.registerConflict(result.getConflictId(), result);
			}
			else {
				SnapshotsForUnity.unregisterConflict(conflictResult.getConflictId());
			}
        }
    }

    private void getPlayerDisplayName()
    {
        if(checkConnection())
        {
            // The reply is "-1," followed by the display name, e.g. "-1,Alex", which finishTask()
            // prefixes with the id.
            mTask.returnVal = String.valueOf(-1) + "," + Games.Players.getCurrentPlayer(mClient.value).getDisplayName();
        }
    }

    private void unlockAchievement()
    {
        if(checkConnection())
        {
            // The unlock call is fire-and-forget; -1 is reported without waiting for the server.
            Games.Achievements.unlock(mClient.value, (String) mTask.param1);
            mTask.returnVal = String.valueOf(-1);
        }
    }

    private void submitScore()
    {
        if(checkConnection())
        {
            // param1 is the leaderboard id and param2 a Long score; like the unlock, the result is
            // not awaited.
            Games.Leaderboards.submitScore(mClient.value, (String) mTask.param1, (Long) mTask.param2);
            mTask.returnVal = String.valueOf(-1);
        }
    }
    
    /**
     * Serves both SHOW_ACHIEVEMENTS and SHOW_LEADERBOARDS. When the helper leaves param3 true, a
     * visible sign-in is attempted, and on success the helper is shown a second time.
     */
    private void showLeaderboards()
    {
    	if(checkConnection())
        {
            showHelper();

            if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] showLeaderboards param3: " + mTask.param3);

            if(mTask.param3 != null && (Boolean) mTask.param3)
            {
                // signIn() reads param1 as its silent flag, so false here allows the sign-in UI.
                mTask.param1 = false; //attempt to login, not silently
                this.signIn();
                if(checkConnection())
                {
                    // param3 is cleared so the second helper run is not treated as another sign-in
                    // request.
                    mTask.param3 = null; //now show leaderboards as normal again
                    this.showHelper();
                }
                else
                    mTask.returnVal = String.valueOf(10002);
            }
        }
        else
            mTask.returnVal = String.valueOf(10002);
    }
    
    /**
     * Starts SnapshotsHelper with the binder and blocks this thread until setWaiting(false) is
     * called, checking every 50 ms. The helper activity works on the same task and client in the
     * meantime.
     */
    private void showHelper()
    {
        try {
            // Looper.prepare() throws if the thread already has a Looper; the catch makes repeated
            // calls on the same worker thread harmless.
            Looper.prepare();
        }
        catch(RuntimeException re) {
            //the thread already has a Looper
        }
    	Intent showHelperIntent = new Intent(UnityPlayer.currentActivity, SnapshotsHelper.class);
    	showHelperIntent.putExtra("com.mibevio.SnapshotsForUnity.EXTRA_TASK_BINDER", new SnapshotsParcel(mBinder));
    	// The binder travels in the intent extra so the activity can call back into this runner.
    	UnityPlayer.currentActivity.startActivityForResult(showHelperIntent, 665599);
    	setWaiting(true);
		while(getWaiting()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
                // An interrupt marks the task as failed and restores the interrupt flag. The loop
                // then keeps polling until the flag is cleared.
                this.errorOut();
				Thread.currentThread().interrupt();
			}
		}

        // The helper may have discarded the client, so a new one is built and connected before the
        // handler continues.
        if(mClient.value == null) {
            checkConnection();
        }
    }
    
    /**
     * Maps status 0 to -1; any other code is passed through, e.g. 4004 stays "4004".
     */
    private void setReturnValue(int rc) {
    	if(rc == 0) {
    		mTask.returnVal = String.valueOf(-1);
    	}
    	else {
    		mTask.returnVal = String.valueOf(rc);
    	}
    }

    /**
     * -788 marks any local failure: bad parameters, a file error or an unknown task type.
     */
    private void errorOut() {
        mTask.returnVal = String.valueOf(-788);
	}

	/**
	 * Forces the next checkConnection() to build a fresh client, for every holder of the same
	 * wrapper.
	 */
	public void clearClient() {
    	mClient.value = null;
    }
    
    /****************************************************************************
     * Data Transfer Methods
     ****************************************************************************/

    //Copies the file at pathIn into fileOut, replacing the contents of fileOut
    private static boolean transferData(String pathIn, FileDescriptor fileOut) {

        // Copies the file at pathIn into the descriptor; a missing input file returns false before
        // the output stream is created.
        FileInputStream fis = null;
        try { fis = new FileInputStream(pathIn); }
        catch (FileNotFoundException e) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] data transfer failed, error: ", e);
            return false;
        }

        FileOutputStream fos = new FileOutputStream(fileOut);

        return transferData(fis, fos);
    }

    /**
     * Copies from the descriptor into the file at pathOut, opened with append set to false.
     */
    private static boolean transferData(FileDescriptor fileIn, String pathOut) {

        FileOutputStream fos = null;
        try { fos = new FileOutputStream(pathOut, false); }
        catch (FileNotFoundException e) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] data transfer failed, error: ", e);
            return false;
        }

        FileInputStream fis = new FileInputStream(fileIn);

        return transferData(fis, fos);
    }

    /**
     * Copies between two descriptors, as used for snapshot-to-snapshot cloning.
     */
    private static boolean transferData(FileDescriptor fileIn, FileDescriptor fileOut) {

        boolean success = true;
        FileInputStream fis = new FileInputStream(fileIn);
        FileOutputStream fos = new FileOutputStream(fileOut);

        success = transferData(fis, fos);
        return success;
    }

    /**
     * Shared copy loop for all overloads. It returns false on any IOException or
     * NullPointerException and always tries to close both streams.
     */
    private static boolean transferData(FileInputStream fis, FileOutputStream fos) {

        boolean success = true;
        // Data moves in 2048-byte chunks, so a 5000-byte save takes three reads plus a final read
        // returning -1.
        byte[] buffer = new byte[2048];
        int len = 0;

        try {
            if(SnapshotsForUnity.logLevel <= Log.VERBOSE) Log.v("SnapshotsLib", "[SnapshotsLib] Stream from " + fis + " to " + fos);

            // Truncating first keeps a shorter new payload from leaving old trailing bytes in the
            // target.
            fos.getChannel().truncate(0);
            while (len != -1) {
                len = fis.read(buffer);
                if (len != -1)
                    fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] data transfer failed, error: ", e);
            success = false;
        } catch (NullPointerException e) {
            if (SnapshotsForUnity.logLevel <= Log.ERROR)
                Log.e("SnapshotsLib", "[SnapshotsLib] data transfer failed, error: ", e);
            success = false;
        } finally
        {
            // If closing fis throws, fos is left unclosed, because both closes share one try.
            try {
                if (fis != null)
                    fis.close();
                if (fos != null)
                    fos.close();
            } catch(IOException e) {
                if(SnapshotsForUnity.logLevel <= Log.ERROR) Log.e("SnapshotsLib", "[SnapshotsLib] Couldn't close streams");
            }
        }

        return success;
    }
    
    /**
     * Inner (non-static) class, so getRunner() returns the enclosing runner instance that created
     * this binder.
     */
    public class SnapshotsTaskBinder extends Binder {
    	//necessary to allow SnapshotsHelper access to the task and client
    	public SnapshotsTaskRunner getRunner() {
    		return SnapshotsTaskRunner.this;
    	}
    }
}
