/*
 * Reads a History from the launching intent and plays the file at its path. A MediaController
 * anchored to the VideoView supplies the playback controls, and playback starts in onCreate. The
 * cast throws if the extra is missing or holds another type.
 */
package com.jalronor.likeedownloader.ui.main.view.play

import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.jalronor.likeedownloader.R
import com.jalronor.likeedownloader.data.model.db.History

/**
 * Plays the saved file of the History passed as the "history" extra.
 */
class PlayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)
        val history = intent.getSerializableExtra("history") as History
        val videoView = findViewById<VideoView>(R.id.videoView)
        val mediaController = MediaController(this)
        mediaController.setAnchorView(videoView)
        videoView.setMediaController(mediaController)
        videoView.setVideoPath(history.path)
        videoView.start()
    }
}
