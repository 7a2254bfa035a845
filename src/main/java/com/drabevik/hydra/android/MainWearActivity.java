/*
 * Extends the main activity with a link to a paired wearable through a GoogleApiClient connected
 * while the activity is resumed. Each measure is sent as a data item at /new_measure. Changed
 * items at /wear_measure from the wearable are turned into a delayed handler message. The counter
 * apiBlock is shared by the lifecycle methods and pending sends. It keeps the client connected
 * until the activity has paused and every send has received its result.
 */
package com.drabevik.hydra.android;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class MainWearActivity extends MainActivity implements GoogleApiClient.ConnectionCallbacks,
                                                              GoogleApiClient.OnConnectionFailedListener,
                                                              DataApi.DataListener {

    private GoogleApiClient googleApiClient;

    /**
     * Reference count for the client: onResume and each in-flight send add one, while onPause and
     * each send result subtract one. Example: resume gives 1, send gives 2, pause gives 1 and the
     * client stays connected, and the result gives 0, which removes the listener and disconnects.
     */
    private int apiBlock = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onResume(){
        super.onResume();
        apiBlock++;
        // Connects on every resume. The data listener is added only after the connection succeeds,
        // in onConnected.
        googleApiClient.connect();
    }

    @Override
    protected void onPause(){
        releaseGoogleClient();
        super.onPause();
    }

    void releaseGoogleClient(){
        apiBlock--;

        if(apiBlock == 0){
            Wearable.DataApi.removeListener(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public boolean hasWearableSupport(){
        return true;
    }

    @Override
    public void sendDataToWearable(long pId, long time, int bpm, int activity,
                                   String seq, String note) {

        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/new_measure");
        DataMap dataMap = dataMapRequest.getDataMap();
        dataMap.putLong("w_pId", pId);
        dataMap.putLong("w_date", time);
        dataMap.putInt("w_bpm", bpm);
        dataMap.putInt("w_activity", activity);
        dataMap.putString("w_seq", seq);
        dataMap.putString("w_note", note);
        // A fresh time stamp makes each item differ from the previous one at this path, even when
        // the measure values repeat.
        dataMap.putLong("t", System.currentTimeMillis());
        PutDataRequest putDataReq = dataMapRequest.asPutDataRequest();

        // When the client is not connected, the request is dropped and nothing is sent.
        if(googleApiClient.isConnected()){
            // Holds the client open until the result callback releases it, even if onPause arrives
            // first.
            apiBlock++;

            Wearable.DataApi.putDataItem(googleApiClient, putDataReq)
                    .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            releaseGoogleClient();
                        }
                    });
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(googleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int i) {}

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        if(dataEvents == null) return;

        // Events are copied into a frozen list before the buffer is released, because the buffer's
        // entries cannot be used after release.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);
        dataEvents.release();

        for(DataEvent event : events){
            if(event.getType() == DataEvent.TYPE_CHANGED){
                String path = event.getDataItem().getUri().getPath();

                // Only changed items at /wear_measure are handled. Deletions and other paths are
                // ignored.
                if("/wear_measure".equals(path)){
                    DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                    // Repeated events inside 500 ms collapse into one HANDLER_MSG_WEAR_FORCED_REFRESH carrying the
                    // latest pId, or -1 when it is missing.
                    if(dataMap.getBoolean("w_cal", false) || dataMap.getBoolean("w_ilast", false)){
                        removeMessagesFromHandler(HANDLER_MSG_WEAR_FORCED_REFRESH);
                        sendMessagesToHandler(HANDLER_MSG_WEAR_FORCED_REFRESH, dataMap.getLong("w_pId", -1), 500);
                    }
                }
            }
        }
    }


}
