package com.alrelin.edgecolornotification;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that lets the splash lock the screen (force-lock policy) and that is removed
 * before uninstalling.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
