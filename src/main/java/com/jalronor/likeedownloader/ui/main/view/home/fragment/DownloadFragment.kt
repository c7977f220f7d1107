/*
 * Lets the user paste or share a video link, scrapes the video page for its details, hands the
 * result to a download dialog, and records finished downloads. A click on the download area runs
 * onClick, which checks the link and the network and then calls crawlJson. crawlJson's Single
 * parses the page on an IO thread and, back on the main thread, opens a DownloadProgressDialog
 * with the parsed History. The download's outcome comes back either through the listener methods
 * or through a local broadcast caught by mBroadcastReceiver; complete then stores the History,
 * adds the file to the gallery and may show an interstitial. The history field carries the crawl
 * result from crawlJson to complete, and ads are requested only when the preferences say ads are
 * not removed.
 */
package com.jalronor.likeedownloader.ui.main.view.home.fragment

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.local.prefs.AppPreferencesHelper
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.FragmentDownloadBinding
import com.jalronor.likeedownloader.ui.base.ViewModelFactory
import com.jalronor.likeedownloader.ui.main.view.home.HomeViewModel
import com.jalronor.likeedownloader.ui.main.view.home.dialog.DownloadProgressDialog
import com.jalronor.likeedownloader.utils.ClipUtils
import com.jalronor.likeedownloader.utils.NetworkUtil
import com.jalronor.likeedownloader.utils.StringUtils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Serves as its own click listener for the paste and download areas and as the download dialog's
 * listener, so complete, error and cancel can be reached both directly and from the broadcast
 * receiver.
 */
