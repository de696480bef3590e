// Stand-in for the Google sign-in service (play-services-base GoogleApiClient): connects at once
// when the device holds a Google account, and fails with SIGN_IN_REQUIRED when it holds none.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context.getApplicationContext());
        }

        /**
         * The API and scopes are ignored here, unlike the real builder, which adds them to the
         * connection.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private String accountName;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The signed-in account: the first Google account on the device. */
    public String getAccountName() {
        return accountName;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /**
     * Each call reports again, even when already connected; the real client ignores connect()
     * while it is connected or connecting.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    accountName = accounts[0].name;
                    for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
                } else {
                    for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
                        l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                }
            }
        });
    }

    public void disconnect() {
        accountName = null;
    }

    /**
     * Only clears the account here: no reconnect and no callback follow, though the real method
     * reconnects at once.
     */
    public void clearDefaultAccountAndReconnect() {
        accountName = null;
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
        callbacks.remove(c);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
        failedListeners.remove(l);
    }
}
