/*
 * Shows a non-cancelable dialog that offers two ways to drop ads and reports the user's choice
 * back through RemoveEvent. onCreate builds the view, wires the buttons through initViews and
 * starts loading one rewarded ad. The rewarded button works only once that load has finished;
 * until then it shows a toast. Closing the rewarded ad dismisses the dialog and calls
 * removeTemporary, while the other button dismisses it and calls removeCompletely at once.
 */
package com.jalronor.likeedownloader.ui.main.view.home.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.jalronor.likeedownloader.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RemoveAdsDialog(context: Context, val removeEvent: RemoveEvent) : Dialog(context) {

    /**
     * Assigned in onCreate after initViews runs, which is fine because the click listener reads it
     * only when tapped, and by then the assignment has happened.
     */
    private lateinit var rewardedAd: RewardedAd

    lateinit var closeImageView: ImageView
    lateinit var removeCompletelyButton: Button
    lateinit var removeTenButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not dismiss it, so it closes only through its own
        // click handlers.
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_remove_ads)
        MobileAds.initialize(context)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        initViews()

        // One ad instance is loaded per dialog, and both load callbacks only log. A failed load
        // leaves isLoaded false, so the rewarded button falls back to the toast.
        rewardedAd = RewardedAd(context, context.getString(R.string.ads_reward))
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                Log.d(TAG, "onRewardedAdLoaded")
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, "onRewardedAdFailedToLoad : $adError")

            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)

    }

    fun initViews() {
        closeImageView = findViewById(R.id.close)
        removeCompletelyButton = findViewById(R.id.remove_completely)
        removeTenButton = findViewById(R.id.remove_10)

        closeImageView.setOnClickListener { dismiss() }

        removeCompletelyButton.setOnClickListener {
            dismiss()
            removeEvent.removeCompletely()
        }

        removeTenButton.setOnClickListener {
            if (rewardedAd.isLoaded) {
                val rewardCallback = object : RewardedAdCallback() {
                    override fun onRewardedAdOpened() {}
                    // removeTemporary runs whenever the shown ad is closed; onUserEarnedReward is
                    // left empty, so nothing depends on it.
                    override fun onRewardedAdClosed() {
                        dismiss()
                        removeEvent.removeTemporary()
                    }

                    override fun onUserEarnedReward(p0: RewardItem) {}
                    override fun onRewardedAdFailedToShow(p0: Int) {}
                }
                rewardedAd.show(ownerActivity, rewardCallback)
            } else {
                Toast.makeText(context, R.string.ads_is_not_load, Toast.LENGTH_SHORT).show()
            }
        }
    }

    interface RemoveEvent {
        fun removeTemporary()
        fun removeCompletely()
    }

    companion object {
        const val TAG = "RemoveAdsDialog"
    }
}
