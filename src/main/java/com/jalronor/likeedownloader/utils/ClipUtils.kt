package com.jalronor.likeedownloader.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipUtils {
    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /**
     * The text of the clipboard's first item, or null when the clipboard holds no text.
     */
    fun getClip(context: Context): String? {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip == null || clip.itemCount == 0) return null
        return clip.getItemAt(0).text?.toString()
    }
}
