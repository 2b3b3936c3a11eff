/*
 * Registers a ScreenReceiver for screen on and off when the service is created, and unregisters it
 * when the service is destroyed, so the receiver lives exactly as long as the service.
 * START_STICKY asks the system to re-create the service after it is killed, which registers the
 * receiver again. Binding is not supported.
 */
package com.alrelin.edgecolornotification;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps ScreenReceiver registered for screen on and off, which Android delivers only to receivers
 * registered at run time.
 */
public class ScreenListener extends Service {
    private ScreenReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
