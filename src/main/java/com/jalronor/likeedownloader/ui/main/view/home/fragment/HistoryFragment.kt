/*
 * Lists downloaded-video history in a paged RecyclerView and handles each row's actions through
 * HistoryAdapter's listener callbacks. onCreate builds the adapter and HomeViewModel and
 * subscribes to the paged history stream, pushing every emitted PagedList into the adapter on the
 * main thread. onViewCreated then attaches that adapter and loads a banner unless the stored
 * preference says ads are removed. Row actions play the local file, confirm and delete through the
 * view model, show a detail dialog, or open a popup menu to view, copy or share the entry.
 */
package com.jalronor.likeedownloader.ui.main.view.home.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager

import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.FragmentHistoryBinding
import com.jalronor.likeedownloader.ui.base.ViewModelFactory
import com.jalronor.likeedownloader.ui.main.view.detail.DetailVideoDialog
import com.jalronor.likeedownloader.ui.main.view.home.HomeViewModel
import com.jalronor.likeedownloader.ui.main.view.home.adapter.HistoryAdapter
import com.jalronor.likeedownloader.ui.main.view.play.PlayActivity
import com.jalronor.likeedownloader.utils.ClipUtils
import com.google.android.gms.ads.AdRequest

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

class HistoryFragment : Fragment(), HistoryAdapter.HistoryListener {


    private lateinit var binding: FragmentHistoryBinding

    private lateinit var homeViewModel: HomeViewModel

    private lateinit var adapter: HistoryAdapter

    /**
     * Kept so that a later info tap can dismiss the previous dialog before showing a new one.
     */
    private var detailVideoDialog: DetailVideoDialog? = null

    /**
     * Holds the history subscription. It is disposed in onDestroy, matching its creation in
     * onCreate rather than the view lifecycle.
     */
    private val disposable = CompositeDisposable()

    private lateinit var appPreferencesHelper: AppPreferencesHelper


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // adapter and homeViewModel are set only inside this block, so the fragment must have
        // arguments (newInstance supplies an empty Bundle). Without them, onViewCreated would
        // touch an uninitialized adapter.
        arguments?.also {
            adapter = HistoryAdapter(requireContext(), this)

            homeViewModel = ViewModelProvider(
                this, ViewModelFactory(activity!!.application)
            ).get(HomeViewModel::class.java)

            // The subscription runs on the io scheduler and delivers results on the main thread,
            // because submitList touches the adapter. Each new PagedList replaces the one
            // currently shown.
            disposable.add(homeViewModel.getAllHistory().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Consumer<PagedList<History>> {
                    override fun accept(t: PagedList<History>?) {
                        adapter.submitList(t)
                    }
                })
            )
        }

        appPreferencesHelper = AppPreferencesHelper(requireContext())

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentHistoryBinding.inflate(layoutInflater)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.recyclerviewHistory.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.recyclerviewHistory.adapter = adapter

        // The banner is requested only when removal has not been recorded; otherwise the adView
        // stays empty.
        if (!appPreferencesHelper.isRemoveAds()) {
            val adRequest = AdRequest.Builder().build()
            binding.adView.loadAd(adRequest)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    override fun playVideo(history: History, position: Int) {
        // A history row can outlive its file, so the path is checked first. A missing file gives a
        // toast instead of opening the player.
        if (!File(history.path).exists()) {
            Toast.makeText(requireContext(), R.string.not_found_video, Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(requireContext(), PlayActivity::class.java)
            intent.putExtra("history", history)
            startActivity(intent)
        }
    }

    /**
     * Nothing changes in the adapter here; the shown list is refreshed only through the
     * getAllHistory subscription, and position is unused.
     */
    override fun deleteVideo(history: History, position: Int) {
        AlertDialog.Builder(requireContext()).setTitle(R.string.delete_dialog_title)
            .setMessage(R.string.delete_dialog_message)
            .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                    homeViewModel.deleteHistory(history)
                }
            })

            .setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            }).show()
    }

    override fun openInfoVideo(history: History, position: Int) {
        // A previous dialog that is still attached is removed first, so at most one detail dialog
        // is shown. dismissAllowingStateLoss avoids the exception thrown when state has already
        // been saved.
        if (detailVideoDialog != null) {
            if (detailVideoDialog!!.isAdded) {
                detailVideoDialog!!.dismissAllowingStateLoss()
            }
        }
        detailVideoDialog = DetailVideoDialog.newInstance(history)
        detailVideoDialog!!.show(fragmentManager!!, DetailVideoDialog.TAG)

    }


    override fun openMenuVideo(view: View, history: History, position: Int) {
        val popupMenu = PopupMenu(requireContext(), view)
        popupMenu.inflate(R.menu.pop_up_history)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            // Returning true marks the click as handled; unknown ids fall through to false.
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    // Opens the entry's share_url in whatever app handles ACTION_VIEW for it.
                    R.id.menu_history_open -> {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(history.share_url)
                        startActivity(intent)
                        return true
                    }
                    R.id.menu_history_copy -> {

                        ClipUtils.setClipboard(requireContext(), history.share_url)
                        Toast.makeText(
                            requireContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT
                        ).show()
                        return true
                    }
                    R.id.menu_history_share -> {
                        val shareIntent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, "TEMPORARY")

                            // getUriForFile needs the authority in app_provider to match a
                            // declared FileProvider, and the file must lie in one of its
                            // configured paths; otherwise it throws IllegalArgumentException.
                            putExtra(
                                Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    requireContext(), getString(R.string.app_provider), File(
                                        history.path
                                    )
                                )
                            )
                            type = "video/*"
                        }
                        startActivity(shareIntent)
                        return true
                    }
                }
                return false
            }
        })
        popupMenu.show()
    }


    companion object {

        /**
         * Always sets a Bundle, even an empty one, so arguments is non-null and onCreate's setup
         * block runs.
         */
        @JvmStatic
        fun newInstance(): HistoryFragment {
            val fragment = HistoryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
