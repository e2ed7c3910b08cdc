/*
 * Keeps an authenticated session with a Road Link server and sends positions to it. Authentication
 * is a login request that returns a challenge, answered with MD5Utils.stringToMD5 applied to the
 * hashed password plus that challenge. On success, three things start: a keep-alive loop, a
 * countdown that forces a reconnect if keep-alives stop being answered, and a loop that sends
 * positions stored in the database. Every request passes through a queue that hands one at a time
 * to RoadLinkTransport, and each finished request releases the next. Connection state is changed
 * through posts to timerHandler. Transport failures and missed keep-alives cancel the connection
 * and schedule a new authentication with a growing delay.
 */
package nl.zalvatra.phonegap.obtaza.roadLinkClient;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.zalvatra.phonegap.obtaza.data.EventsDatabaseHelper;
import nl.zalvatra.phonegap.obtaza.data.Position;
import nl.zalvatra.phonegap.obtaza.data.RoadLinkConfig;
import nl.zalvatra.phonegap.obtaza.roadLinkProtocol.Login;
import nl.zalvatra.phonegap.obtaza.roadLinkProtocol.RLResponse;
import nl.zalvatra.phonegap.obtaza.roadLinkProtocol.RequestBase;
import nl.zalvatra.phonegap.obtaza.roadLinkProtocol.StorePosition;

import org.json.JSONException;
import org.json.JSONObject;

public class RoadLinkClient implements IRoadLinkTransportDelegate {
    /**
     * Delay before the first stored-position run and between later runs.
     */
    private static final int PERIOD_MS_PROCESS_STORED_POSITIONS = 5000;

    /**
     * Maximum number of stored positions read from the database in one run.
     */
    private static final int BATCH_SIZE_QUERY_STORED_POSITIONS =  25;

    /**
     * 31 days in seconds; while not authenticated, stored positions older than this are deleted
     * without being sent.
     */
    private static final int OLDEST_STORED_POSITION_TO_SEND_SECONDS =  60*60*24*31;

    /**
     * Copied into every queued request as the timeout and retry count handed to the transport.
     */
    private static final int INITIAL_REQUEST_TIMEOUT = 10000;
    private static final int MAX_RETRIES = 3;
    /**
     * If the countdown runs this long without a keep-alive answer restarting it, onFinish forces a
     * reconnect.
     */
    private static final int KEEP_ALIVE_TIMEOUT = 180 * 1000;
    /**
     * Gates extraDebugLogging and the countdown's per-second logging.
     */
    private boolean EXTRA_DEBUG_LOGGING_ENABLED = true;

    private RoadLinkConfig mConfig = new RoadLinkConfig();
    /**
     * First-in, first-out list of pending requests; isSendingRequest marks the single one in
     * flight.
     */
    private ArrayList<RequestQueueItem> requestQueue = new ArrayList<>();
    /**
     * Set when an authentication is scheduled and cleared on success, failure or cancel; while
     * set, further connect calls and transport failures are ignored.
     */
    private boolean isAuthenticating = false;
    private boolean isSendingRequest = false;

    /**
     *moment a request is sent to RL. Helps with debug logging
     */
    private long requestMoment = 0;

    private RoadLinkTransport roadLinkTransport;
    private int locationRecordingIntervalSeconds = 60;
    /**
     * Seconds timestamp of the last real-time position accepted for sending; while it is 0 the
     * database cleanup after a send is skipped.
     */
    private int lastRealTimePositionMomentSeconds =0;
    /**
     * Seconds timestamp of the last stored position sent, used to space out the next ones by the
     * recording interval.
     */
    private int priorStoredPositionMomentSeconds = 0;
    private EventsDatabaseHelper mDatabaseHelper;
    private boolean isAuthenticated = false;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the client; queue, flags
     * and timers are worked on there.
     */
    private Handler timerHandler = new Handler();
    /**
     * Read as milliseconds: sendPositionToRl divides it by 1000 and uses it as an upper cap on the
     * range of rows it deletes. It is public, so other code may set it.
     */
    public long timestampHigherThanIsProcessed = Integer.MAX_VALUE;
    private IRoadLinkClientDelegate mDelegate;
    /**
     * The executor's only work is posting keep-alive sends to timerHandler; it is shut down in
     * stopKeepAliveMessageLoop.
     */
    private ScheduledExecutorService keepAliveLoop = null;
    private CountDownTimer keepAliveCheck =null;
    /**
     * Kept so that a later processStoredPositions can remove this Runnable before posting its own.
     */
    private Runnable processStoredPositionsLoop = null;
    
