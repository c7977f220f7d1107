/*
 * Lets layout XML load an image path into an ImageView through Glide.
 */
package com.jalronor.likeedownloader.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.databinding.BindingAdapter
import com.bumptech.glide.Glide

/**
 * Data binding uses this adapter only when both attributes are set.
 */
@BindingAdapter("imagePath", "error")
fun loadImage(view: ImageView, path: String, error: Drawable) {
    Glide.with(view)
        .load(path)
        .error(error)
        .into(view)
}