class DownloadFragment : Fragment(), View.OnClickListener,
    DownloadProgressDialog.DownloadDialogListener {

    private lateinit var binding: FragmentDownloadBinding
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var progressDialog: ProgressDialog
    private lateinit var downloadProgressDialog: DownloadProgressDialog
    /**
     * Last text read from the clipboard by the paste action; only the paste branch of onClick
     * writes it.
     */
    private var url: String? = null
    /**
     * Crawl result waiting for its download to finish: crawlJson's onSuccess sets it, and complete
     * uses and then clears it, so a later completion without a new crawl adds no history row.
     */
    private var history: History? = null
    private lateinit var mAppPreferences: AppPreferencesHelper
    /**
     * Holds the crawl subscription added in onSubscribe, so onDestroy can dispose it.
     */
    private val disposables = CompositeDisposable()
    /**
     * Stays null when ads are removed; complete and the close handler check for that before using
     * it.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * The native ad currently shown in adFrame, kept so it can be destroyed when it is replaced or
     * when the fragment is destroyed.
     */
    private var currentNativeAd: UnifiedNativeAd? = null

    /**
     * Receives progress broadcasts from the download side; the checks run in priority order, so an
     * intent with both COMPLETE_KEY and ERROR_KEY true counts as complete.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.action == DownloadProgressDialog.PROGRESS_UPDATE) {
                val complete = intent.getBooleanExtra(DownloadProgressDialog.COMPLETE_KEY, false)
                val error = intent.getBooleanExtra(DownloadProgressDialog.ERROR_KEY, false)
                val path = intent.getStringExtra(DownloadProgressDialog.PATH_KEY)
                if (complete) {
                    // A complete broadcast must carry PATH_KEY, since the path is forced non-null
                    // here.
                    this@DownloadFragment.complete(path!!)
                } else if (error) {
                    this@DownloadFragment.error()
                } else if (intent.getBooleanExtra(DownloadProgressDialog.CANCEL_KEY, false)) {
                    // The progress dialog has closed by now, so the cancellation is told here.
                    this@DownloadFragment.cancel()
                }
            }
        }
    }


    /**
     * Builds the helpers used for the fragment's whole life and registers the receiver, paired
     * with the unregister in onDestroy, so broadcasts keep arriving while the view is torn down
     * and recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAppPreferences = AppPreferencesHelper(requireContext())
        progressDialog = ProgressDialog(requireContext())
        progressDialog.setMessage(getString(R.string.process_your_link))

        // The view model is scoped to this fragment, not the activity, and is built through the
        // factory given the application.
        homeViewModel = ViewModelProvider(
            this,
            ViewModelFactory(
                activity!!.application
            )
        ).get(HomeViewModel::class.java)

        // Listens only for PROGRESS_UPDATE on the app-local broadcast bus.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(
            mBroadcastReceiver,
            IntentFilter(DownloadProgressDialog.PROGRESS_UPDATE)
        )
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The binding lives in a lateinit field, so onClick and refreshAd must run only after this
        // has assigned it.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_download, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.layoutDownload.setOnClickListener(this)
        binding.layoutPaste.setOnClickListener(this)

        // A link shared into the app with ACTION_SEND and type text/plain fills the field; a
        // missing or empty text leaves the field as it is.
        if (requireActivity().getIntent() != null && Intent.ACTION_SEND == requireActivity().getIntent().getAction()) {
            if ("text/plain" == requireActivity().getIntent().getType()) {
                val text = requireActivity().getIntent()
                    .getStringExtra(Intent.EXTRA_TEXT)
                if (text != null && text != "") {
                    // The extra is then blanked in the activity's intent, so when the view is
                    // recreated the empty check above skips it and the same link is not filled in
                    // again.
                    binding.editLink.setText(text)
                    //Reset Intent
                    requireActivity().getIntent().putExtra(Intent.EXTRA_TEXT, "")
                }
            }
        }
        // Both the interstitial and the native ad are requested only when ads are not removed.
        if(!mAppPreferences.isRemoveAds()){
            mInterstitialAd = InterstitialAd(requireContext());
            mInterstitialAd!!.setAdUnitId(getString(R.string.ads_interstitial));
            mInterstitialAd!!.loadAd(AdRequest.Builder().build());
            mInterstitialAd!!.adListener = object : AdListener() {
                // Reloading after each close keeps an ad ready for the next finished download.
                override fun onAdClosed() {
                    // Code to be executed when the interstitial ad is closed.
                    mInterstitialAd?.loadAd(AdRequest.Builder().build());
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.d(TAG,"onAdLoaded")
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError?) {
                    super.onAdFailedToLoad(loadAdError)
                    Log.d(TAG,"LoadAdError : $loadAdError")
                }

            }
            refreshAd()
        }
    }

    /**
     * The native ad is destroyed first, then the crawl subscription is disposed and the receiver
     * unregistered, matching its registration in onCreate.
     */
    override fun onDestroy() {
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
        super.onDestroy()
        // A crawl still running when the screen goes reports to no one.
        disposables.dispose()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mBroadcastReceiver)
    }

    /**
     * Fetches the page at urlLikee with Jsoup and turns the first script containing window.data
     * into a History; the network and parsing work runs on the IO scheduler and the result is
     * delivered on the main thread.
     */
    private fun crawlJson(urlLikee: String) {
        val single = Single.create<History> {
            try {
                val document = Jsoup.connect(urlLikee).get()
                val elements = document.getElementsByTag("script")
                // Runs one index past the end, so a page without "window.data" ends in onError
                for (i in 0..elements.size) {
                    val element = elements[i]
                    if (element.html().contains("window.data")) {
                        var content = element.html()
                        // Keeps the text after the first '=' and drops the final character, so for
                        // 'window.data = {...};' the JSON parser receives ' {...}'.
                        content = content.substring(content.indexOf("=") + 1, content.length - 1)
                        val jsonObject = JSONObject(content)
                        val history = History()
                        history.nick_name = jsonObject.getString("nick_name")
                        history.avatar = jsonObject.getString("uid_avatar")
                        history.description = jsonObject.getString("msg_text")
                        history.share_url = jsonObject.getString("share_url")
                        // getUrl returns an empty string when the URL does not match its pattern,
                        // so video_url can end up empty.
                        history.video_url = getUrl(jsonObject.getString("video_url"))
                        // Duration is not read from the page and is always stored as zero.
                        history.duration = 0
                        // A missing key makes getString throw before this point, so the observer
                        // gets onError and never a partial History.
                        it.onSuccess(history)
                        break
                    }
                }
            } catch (error: Exception) {
                // Network failures, parse failures and the out-of-range lookup all reach the
                // observer's onError here.
                it.onError(error)
            }
        }

        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleObserver<History> {
                // The crawl result is stored in history before the dialog opens, because complete
                // reads it when the download ends.
                override fun onSuccess(t: History) {
                    progressDialog.dismiss()
                    history = t

                    //Dismiss if already added
                    val oldDownloadDialog =
                        fragmentManager?.findFragmentByTag(DownloadProgressDialog.TAG)
                    // Only one download dialog is kept: any earlier one is dismissed before the
                    // new one is shown under the same tag.
                    if (oldDownloadDialog != null && oldDownloadDialog.isAdded) {
                        (oldDownloadDialog as DownloadProgressDialog).dismissAllowingStateLoss()
                    }
                    //Show Download Progress Dialog
                    downloadProgressDialog =
                        DownloadProgressDialog.newInstance(history!!)
                    // Registering this fragment as the listener lets the dialog call complete,
                    // error and cancel directly.
                    downloadProgressDialog.setDownloadDialogListener(this@DownloadFragment)
                    downloadProgressDialog.show(
                        fragmentManager!!,
                        DownloadProgressDialog.TAG
                    )
                }

                // The loading dialog opens when the subscription starts, and both onSuccess and
                // onError dismiss it.
                override fun onSubscribe(d: Disposable) {
                    disposables.add(d)
                    progressDialog.show()
                }

                // A failed crawl only shows a toast; history keeps whatever value it had.
                override fun onError(e: Throwable) {
                    progressDialog.dismiss()
                    Toast.makeText(
                        requireContext(),
                        R.string.crawl_error_occurred,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Paste fills the field from the clipboard. Download checks, in order, for non-empty text, a
     * recognized link and a network connection, and starts crawlJson only when all three pass.
     */
    override fun onClick(v: View?) {

        if (v?.id == binding.layoutPaste.id) {
            url = ClipUtils.getClip(requireContext())
            if (url != null && url != "") {
                Toast.makeText(requireContext(), R.string.pasted_your_link, Toast.LENGTH_SHORT)
                    .show()
                binding.editLink.setText(url)
            } else {
                Toast.makeText(requireContext(), R.string.not_found_link, Toast.LENGTH_SHORT).show()
            }
        } else if (v?.id == binding.layoutDownload.id) {
            // An empty field stops here, before any link parsing.
            if (binding.editLink.text!!.isEmpty()) {
                Toast.makeText(requireContext(), R.string.please_paste_a_link, Toast.LENGTH_SHORT)
                    .show()
            } else {
                val urlLikee = StringUtils.getLikeeUrl(binding.editLink.text.toString())
                // StringUtils.getLikeeUrl returning "" is treated as "not a Likee link"; any other
                // value is used as the URL to crawl.
                if (urlLikee == "") {
                    Toast.makeText(requireContext(), R.string.not_likee_url, Toast.LENGTH_SHORT).show()
                } else {
                    //Check network connected
                    if(NetworkUtil.isNetworkConnected(requireContext())){
                        crawlJson(urlLikee)
                    } else {
                        Toast.makeText(requireContext(), R.string.no_internet, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Builds the file URL by cutting video_url at the first 'mp4' and then at the last '_' before
     * it: 'v/abc_4.mp4' gives 'v/abc_4.', then 'v/abc', and returns 'v/abc.mp4'. A URL without
     * 'mp4', or without '_' before it, makes substring throw, and the result is an empty string.
     */
    private fun getUrl(url: String): String {
        return try {
            val index = url.indexOf("mp4")
            var temp = url.substring(0, index)
            temp = temp.substring(0, temp.lastIndexOf("_"))
            "$temp.mp4"
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Makes the saved video visible to gallery apps: a MediaStore insert on Android 10 and later,
     * a media scan broadcast on 4.4 through 9, and a media-mounted broadcast on older releases.
     */
    private fun requestGalleryAdd(h: History) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = requireContext().contentResolver
            val values = ContentValues()
            // The title comes from the video description, and the row points at the downloaded
            // path.
            values.put(MediaStore.Video.Media.TITLE, h.description)
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            values.put(MediaStore.Video.Media.DATA, h.path)
            // MediaStore refuses a DATA path from an app without legacy storage; the video stays
            // saved and in the history.
            try {
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "Gallery add refused : $e")
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                // The scan intent needs a file URI, so the path is wrapped with Uri.fromFile.
                val contentUri = Uri.fromFile(File(h.path))
                mediaScanIntent.data = contentUri
                requireActivity().sendBroadcast(mediaScanIntent)
            } else {
                // Older releases get a mounted broadcast whose data is the raw path parsed as a
                // URI.
                requireActivity().sendBroadcast(
                    Intent(
                        Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse(h.path)
                    )
                )

            }
        }
    }


    /**
     * Download Video Listener
     */


    override fun complete(path: String) {
        // downloadProgressDialog is assigned only in crawlJson's onSuccess; a download that this
        // screen did not start (the background service's) has none to close.
        if (::downloadProgressDialog.isInitialized && downloadProgressDialog.isAdded) {
            downloadProgressDialog.dismissAllowingStateLoss()
        }
        Toast.makeText(
            requireContext(),
            R.string.download_video_complete,
            Toast.LENGTH_SHORT
        ).show()

        // The history is saved, added to the gallery and then cleared, so only the first
        // completion after a crawl records it; the path comes from the dialog or from the
        // broadcast.
        if (history != null) {
            history!!.path = path
            homeViewModel.insertHistory(history!!)
            requestGalleryAdd(history!!)
            history = null
        }

        // An interstitial is shown only when ads are enabled and one has finished loading; its
        // close handler then loads the next one.
        if (mInterstitialAd != null && mInterstitialAd!!.isLoaded) {
            mInterstitialAd!!.show();
        }
    }

    /**
     * Closes the progress dialog if this screen opened it; history stays set, so a later complete
     * would still record it.
     */
    override fun error() {
        Toast.makeText(
            requireContext(),
            R.string.download_video_error,
            Toast.LENGTH_SHORT
        ).show()

        if (::downloadProgressDialog.isInitialized && downloadProgressDialog.isAdded) {
            downloadProgressDialog.dismissAllowingStateLoss()
        }
    }

    /**
     * Only informs the user; the dialog and history are left untouched here.
     */
    override fun cancel() {
        Toast.makeText(
            requireContext(),
            R.string.download_video_cancel,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Requests one native ad with video starting muted and, when it arrives, puts it in adFrame in
     * place of any earlier ad.
     */
    private fun refreshAd() {
        val builder = AdLoader.Builder(requireContext(), getString(R.string.ads_native))

        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener{
            override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd) {
                // You must call destroy on old ads when you are done with them,
                // otherwise you will have a memory leak.
                val isDestroyed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) activity?.isDestroyed ?: true else activity == null
                // If the screen has left its activity, or the activity is gone or being recreated,
                // the new ad is destroyed instead of attached, so it is not held by a dead view.
                if (isDestroyed || requireActivity().isFinishing || requireActivity().isChangingConfigurations) {
                    nativeAd.destroy()
                    return
                }
                // The previous ad is destroyed before the new one replaces it, so only one live
                // native ad is held at a time.
                currentNativeAd?.destroy()
                currentNativeAd = nativeAd
                // The ad layout is inflated without a parent and added to adFrame after adFrame
                // has been emptied.
                val adView = layoutInflater
                    .inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
                populateUnifiedNativeAdView(nativeAd, adView)
                binding.adFrame.removeAllViews()
                binding.adFrame.addView(adView)
            }
        })

        val videoOptions = VideoOptions.Builder()
            .setStartMuted(true)
            .build()

        val adOptions = NativeAdOptions.Builder()
            .setVideoOptions(videoOptions)
            .build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.withAdListener(object : AdListener() {
            // A failed native load is only logged, and adFrame keeps its current content.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Log.d(TAG,"onAdFailedToLoad : $loadAdError")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
            }
        })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Binds each asset view of the ad layout to the matching field of the ad. Optional assets that
     * are null are hidden: INVISIBLE keeps their space in the layout, while the icon uses GONE and
     * frees it.
     */
    private fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

        (adView.headlineView as TextView).text = nativeAd.headline
        // Headline and media are set without a null check, unlike the optional assets below.
        adView.mediaView.setMediaContent(nativeAd.mediaContent)

        if (nativeAd.body == null) {
            adView.bodyView.visibility = View.INVISIBLE
        } else {
            adView.bodyView.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView.visibility = View.INVISIBLE
        } else {
            adView.callToActionView.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            adView.iconView.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable)
            adView.iconView.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView.visibility = View.INVISIBLE
        } else {
            adView.priceView.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView.visibility = View.INVISIBLE
        } else {
            adView.storeView.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        // The rating is a Double converted to the float that RatingBar takes.
        if (nativeAd.starRating == null) {
            adView.starRatingView.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            adView.starRatingView.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    companion object {
        const val TAG: String = "DownloadFragment"

        /**
         * newInstance attaches an empty argument bundle, and the fragment reads no arguments from
         * it.
         */
        @JvmStatic
        fun newInstance() =
            DownloadFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