    /**
     * The transport receives this object as its delegate, so its logs reach alwaysLog and its
     * failures reach onConnectionFailure.
     */
    public RoadLinkClient(Context context, EventsDatabaseHelper databaseHelper, IRoadLinkClientDelegate delegate) {
        mDelegate = delegate;
        mDatabaseHelper = databaseHelper;
        roadLinkTransport = new RoadLinkTransport(context,this);
        alwaysLog("Created Road Link Client");
    }

    /**
     * Keeps the transport's URL in step with the flag, using the URL the config gives for that
     * state.
     */
    private void setAuthenticated(boolean auth){
        isAuthenticated = auth;
        roadLinkTransport.setUrl(mConfig.getRoadLinkUrl(isAuthenticated));
    }

    @Override
    public void extraDebugLogging(String message) {
        if (!EXTRA_DEBUG_LOGGING_ENABLED) return;
        alwaysLog(message);
    }

    @Override
    public void alwaysLog(String message) {
        mDelegate.logAndToast("Road Link: " + message);
    }

    /**
     * Both steps are posted, so they take effect only when the handler's thread reaches them,
     * after work already queued there.
     */
    public void shutdown() {
        alwaysLog("shutting down Road Link Client...");
        cancelCurrentConnection();
        // Once the cancel has run, pending authentication, reconnect and stored-position runs end.
        timerHandler.post(() -> timerHandler.removeCallbacksAndMessages(null));
        alwaysLog("Road Link Client shutdown completed");
    }

    public void setLocationRecordingIntervalSeconds(int seconds){
        locationRecordingIntervalSeconds = seconds;
    }

    /**
     * Only a change in the essentials cancels the connection and copies the new config. The ride
     * id is always applied, so a change of ride id alone keeps the session. An invalid config
     * cancels; otherwise an authentication starts at once unless one is active or done.
     */
    public void setConfig(RoadLinkConfig config) {

       if(!config.essentialsEqual(mConfig)){
           alwaysLog("setConfig; config has changed, new config: " + config.toString());
           cancelCurrentConnection();
           mConfig.setConfig(config);
       }
        setConfigRideId(config.rideId);

        if(!mConfig.isValid()) {
            alwaysLog("setConfig; no valid configuration to connect with Road Link. Can't send positions from background service.");
            cancelCurrentConnection();
            return;
        }

        if(!isAuthenticated && !isAuthenticating){
            connectToRoadLinkWithNewSessionId(0);
        }
    }


    public boolean hasValidConfiguration(){
        return mConfig.isValid();
    }

    public void setConfigRideId(int rideId) {
        if(mConfig == null) return;
        mConfig.rideId = rideId;
        extraDebugLogging("current RideId is updated to: " +mConfig.rideId);
    }

    /**
     * Schedules an authentication timeoutInMs from now on the handler's thread. isAuthenticating
     * is set before the delay starts, so calls made during the wait do nothing.
     */
    public void connectToRoadLinkWithNewSessionId(int timeoutInMs){

        Runnable authenticationCall = () -> {
            alwaysLog(String.format("Starting authentication with username: %s at url: %s", mConfig.username,mConfig.getRoadLinkUrl(isAuthenticated)));
            authenticate(mConfig.username, mConfig.password, ()->{
                // Ignores a late success if the config became invalid or a cancel cleared
                // isAuthenticating during the exchange.
                if(!mConfig.isValid() ) return;
                if(!isAuthenticated && isAuthenticating){
                    isAuthenticating = false;
                    // Must come first: the keep-alive countdown and loop return early unless
                    // isAuthenticated is set.
                    setAuthenticated(true);
                    alwaysLog("authentication succeeded");
                    timeoutSessionIfNoKeepAliveReceived();
                    startKeepAliveMessageLoop();
                    processStoredPositions();
                }
                },
                 error ->{
                     alwaysLog("authentication failed: " + error.toString());
                     setAuthenticated(false);
                     isAuthenticating = false;
                     // Backoff from the previous delay: 0 gives 5 s, and anything below 60 s
                     // doubles. The sequence is 5, 10, 20, 40, 80 s, and then 60 s from there on.
                     int nextTimeout = 60 * 1000;
                     if(timeoutInMs ==0 ){
                         nextTimeout= 5 *1000;
                     }else if (timeoutInMs <nextTimeout) {
                         nextTimeout = 2 * timeoutInMs;
                     }
                     // Flags were cleared just above, so the posted check in the new call lets it
                     // schedule again.
                     connectToRoadLinkWithNewSessionId(nextTimeout);
                }
           );
        };

        timerHandler.post(() -> {
            if(!mConfig.isValid() ) return;
            if(!isAuthenticated && !isAuthenticating){
                isAuthenticating = true;
                // Request ids and the session id start over for each new session, and the URL is
                // set for the unauthenticated state.
                RequestBase.ResetNextId();
                mConfig.resetSessionId();
                roadLinkTransport.setUrl(mConfig.getRoadLinkUrl(isAuthenticated));
                extraDebugLogging(String.format("Starting authentication in %d ms",timeoutInMs));
                // This delayed run is removed if shutdown clears the handler before it fires.
                timerHandler.postDelayed(authenticationCall,timeoutInMs);
            }
          });
    }

