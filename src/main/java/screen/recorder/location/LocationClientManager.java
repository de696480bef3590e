package screen.recorder.location;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class LocationClientManager {

    private static LocationClientManager instance;

    private ClientMarker clientMarker;
    private LocationListener listener;

    private com.google.android.gms.common.api.d_2 client;
    private int connectionState;

    private Context appContext;

    private ConnectionCallbacks connectionCallbacks = new ConnectionCallbacks();
    private ConnectionFailedListener failedListener = new ConnectionFailedListener();

    public interface ClientMarker{}
    private LocationClientManager(Context context){
        appContext = context;
    }
    /**
     * Only the first call's context matters, and its application context is kept so the instance
     * outlives activities.
     */
    public static LocationClientManager getInstance(Context context){

        if(instance == null){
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

    public b.c.a.c.d.d.a.a_2 getLastLocation(){

        // Returns null unless the same check isConnected() uses passes.
        if(client != null && client.p() && b.c.a.c.d.c_2.f.a(client) != null){
            return b.c.a.c.d.c_2.f.a(client);
        }
        return null;
    }

    public String getAccountName(){
        if(client != null) return b.c.a.c.d.c_2.g.a(client);
        return null;
    }

    public boolean isConnected(){
        if(client != null) return client.p();

        return false;
    }


    /**
     * Replaces any earlier listener. The client is built once and reused until disconnect.
     */
    public void connect(LocationListener listener){
        this.listener = listener;
        if(client == null){
            com.google.android.gms.common.api.d_2.a_2 builder = new com.google.android.gms.common.api.d_2.a_2(appContext);
            builder.a(b.c.a.c.d.c_2.c);
            builder.e(b.c.a.c.d.c_2.e);
            builder.e(b.c.a.c.d.c_2.d);
            builder.c(connectionCallbacks);
            builder.d(failedListener);
            client = builder.f();
        }

        // Skips the connect call when isConnected() would already return true.
        if(client != null && !client.p()) client.f();
    }

    /**
     * Unregisters both callbacks before tearing down, then nulls client so the next connect builds
     * a new one. The listener is kept; reset clears it.
     */
    public void disconnect(){

        if (client != null)
        {
            client.t(connectionCallbacks);
            client.u(failedListener);
            client.e();
            client.g();
            client = null;
        }
    }
    public interface LocationListener {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);

        void onConnectionFailed(ConnectionResult result);

    }

    class ConnectionCallbacks implements com.google.android.gms.common.api.d_2.b_2
    {

        @Override
        public void v(Bundle bundle) {

            connectionState = 2;
            // Events are dropped while no listener is set.
            if(listener != null){
                listener.onConnected(bundle);
            }
        }

        @Override
        public void q(int state) {

            connectionState = 1;
            if(listener != null){
                listener.onConnectionSuspended(state);
            }

        }
    }

    class ConnectionFailedListener implements com.google.android.gms.common.api.d_2.c_2
    {

        @Override
        public void R(ConnectionResult connectionResult) {
            connectionState = 3;
            if(listener != null){
                listener.onConnectionFailed(connectionResult);
            }

        }
    }
}
