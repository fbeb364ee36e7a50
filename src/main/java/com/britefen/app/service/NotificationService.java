/*
 * An Android service with no behaviour of its own: onBind returns null, so no client can bind to
 * it.
 */
package com.britefen.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NotificationService extends Service {

    public NotificationService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