    private void authenticate(String username, String password, Runnable onSuccess, Response.ErrorListener onFailed) {
        // Login then challenge response; the same onFailed serves both steps, and the challenge
        // response starts only after the challenge arrives.
        loginRequest(username,(challenge)-> challengeResponseRequest(password,challenge, onSuccess,onFailed), onFailed);
    }

    private void loginRequest(String username, Response.Listener<String> onSuccess, Response.ErrorListener onFailed) {
        JSONObject loginCommand = new Login(username,mConfig.hardwareCode,mConfig.hardwareType,mConfig.os,mConfig.mmxVersion).toJSON();
        extraDebugLogging("posting login request: " + loginCommand.toString());
        sendJsonRequest(loginCommand, "Challenge",(response) ->{
            String challenge;
            try {
                challenge = response.getString("Challenge");
                extraDebugLogging("login received challenge: " + challenge);
                onSuccess.onResponse(challenge);
            } catch (JSONException e) {
                alwaysLog("Error on sendJsonRequest Challenge - handling response :"+ e.toString());
            }
        }, onFailed);
    }

    private void challengeResponseRequest(String password, String challenge, Runnable onSuccess, Response.ErrorListener onFailed) {
        // Double hash: stringToMD5(stringToMD5(password) + challenge), so the response depends on
        // both the password and this challenge.
        String challengeResponse = MD5Utils.stringToMD5( MD5Utils.stringToMD5(password) + challenge);
        extraDebugLogging("login challenge/validation: " + challenge + "/<hidden>");
        JSONObject challengeResponseCommand = new RLResponse(challengeResponse).toJSON();
        sendJsonRequest(challengeResponseCommand,"Result",(response) ->{
            alwaysLog("background service authenticated");
            onSuccess.run();
        },onFailed);
    }


    @Override
    public void onConnectionFailure(int retryDelayInMs) {
        // A failure during authentication is left to that attempt's own error path, which already
        // schedules a retry; negative delays become 0.
        if(isAuthenticating) return;
        int delay = Math.max(retryDelayInMs,0);
        cancelCurrentConnection();
        connectToRoadLinkWithNewSessionId(delay);
    }


    private void cancelCurrentConnection(){
        // All teardown runs on the handler's thread. Clearing isAuthenticating here also makes a
        // late authentication success do nothing.
        timerHandler.post(() -> {
            stopKeepAliveMessageLoop();
            stopKeepAliveCheck();
            stopRequestSendQueue();
            roadLinkTransport.cancelAnyCurrentRequest();
            setAuthenticated(false);
            isAuthenticating = false;
            alwaysLog("Connection is cancelled");
        });
    }

    private void startKeepAliveMessageLoop() {
        if(!isAuthenticated) return;
        keepAliveLoop = Executors.newScheduledThreadPool(1);
        Runnable keepAliveMessage = ()-> {
            extraDebugLogging("Sending keep alive message...");
            // Keep-alive payload ["!"] with id 0; each answer restarts the 180 s countdown.
            sendRequest("[\"!\"]", "!", 0, (response) -> {
                timeoutSessionIfNoKeepAliveReceived();
            }, (error) -> {
                alwaysLog("Error on sent keep alive message: " + error.toString());
            });
        };
        // The loop's thread only posts; the request queue and its flags stay on the handler's thread.
        keepAliveLoop.scheduleAtFixedRate(() -> timerHandler.post(keepAliveMessage),5, 45, TimeUnit.SECONDS);
    }

