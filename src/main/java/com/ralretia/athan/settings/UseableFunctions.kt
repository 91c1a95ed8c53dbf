/*
 * Helper that checks whether a service class appears in the ActivityManager's running-services
 * list. It returns true at the first entry with a matching class name, and false once the whole
 * list has been scanned without a match.
 */
package com.ralretia.athan.settings

import android.app.ActivityManager
import android.content.Context

class UseableFunctions {
    companion object {
        // Checks whether a service of the given class is currently running
        fun isServiceRunningNow(serviceClass: Class<*>, context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                // The fully qualified names are compared, so a class with the same simple name in
                // another package does not match.
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }
    }
}
