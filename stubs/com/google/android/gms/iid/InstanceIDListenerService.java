// Stand-in for Google Play services' InstanceIDListenerService, not the real library: a plain Service; nothing triggers onTokenRefresh, callers or tests call it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base service told when tokens must be refreshed; subclasses override {@link #onTokenRefresh}.
 */
public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