    private void stopKeepAliveMessageLoop(){
        if(keepAliveLoop != null){
            alwaysLog("Stopping keep alive message loop...");
            // shutdownNow interrupts the loop's thread; awaitTermination then blocks the calling
            // thread for up to 5 s.
            keepAliveLoop.shutdownNow();
            try {
                keepAliveLoop.awaitTermination(5,TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                alwaysLog("Interrupted when stopping keep alive message loop: " +  e.toString());
            }
        }
        keepAliveLoop = null;
    }

    private void stopKeepAliveCheck(){
        if(keepAliveCheck!= null) {
            keepAliveCheck.cancel();
            alwaysLog("Cancelled the keep alive timeout check");
        }
        keepAliveCheck = null;
    }

    /**
     * On the first call it creates and starts the countdown; on later calls, cancel followed by
     * start runs the same countdown again from its full length. It does nothing unless a session
     * is fully authenticated.
     */
    private void timeoutSessionIfNoKeepAliveReceived(){
        if( isAuthenticated && !isAuthenticating ){
            final long[] secondsLeft = {0};
            if(keepAliveCheck==null){
                alwaysLog("(Re)Starting keep alive countdown seconds: "  + (KEEP_ALIVE_TIMEOUT / 1000) );
                keepAliveCheck= new CountDownTimer(KEEP_ALIVE_TIMEOUT, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished){
                        if (!EXTRA_DEBUG_LOGGING_ENABLED) return;
                        secondsLeft[0] =millisUntilFinished/1000;
                        // Only the last 5 seconds of the countdown are logged.
                        if(millisUntilFinished <=  5 * 1000){
                            extraDebugLogging("keep alive countdown: " + (secondsLeft[0]));
                        }
                    }
                    @Override
                    public void onFinish(){
                        if( isAuthenticated && !isAuthenticating ){
                            alwaysLog("No keep alive ackowledgment received for " + KEEP_ALIVE_TIMEOUT/1000 + " seconds. Will try to authenticate again...");
                            // A delay of 0 makes onConnectionFailure cancel the connection and
                            // start a new authentication at once.
                            onConnectionFailure(0);
                        }
                    }
                }.start();
            }else{
                extraDebugLogging("keep alive received at " +  (secondsLeft[0]/1000) + " seconds. Restarting keep alive timeout");
                keepAliveCheck.cancel();
                keepAliveCheck.start();
            }
        }
    }

    private boolean isPositionMomentOkToSend(Position position,int prevTimestamp){
        // The position must lie strictly more than one interval after prevTimestamp. With an
        // interval of 60 and prevTimestamp 1000, a position at 1061 passes and one at 1060 does
        // not.
        return (position.getTimestamp() - locationRecordingIntervalSeconds) > prevTimestamp ;
    }

    public void sendPositionToRl(Position position){
        // Positions too close to the last one are dropped before any connection check.
        if( !isPositionMomentOkToSend(position,lastRealTimePositionMomentSeconds) )
            return;

        // While not authenticated the position is not queued; it only triggers a connect if the
        // config is valid.
        if (!isAuthenticated){
            if(!isAuthenticating && mConfig.isValid()){
                connectToRoadLinkWithNewSessionId(0);
            }
            return;
        }

        int prevTimestamp = lastRealTimePositionMomentSeconds;
        // Updated before the send, so a failed send does not move it back.
        lastRealTimePositionMomentSeconds = position.getTimestamp();

        sendPositionToRlCore(position, (response) -> {
            alwaysLog("position sent successfully, Id: " +  response.optInt("Id",0));
            // batch delete all older or equal events so we don't process them later on.

            if(prevTimestamp>0){
                // Caps the deleted range at whichever is earlier: this position's moment or
                // timestampHigherThanIsProcessed in seconds.
                int safeTimestampTillProcessed =  Math.min(position.getTimestamp(), (int)(timestampHigherThanIsProcessed/1000));
                int deletedCount = mDatabaseHelper.deletePositionsFromTill(prevTimestamp, safeTimestampTillProcessed);
                extraDebugLogging("deleted " + deletedCount+ " processed positions from " + prevTimestamp + " until " + safeTimestampTillProcessed);
                if(EXTRA_DEBUG_LOGGING_ENABLED)
                    extraDebugLogging("Positions left in DB: " + mDatabaseHelper.getPositionEventCount());
            }
        }, (error)->{
            alwaysLog("Error sending Position. error: " + error.toString());
        });
    }


