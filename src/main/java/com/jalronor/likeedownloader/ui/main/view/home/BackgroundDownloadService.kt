/*
 * Downloads a video in the background from the "url" extra, saves it as an MP4 in the app's
 * external Downloads folder, and reports progress through a notification and local broadcasts.
 * onHandleIntent sets up the notification channel and builder and posts notification 0, then
 * initRetrofit starts an asynchronous Retrofit call. On success, saveVideo streams the body to a
 * file, updating the notification and broadcasting the percent for each chunk, then reports
 * completion with the file path. Failures in the call or while saving go to sendError. Every
 * broadcast uses the single action "com.jalronor.likeedownloader.progress_update" and is told
 * apart by its extras: "progress", "error", or "complete" with "path".
 */
package com.jalronor.likeedownloader.ui.main.view.home

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Environment

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.model.api.RetrofitAPI

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * IntentService handles intents one at a time on a worker thread, and "DownloadVideo" names that
 * thread.
 */
class BackgroundDownloadService  : IntentService("DownloadVideo") {
    /**
     * Both fields are set at the start of onHandleIntent and are shared by the notification and
     * broadcast helpers.
     */
    private lateinit var notificationManager: NotificationManager
    private lateinit var notificationBuilder: NotificationCompat.Builder

    override fun onHandleIntent(intent: Intent?) {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from Android 8.0 (API 26); creating a channel again
        // with the same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.notification_download_id),
                getString(R.string.notification_download_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.notification_download_name)
            // With low importance and no sound or vibration, the frequent progress updates do not
            // disturb the user.
            channel.setSound(null, null)
            channel.enableLights(false)
            channel.lightColor = Color.BLUE
            channel.enableVibration(false)
            notificationManager.createNotificationChannel(channel)
        }
        notificationBuilder = NotificationCompat.Builder(
            this,
            getString(R.string.notification_download_id)
        )
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(getString(R.string.notification_download_name))
            .setContentText(getString(R.string.notification_download_name))
            .setDefaults(0)
            .setAutoCancel(true)
        notificationManager
            .notify(0, notificationBuilder.build())
        val url = intent?.getStringExtra("url")
        // Only a non-empty url starts a download; otherwise just the initial notification is
        // posted.
        if (!url.isNullOrEmpty()) {
            initRetrofit(url)
        }
    }

    private fun initRetrofit(url: String) {
        val urlObject  = URL(url)
        // Retrofit requires a base URL that ends in "/". Only the host is taken from the url, and
        // the full url is passed to the call itself. The callback runs on OkHttp's thread, not the
        // main thread, because it reads the whole body.
        val retrofit = Retrofit.Builder()
            .baseUrl("http://" + urlObject.host + "/")
            .callbackExecutor { it.run() }
            .addConverterFactory(
                GsonConverterFactory.create()
            )
            .build()
        val service = retrofit.create(RetrofitAPI::class.java)
        val call = service.downloadVideo(url)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                sendError()

            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit leaves body null for unsuccessful responses (a 404 and the like), which
                // are reported as an error; only successful responses are saved.
                if (response.body() != null) {
                    // The name comes from the current time in milliseconds, giving a name of the
                    // form "video_<millis>.mp4".
                    val videoNameAsTimeStamp = "video_" + System.currentTimeMillis() + ".mp4"
                    try {
                        // Any exception raised while reading or writing the body, IOException
                        // included, is reported through sendError.
                        saveVideo(videoNameAsTimeStamp, response.body()!!)
                    } catch (e: Exception) {
                        sendError()
                    }
                } else sendError()
            }
        })
    }

    @Throws(IOException::class)
    private fun saveVideo(fileName: String, body: ResponseBody) {
        val basePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // The body is read in 4 KB chunks through an 8 KB buffered stream.
        val data = ByteArray(4096)
        // contentLength is the size the server reports for the body; it is the denominator of the
        // percent below.
        val fileSize = body.contentLength()
        var total: Long = 0
        var count: Int
        val bis = BufferedInputStream(
            body.byteStream(),
            1024 * 8
        )
        val outputFile = File(basePath, fileName)
        val bos = FileOutputStream(outputFile)
        count = bis.read(data)
        while (count != -1) {
            total += count
            // Example: with fileSize 8192, the first 4096-byte chunk gives total 4096 and progress
            // (4096 * 100 / 8192) = 50.
            val progress = (total * 100 / fileSize.toDouble()).toInt()
            // Progress is sent for every chunk, so one download posts many notification updates
            // and broadcasts.
            updateNotification(progress)
            sendProgress(progress)
            bos.write(data, 0, count)
            count = bis.read(data)
        }
        // read returns -1 only once the whole body has been consumed, and completion is signalled
        // at that point.
        onDownloadComplete()
        val path = outputFile.absolutePath
        sendComplete(path)
        bos.flush()
        bos.close()
        bis.close()
    }

    private fun updateNotification(currentProgress: Int) {
        // A maximum of 100 with a determinate bar makes the bar track the percent directly.
        notificationBuilder.setProgress(100, currentProgress, false)
        notificationBuilder.setContentText(
            "Downloaded : $currentProgress %"
        )
        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun sendProgress(currentProgress: Int) {
        val intent =
            Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("progress", currentProgress)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // LocalBroadcastManager delivers only to receivers registered within this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
    private fun sendError() {
        val intent =
            Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("error",true)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        // Cancelling id 0 removes the progress notification, so none is left showing after a
        // failure.
        notificationManager.cancel(0)
    }
    private fun sendComplete(path: String) {
        val intent =
            Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("complete",true)
        intent.putExtra("path",path)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun onDownloadComplete() {
        // The bar is hidden by setProgress(0, 0, false) and the same id is posted again with the
        // completion text; the earlier setAutoCancel(true) lets a tap dismiss it.
        notificationManager.cancel(0)
        notificationBuilder.setProgress(0, 0, false)
        notificationBuilder.setContentText("Video Download Complete")
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * This runs when the user removes the app's task, and it clears the download notification.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        notificationManager.cancel(0)
    }
}
