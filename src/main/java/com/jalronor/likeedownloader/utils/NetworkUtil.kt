/*
 * Two connectivity checks that both return false on any exception. The first resolves a host name.
 * The second asks ConnectivityManager whether the active network is connected.
 */
package com.jalronor.likeedownloader.utils

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress

object NetworkUtil {
    fun isInternetAvailable(): Boolean {
        var internetAvailable = false
        try {
            // The lookup blocks on DNS, so it belongs off the main thread.
            val address = InetAddress.getByName("google.com")
            internetAvailable = !address.equals("")
        } catch (e: Exception) {
            internetAvailable = false
        }
        return internetAvailable
    }

    fun isNetworkConnected(context: Context): Boolean {
        var online = false
        try {
            val cm =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                    ?: throw NullPointerException()
            // No active network gives false through the first test. The throw is caught below and
            // also leaves false.
            online =
                cm.activeNetworkInfo != null && cm.activeNetworkInfo?.isConnected ?: throw  NullPointerException()
        } catch (e: Exception) {
        }
        return online
    }
}