    /**
     * Wraps the position with the config's operator and ride ids; callbacks are optional and
     * skipped when null.
     */
    private void sendPositionToRlCore(Position position, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFailed) {
        JSONObject positionCommand = new StorePosition(position,mConfig.operatorId,mConfig.rideId).toJSON();
        sendJsonRequest(positionCommand, "Result",(response) ->{
            if (onSuccess!=null) onSuccess.onResponse(response);
        },(error)->{
            if (onFailed!=null) onFailed.onErrorResponse(error);
        });
    }

    /**
     * Removes from the input list the leading positions whose timestamp is below momentSeconds,
     * returning them in order. It stops at the first position that is not older. For example,
     * [100, 150, 90] with 120 returns [100] and leaves [150, 90].
     */
    private ArrayList<Position> removePositionsUntil(ArrayList<Position> positions, int momentSeconds) {
        ArrayList<Position> existing = new ArrayList<>();

        if (positions.size()==0) return existing;

        Position position =positions.get(0);

        while(positions.size()>0 && position.getTimestamp() < momentSeconds) {
            existing.add(position);
            positions.remove(position);
            if(positions.size()>0)
                position =positions.get(0);
        }
        return existing;
    }

    private int[] getPositionIds(ArrayList<Position>  positions) {
        int arrLength =  positions.size();
        int[] result = new int[arrLength];
        for(int i=0; i< arrLength; i++){
            // Ids are narrowed to int for the database helper.
            result[i] = (int) positions.get(i).getId();
        }
        return result;
    }

    private void deletePositions(int[] positionIds) {
        if(positionIds.length == 0) return;
        if(mDatabaseHelper.deleteEvents(positionIds)){
            extraDebugLogging("deleted old or irrelevant stored positions from db. Count: " + positionIds.length);
        }else{
            extraDebugLogging("failed to delete irrelevant positions from db. Count: " + positionIds.length);
        }
    }


    /**
     * The row is deleted only after the server answers; on failure it stays and can be read in a
     * later run.
     */
    private void sendPositionOld(Position pos){
        sendPositionToRlCore(pos, (response) -> {
            boolean isDeleted= mDatabaseHelper.deleteEvents(new int []{(int)pos.getId()});
            if(!isDeleted)
                extraDebugLogging("failed to delete sent position from db. Id: " + pos.getId() + " timestamp: " + pos.getTimestamp() );
        }, (error)->{
            extraDebugLogging("failed to send stored position." + error);
        });
    }

    /**
     * Works recursively. Each step deletes positions earlier than the last sent moment plus the
     * interval, sends the first one left, and moves the moment to it. With an interval of 60, a
     * prior moment of 1000 and a batch of [1030, 1070, 1100, 1140], it deletes 1030, sends 1070,
     * deletes 1100 and sends 1140.
     */
    private void processBatchOfPositions(ArrayList<Position>  positions, int intervalSeconds){
        // remove positions older than considered relevant
        int lastToKeep = priorStoredPositionMomentSeconds + intervalSeconds;
        ArrayList<Position>  outdatedPositions = removePositionsUntil(positions,lastToKeep);
        deletePositions(getPositionIds(outdatedPositions));

        if(positions.size() >0 ){
            Position position = positions.remove(0);
            priorStoredPositionMomentSeconds = position.getTimestamp();
            sendPositionOld(position);
            processBatchOfPositions(positions,intervalSeconds);
        }
    }

