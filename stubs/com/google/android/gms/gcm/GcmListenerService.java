// Stand-in for Google Play services' GcmListenerService, not the real library: a plain Service; nothing delivers messages, callers or tests call onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base service for receiving downstream messages; subclasses override {@link #onMessageReceived}.
 */
public class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
