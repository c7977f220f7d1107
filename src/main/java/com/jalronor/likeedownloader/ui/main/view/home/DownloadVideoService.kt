/*
 * Downloads a video from a link into the app's external Downloads directory and reports progress
 * through local broadcasts and a progress notification. A client binds, gets the instance through
 * MyBinder and calls setLink. initRetrofit then sends the request, and a successful response
 * starts TaskDownload, whose background work runs saveVideo. Every outcome goes out on the same
 * broadcast action, told apart by extras: progress, complete, error or cancel. The taskDownload
 * field is shared by cancel, stopService and the save loop, which polls its cancelled flag once
 * per chunk. All notifications use id 0.
 */
package com.jalronor.likeedownloader.ui.main.view.home

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.model.api.RetrofitAPI

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadVideoService : Service() {
    /**
     * Created in onCreate and returned from onBind, so it is null only before onCreate has run.
     */
    var myBinder: MyBinder? = null

    /**
     * Assigned just before execute, so saveVideo, which dereferences it with !!, can rely on it
     * being set while the task runs.
     */
    var taskDownload: TaskDownload? = null

    private lateinit var notificationBuilder: NotificationCompat.Builder
    private lateinit var notificationManager: NotificationManager

    override fun onCreate() {
        super.onCreate()
        myBinder = MyBinder()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Low importance with sound, lights and
        // vibration off keeps the frequent progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0
            val notificationChannel = NotificationChannel(
                getString(R.string.notification_download_id),
                getString(R.string.notification_download_name), NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = getString(R.string.notification_download_name)
            notificationChannel.setSound(null,null)
            notificationChannel.enableLights(false)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // This one builder is kept and changed later by updateNotification and onDownloadComplete.
        // setDefaults(0) turns off the default sound, vibration and lights.
        notificationBuilder =
            NotificationCompat.Builder(this, getString(R.string.notification_download_id))
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(getString(R.string.notification_download_name))
                .setContentText(getString(R.string.notification_download_name))
                .setDefaults(0)
                .setAutoCancel(true)
    }

    inner class MyBinder : Binder() {
        fun getService(): DownloadVideoService {
            return this@DownloadVideoService
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return myBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }


    /**
     * An empty link never reaches the network and produces only the error broadcast.
     */
    fun setLink(link: String) {
        if (!TextUtils.isEmpty(link)) {
            Log.d(TAG, "Download link : $link")
            initRetrofit(link)
        } else {
            sendError()
        }
    }


    private fun initRetrofit(link: String) {
        val url = URL(link)

        val service = Retrofit.Builder()
            .baseUrl("http://" + url.host + "/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(RetrofitAPI::class.java)

        // The call runs asynchronously. Retrofit delivers callbacks on the Android main thread, so
        // onResponse only starts a background task to read the stream.
        service.downloadVideo(link).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                sendError()
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit gives no body for an unsuccessful response (a 404 and the like), which
                // is reported as an error.
                if (response.body() != null) {
                    try {
                        if (response.isSuccessful) {
                            Log.d(TAG, "Download file success ")
                            // A new download replaces any earlier task in the field, so cancel and
                            // stopService act on the latest one.
                            taskDownload = TaskDownload(response)
                            taskDownload!!.execute()

                        } else {
                            Log.d(TAG, "Download file not success ")
                            sendError()
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "Error : $e")
                        sendError()
                    }
                } else sendError()
            }

        })
    }

    /**
     * Holds the response so its body stream is read in doInBackground. The task returns nothing;
     * results go out only as broadcasts.
     */
    inner class TaskDownload(var response: Response<ResponseBody>) :
        AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg voids: Void?): Void? {
            // The millisecond timestamp gives each download its own file name, in the form
            // video_<millis>.mp4.
            val fileName = "video_${System.currentTimeMillis()}.mp4"
            try {
                // A false result means saveVideo stopped because of cancellation, which is
                // reported as cancel. An exception, such as an I/O failure, is reported as error.
                if (!saveVideo(fileName, response.body()!!)) {
                    sendCancel()
                }
            } catch (e: Exception) {
                sendError()
            }
            return null
        }

        /**
         * Runs after doInBackground returns on a cancelled task and only logs; the cleanup happens
         * in saveVideo.
         */
        override fun onCancelled() {
            super.onCancelled()
            Log.d(TAG, "Task cancel")
        }
    }


    /**
     * Copies the body in 4 KB chunks from an 8 KB buffered stream. It returns true at end of
     * stream and false when the task is cancelled.
     */
    private fun saveVideo(fileName: String, body: ResponseBody): Boolean {
        var count: Int
        val data = ByteArray(1024 * 4)
        val fileSize = body.contentLength()
        val bis = BufferedInputStream(body.byteStream(), 1024 * 8)
        val outputFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        val output = FileOutputStream(outputFile)
        var total: Long = 0
        count = bis.read(data)

        while (count != -1) {
            // Cancellation is checked once per chunk. The streams are closed, the partial file is
            // deleted and the progress notification removed.
            if (taskDownload!!.isCancelled) {
                output.close()
                bis.close()
                outputFile.delete()
                notificationManager.cancel(0)
                return false
            }
            total += count.toLong()
            // Example: with fileSize 10,000,000 and total 4,096,000 after 1000 chunks, 409,600,000
            // / 10,000,000 gives 40.
            val progress = ((total * 100).toDouble() / fileSize.toDouble()).toInt()

            // The broadcast and the notification are updated on every chunk, before that chunk is
            // written.
            sendProgressUpdate(progress)


            updateNotification(progress)
            output.write(data, 0, count)
            count = bis.read(data)
        }
        sendComplete(outputFile.absolutePath)
        // sendComplete has just removed notification 0. This call posts the finished notification
        // on the same id.
        onDownloadComplete()
        output.flush()
        output.close()
        bis.close()
        return true
    }

    //cancel download
    fun cancel() {
        // The worker is not interrupted: an interrupted read fails as an error and keeps the partial
        // file, while saveVideo sees the flag at the next chunk. The check avoids cancelling twice.
        if (taskDownload?.isCancelled == false) {
            taskDownload?.cancel(false)
        }
    }


    /**
     * All four senders share this action, and receivers branch on the extra keys. This one carries
     * an Int from 0 to 100.
     */
    private fun sendProgressUpdate(progress: Int) {
        val intent = Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("progress", progress)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun sendComplete(path: String) {
        val intent = Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("complete", true)
        intent.putExtra("path", path)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        notificationManager.cancel(0)
    }

    /**
     * Also removes the progress notification, so no stale bar stays after a failure.
     */
    private fun sendError() {
        val intent = Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("error", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        notificationManager.cancel(0)
    }

    private fun sendCancel() {
        val intent = Intent("com.jalronor.likeedownloader.progress_update")
        intent.putExtra("cancel", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        notificationManager.cancel(0)
    }

    private fun updateNotification(currentProgress: Int) {
        // The bar's maximum of 100 matches the percentage scale.
        notificationBuilder.setProgress(100, currentProgress, false)
        notificationBuilder.setContentText("Downloaded : $currentProgress %")
        notificationManager.notify(0, notificationBuilder.build())
    }

    private fun onDownloadComplete() {
        notificationManager.cancel(0);
        // A maximum of 0 hides the progress bar on the completion notification.
        notificationBuilder.setProgress(0, 0, false)
        notificationBuilder.setContentText("Video Download Complete")
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun stopService(name: Intent?): Boolean {
        if (taskDownload?.isCancelled == false) {
            // Here cancel(true) interrupts the worker thread, unlike cancel().
            taskDownload?.cancel(true)
        }
        return super.stopService(name)
    }

    companion object {
        const val TAG = "DownloadVideoService"
    }

}
