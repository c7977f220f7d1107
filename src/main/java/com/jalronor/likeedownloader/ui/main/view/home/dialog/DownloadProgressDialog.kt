/*
 * Shows a dialog that the user cannot dismiss, with a thumbnail and a progress bar for one History
 * download, and binds it to DownloadVideoService. onCreate reads the History from the arguments,
 * registers a local broadcast receiver for progress updates and binds the service. Once connected,
 * the service gets the History's video_url through setLink. Progress broadcasts update the bar and
 * its text, a cancel broadcast goes to the DownloadDialogListener, and the Cancel button asks the
 * service to cancel and then dismisses. onDestroy reverses onCreate by unbinding and
 * unregistering.
 */
package com.jalronor.likeedownloader.ui.main.view.home.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.DialogDownloadProgressBinding
import com.jalronor.likeedownloader.ui.main.view.home.DownloadVideoService

class DownloadProgressDialog : DialogFragment() {
    private var isBound = false

    companion object {
        const val HISTORY_KEY = "history"
        const val URL_KEY = "url"
        const val PROGRESS_UPDATE = "com.jalronor.likeedownloader.progress_update"
        const val PATH_KEY = "path"
        const val PROGRESS_KEY = "progress"
        const val ERROR_KEY = "error"
        const val COMPLETE_KEY = "complete"
        const val CANCEL_KEY = "cancel"
        const val TAG = "download_dialog"

        /**
         * The History travels as a Serializable argument, so it is read back from the arguments
         * when the fragment is recreated.
         */
        fun newInstance(history: History): DownloadProgressDialog {
            val bundle = Bundle()
            bundle.putSerializable(HISTORY_KEY, history)
            val dialog = DownloadProgressDialog()
            dialog.arguments = bundle
            return dialog
        }
    }


    private lateinit var binding: DialogDownloadProgressBinding
    private var history: History? = null
    private var listener: DownloadDialogListener? = null

    var mService: DownloadVideoService? = null
    /**
     * The host must call this. The listener is not stored in the arguments, so after recreation it
     * is null and cancel broadcasts skip it.
     */
    fun setDownloadDialogListener(listener: DownloadDialogListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a History the dialog asks to be dismissed, but onCreate still goes on to
        // register and bind, and onDestroy undoes both later.
        history = arguments?.getSerializable(HISTORY_KEY) as History?
        if (history == null) dismissAllowingStateLoss()

        val intentFilter = IntentFilter(PROGRESS_UPDATE)
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(mBroadcastReceiver, intentFilter)

        // The connection is kept in serviceConnection so that onDestroy unbinds the same object
        // that was bound.
        serviceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName?) {
                isBound = false
                Toast.makeText(
                    context, "Loi roi dcm", Toast.LENGTH_SHORT
                ).show()
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                mService = (service as DownloadVideoService.MyBinder).getService()
                isBound = true
                if (isBound) {
                    if (mService != null) {
                        mService!!.setLink(history!!.video_url)
                    }
                }
            }

        }
        val intent = Intent(getContext(), DownloadVideoService::class.java)
        // A binding is kept from here, so onDestroy unbinds even before the service connects.
        isBound = context?.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE) == true


    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Back presses and outside taps do not close the dialog, so only the Cancel button or the
        // host can close it.
        isCancelable = false
        binding = DialogDownloadProgressBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.buttonCancel.setOnClickListener {
            mService?.cancel()
            // dismissAllowingStateLoss avoids an exception when the click lands after the host has
            // saved its state.
            dismissAllowingStateLoss()

        }
        Glide.with(requireContext()).load(history!!.avatar).into(binding.imageViewThumbnail)
    }


    // Receives cancel and progress updates broadcast by the download service
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == PROGRESS_UPDATE) {
                val isCancel = intent.getBooleanExtra(CANCEL_KEY, false)
                val progress = intent.getIntExtra(PROGRESS_KEY, 0)
                // A cancel takes priority: the listener is told, and any progress in the same
                // intent is ignored.
                if(isCancel){
                    listener?.cancel()
                    return
                }
                // A progress of 0, or a broadcast with no progress extra, leaves the bar as it is.
                // For example, 42 sets the bar to 42 and the text to "42 %".
                if (progress > 0) {
                    binding.progressBar.setProgress(progress)
                    binding.textViewProgress.text = "$progress %"
                }
            }
        }
    }


    var serviceConnection: ServiceConnection? = null
    override fun onDestroy() {
        super.onDestroy()
        if (isBound) {
            if (serviceConnection != null) {

                context?.unbindService(serviceConnection!!)
            }
        }
        // This pairs with the registration in onCreate, because the receiver writes to binding and
        // must not outlive the fragment.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBroadcastReceiver)
    }


    /**
     * The host implements these. This dialog calls cancel when a cancel broadcast arrives.
     */
    interface DownloadDialogListener {
        fun error()
        fun complete(path: String)
        fun cancel()
    }
}
