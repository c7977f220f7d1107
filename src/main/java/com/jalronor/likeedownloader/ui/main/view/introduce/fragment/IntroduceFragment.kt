/*
 * Builds one introduction page from two resource ids carried in its arguments bundle. newInstance
 * stores the ids under RAW_KEY and STRING_KEY, and onViewCreated reads them back: it loads the
 * image through Glide and sets the text by resource id. Because the ids live in the arguments and
 * not in fields, a fragment the system recreates shows the same page.
 */
package com.jalronor.likeedownloader.ui.main.view.introduce.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.jalronor.likeedownloader.R

private const val RAW_KEY = "raw"
private const val STRING_KEY = "string"

/**
 * One page of the introduction: a raw image and its text.
 */
class IntroduceFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_introduce, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws for a fragment built with the bare constructor, so pages must
        // come from newInstance.
        val args = requireArguments()
        Glide.with(this).load(args.getInt(RAW_KEY)).into(view.findViewById<ImageView>(R.id.imageIntroduce))
        view.findViewById<TextView>(R.id.textIntroduce).setText(args.getInt(STRING_KEY))
    }

    companion object {
        @JvmStatic
        fun newInstance(rawRes: Int, stringRes: Int): IntroduceFragment {
            val fragment = IntroduceFragment()
            val args = Bundle()
            args.putInt(RAW_KEY, rawRes)
            args.putInt(STRING_KEY, stringRes)
            fragment.arguments = args
            return fragment
        }
    }
}
