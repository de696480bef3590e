/*
 * Keeps one process-wide GoogleApiClient connection to the Plus API, built on the application
 * context the first time connect is called. Connection events from the client reach two inner
 * adapter objects, which record a state code and forward the event to the LocationListener given
 * to the latest connect call. reset and clearListener drop that listener without touching the
 * connection. disconnect detaches the adapters and discards the client, so the next connect builds
 * a new one.
 */
package screen.recorder.location;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class LocationClientManager {

    private static LocationClientManager instance;

    private ClientMarker clientMarker;
    private LocationListener listener;

    private com.google.android.gms.common.api.GoogleApiClient client;
    private int connectionState;

    private Context appContext;

    private ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks();
    private ConnectionFailedListener failedListener = new ConnectionFailedListener();

    public interface ClientMarker{}
    private LocationClientManager(Context context){
        appContext = context;
    }
    public static LocationClientManager getInstance(Context context){

        if(instance == null){
            // Storing the application context keeps any Activity out of the static instance;
            // contexts passed by later callers are ignored.
            instance = new LocationClientManager(context.getApplicationContext());
        }

        return instance;
    }

    public void clearListener(){
        listener = null;
    }

    public void reset(){
        clearListener();
        clearMarker();
    }

    public void clearMarker(){
        clientMarker = null;
    }

    public com.google.android.gms.plus.model.people.Person getCurrentPerson(){

        if(client != null && client.isConnected() && com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(client) != null){
            return com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(client);
        }
        return null;
    }

    public String getAccountName(){
        // Unlike getCurrentPerson, this does not check whether the client is connected.
        if(client != null) return com.google.android.gms.plus.Plus.AccountApi.getAccountName(client);
        return null;
    }

    public boolean isConnected(){
        if(client != null) return client.isConnected();

        return false;
    }


    public void connect(LocationListener listener){
        // Each call replaces the listener, so only the latest caller receives callbacks.
        this.listener = listener;
        // The builder runs once per client; while a client exists, repeated calls only connect it
        // if it is not already connected.
        if(client == null){
            com.google.android.gms.common.api.GoogleApiClient.Builder builder = new com.google.android.gms.common.api.GoogleApiClient.Builder(appContext);
            builder.addApi(com.google.android.gms.plus.Plus.API);
            builder.addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_PROFILE);
            builder.addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN);
            builder.addConnectionCallbacks(connectionCallbacks);
            builder.addOnConnectionFailedListener(failedListener);
            client = builder.build();
        }

        if(client != null && !client.isConnected()) client.connect();
    }

    public void disconnect(){

        if (client != null)
        {
            // The adapters are unregistered first, so events from the account clearing and
            // disconnect below are not forwarded to the listener.
            client.unregisterConnectionCallbacks(connectionCallbacks);
            client.unregisterConnectionFailedListener(failedListener);
            client.clearDefaultAccountAndReconnect();
            client.disconnect();
            // Setting the client to null makes isConnected report false and makes connect rebuild
            // the client.
            client = null;
        }
    }
    public interface LocationListener {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);

        void onConnectionFailed(ConnectionResult result);

    }

    /**
     * Forwards connect and suspend events to the current listener, if any, after recording a state
     * code.
     */
    class ConnectionCallbacks implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    {

        @Override
        public void onConnected(Bundle bundle) {

            connectionState = 2;
            if(listener != null){
                listener.onConnected(bundle);
            }
        }

        @Override
        public void onConnectionSuspended(int state) {

            connectionState = 1;
            if(listener != null){
                listener.onConnectionSuspended(state);
            }

        }
    }

    /**
     * Records a failure state code and passes the ConnectionResult to the current listener, if
     * any.
     */
    class ConnectionFailedListener implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener
    {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            connectionState = 3;
            if(listener != null){
                listener.onConnectionFailed(connectionResult);
            }

        }
    }
}
