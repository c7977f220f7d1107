/*
 * Shows the stored details of one download History in a dialog and lets the user copy its
 * description, share URL or saved file path to the clipboard. newInstance puts the History into
 * the fragment's arguments under HISTORY_KEY, and onCreate reads it back into the history field.
 * onCreateView inflates the data-binding layout and wires the buttons, then onViewCreated hands
 * history to the binding so the layout can show it. Passing it through arguments lets the system
 * rebuild the dialog with the same History.
 */
package com.jalronor.likeedownloader.ui.main.view.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.DialogDetailVideoBinding
import com.jalronor.likeedownloader.utils.ClipUtils

private const val HISTORY_KEY = "history"

class DetailVideoDialog : DialogFragment() {
    private var history: History? = null
    private lateinit var binding: DialogDetailVideoBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast expects a History under HISTORY_KEY, as newInstance stores it; with no
        // arguments at all, history stays null.
        arguments?.let { history = it.getSerializable(HISTORY_KEY) as History }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DialogDetailVideoBinding.inflate(layoutInflater)
        binding.buttonClose.setOnClickListener {
            // Unlike dismiss, dismissAllowingStateLoss still closes the dialog after the host's
            // state has been saved instead of throwing.
            dismissAllowingStateLoss()
        }

        binding.buttonCopyDescription.setOnClickListener {
            // Each copy button reads history when clicked, so it copies the value loaded in
            // onCreate and then shows the same short toast.
            ClipUtils.setClipboard(requireContext(), history!!.description)
            Toast.makeText(requireContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
                .show()
        }
        binding.buttonCopyUrl.setOnClickListener {
            ClipUtils.setClipboard(requireContext(), history!!.share_url)
            Toast.makeText(requireContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
                .show()
        }

        binding.buttonCopyPath.setOnClickListener {
            ClipUtils.setClipboard(requireContext(), history!!.path)
            Toast.makeText(requireContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
                .show()
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The binding is given history only once the view exists, so the layout's expressions fill
        // in from its fields.
        binding.history = history
    }
    companion object {
        const val TAG = "DetailVideoDialog"
        fun newInstance(history: History): DetailVideoDialog {
            val args = Bundle()
            args.putSerializable(HISTORY_KEY, history)
            val dialog = DetailVideoDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
