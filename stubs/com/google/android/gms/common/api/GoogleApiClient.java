// Stand-in for Google Play services' API client: it keeps the registered callbacks and a
// connected flag.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        public Builder(Context context) {}

        /**
         * API and options are ignored.
         */
        public Builder addApi(Object api, GoogleSignInOptions options) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(); }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private boolean mConnected;

    public void connect()
    {
        // Play services connects later and calls back on the main thread; this connects at once,
        // and failure listeners are never called.
        mConnected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    public void disconnect() { mConnected = false; }

    public boolean isConnected() { return mConnected; }

    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return mCallbacks.contains(callbacks); }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.add(callbacks); }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.remove(callbacks); }

    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return mFailedListeners.contains(listener); }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) { mFailedListeners.add(listener); }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { mFailedListeners.remove(listener); }
}