    private void processStoredPositions() {
        alwaysLog("start processing stored positions...");
        Runnable processStoredPositionsCall = new Runnable() {
            @Override
            public void run() {
                ArrayList<Position> batch= mDatabaseHelper.getPositions(BATCH_SIZE_QUERY_STORED_POSITIONS);
                // The loop ends without reposting when the batch is empty or its first row is less
                // than 60 s old. It runs again only when the next authentication calls
                // processStoredPositions.
                if(batch.size()==0 || batch.get(0).getTimestamp() > ((int) (new Date().getTime() / 1000l)) - 60) {
                    alwaysLog("Done processing all stored positions.");
                    return;
                }
                // While not authenticated the loop keeps polling every 5 s but only deletes
                // positions older than 31 days.
                if(!isAuthenticated){
                    alwaysLog("Not authenticated, so stopped processing stored positions");
                    int[] tooOldPositionsIds = getPositionIds(removePositionsUntil(batch,(((int) (new Date().getTime() / 1000))-OLDEST_STORED_POSITION_TO_SEND_SECONDS)));
                    deletePositions(tooOldPositionsIds);
                    timerHandler.postDelayed(this,PERIOD_MS_PROCESS_STORED_POSITIONS);
                    return;
                }
                processBatchOfPositions(batch,locationRecordingIntervalSeconds);
                timerHandler.postDelayed(this,PERIOD_MS_PROCESS_STORED_POSITIONS);
            }
        };
        // A new authentication replaces the loop of the one before, so only one runs.
        timerHandler.removeCallbacks(processStoredPositionsLoop);
        processStoredPositionsLoop = processStoredPositionsCall;
        timerHandler.postDelayed(processStoredPositionsCall,PERIOD_MS_PROCESS_STORED_POSITIONS);
    }

    private long secondsSinceLastRequest(){
        // Seconds since sendNextFromQueue last handed a request to the transport.
        return (new Date().getTime() - requestMoment)/1000;
    }
    
    private void sendJsonRequest(JSONObject requestObject, String rlResponseType, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFailed) {
        // The request id is the JSON "Id" field, or 0 when absent.
        sendRequest(requestObject.toString(),rlResponseType,requestObject.optInt("Id",0),onSuccess, onFailed);
    }


    private void sendRequest(String jsonPayload, String roadLinkResponseType, int id, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFailed) {

        // A keep-alive is dropped, not queued, whenever any request is in flight, so keep-alives
        // never pile up behind a slow server.
        if(isSendingRequest && jsonPayload.equals("[\"!\"]")){
            alwaysLog("Already sending a keep alive. Skipping this one. Slow server response? Waiting for "+ secondsSinceLastRequest() +" seconds");
            return;
        }
        RequestQueueItem item = new RequestQueueItem();
        item.payload = jsonPayload;
        item.responseType = roadLinkResponseType;
        item.requestId = id;
        item.initialTimeoutMs =  INITIAL_REQUEST_TIMEOUT;
        item.maxRetries = MAX_RETRIES;
        item.onSuccess = onSuccess;
        item.onFailed = onFailed;
        queueToSend(item);
    }

    private void queueToSend(RequestQueueItem requestQueueItem){
        requestQueue.add(requestQueueItem);
        extraDebugLogging("request queued to send. Queue count: " + requestQueue.size() + " Id: " + requestQueueItem.requestId);
        sendNextFromQueue();

    }

    private  void sendNextFromQueue(){
        // Only one request is in flight at a time. The flag is cleared after the item's own
        // callback runs, so a request queued from inside that callback waits and is sent by the
        // following call.
        if(isSendingRequest || requestQueue.size()==0) return;
        isSendingRequest = true;
        requestMoment = new Date().getTime();
        RequestQueueItem item = requestQueue.remove(0);
        extraDebugLogging("Sending next from queue. Left in queue: " + requestQueue.size() + " Moment: " + requestMoment + " Id: " + item.requestId);
        roadLinkTransport.sendRequest(item.payload, item.responseType, item.requestId,item.initialTimeoutMs,item.maxRetries,
                (response) ->{
                    item.onSuccess.onResponse(response);
                   isSendingRequest = false;
                   sendNextFromQueue();
                },
                (error) ->{
                    item.onFailed.onErrorResponse(error);
                    isSendingRequest = false;
                    sendNextFromQueue();
                });
    }

    private void stopRequestSendQueue(){
        // Queued items are dropped without their onFailed being called.
        requestQueue.clear();
        isSendingRequest = false;
        extraDebugLogging("stopRequestSendQueue cleared requestQueue and isSendingRequest = false");
    }

}
