/*
 * Shows paged History rows in a RecyclerView and passes taps on to a HistoryListener.
 * PagedListAdapter diffs incoming pages with the id-based callback. onCreateViewHolder inflates a
 * data-bound item_history row, and onBindViewHolder only sets the History on that binding. Click
 * handling lives in the holder, which finds the row when it is tapped and calls one of the four
 * listener methods with that History and its position.
 */
package com.jalronor.likeedownloader.ui.main.view.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.model.db.History
import com.jalronor.likeedownloader.databinding.ItemHistoryBinding

class HistoryAdapter(
    var context: Context,
    var listener: HistoryListener
) : PagedListAdapter<History, HistoryAdapter.HistoryHolder>(diffCallback) {

    companion object {
        /**
         * Both checks compare only id, so two versions of a History with the same id count as
         * identical, and the row is not rebound when other fields change.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<History>() {
            override fun areItemsTheSame(oldItem: History, newItem: History): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: History, newItem: History): Boolean {
                return oldItem.id == newItem.id
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryHolder {
        // The row is inflated from the adapter's context, with attachToRoot false because
        // RecyclerView attaches the row itself.
        val binding = DataBindingUtil.inflate<ItemHistoryBinding>(
            LayoutInflater.from(context),
            R.layout.item_history,
            parent, false
        )
        return HistoryHolder(binding)
    }

    override fun onBindViewHolder(holder: HistoryHolder, position: Int) {
        // getItem gives null for a placeholder position that is not loaded yet, and the !! then
        // throws, so rows must be loaded before they are bound.
        val history = getItem(position)!!
        holder.binding.history = history
    }

    /**
     * Handlers are set once per holder. Each one looks up the item by adapterPosition at click
     * time, so a recycled holder reports the row it currently shows. A holder whose row is being
     * removed has no position, and its taps are ignored.
     */
    inner class HistoryHolder(var binding: ItemHistoryBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val history = getItem(adapterPosition)!!
                listener.playVideo(history, adapterPosition)
            }
            binding.imageDelete.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val history = getItem(adapterPosition)!!
                listener.deleteVideo(history, adapterPosition)
            }
            binding.imageInfo.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val history = getItem(adapterPosition)!!
                listener.openInfoVideo(history, adapterPosition)
            }
            binding.imageMenu.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val history = getItem(adapterPosition)!!
                // Unlike the other callbacks, the menu callback also receives the tapped imageMenu
                // view.
                listener.openMenuVideo(it, history, adapterPosition)
            }
        }
    }

    /**
     * The host implements these methods. Each call carries the History and the adapter position
     * read when the row was tapped, and that position can shift once the list changes.
     */
    interface HistoryListener {
        fun playVideo(history: History, position: Int)
        fun deleteVideo(history: History, position: Int)
        fun openInfoVideo(history: History, position: Int)
        fun openMenuVideo(view:View,history: History, position: Int)
    }
}
