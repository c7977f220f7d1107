/*
 * Room entity for one download history row: uploader details, share and video URLs, saved file
 * path and duration. It is Serializable, so a row can be passed in Intents or Bundles.
 */
package com.jalronor.likeedownloader.data.model.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "history")
class History : Serializable {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Int

    @ColumnInfo(name = "nick_name")
    var nick_name: String

    @ColumnInfo(name = "description")
    var description: String

    @ColumnInfo(name = "avatar")
    var avatar: String

    @ColumnInfo(name = "share_url")
    var share_url: String

    @ColumnInfo(name = "video_url")
    var video_url: String

    @ColumnInfo(name = "path")
    var path: String

    @ColumnInfo(name = "duration")
    var duration: Long

    constructor(
        id: Int,
        nick_name: String,
        description: String,
        avatar: String,
        share_url: String,
        video_url: String,
        path: String,
        duration: Long
    ) {
        this.id = id
        this.nick_name = nick_name
        this.description = description
        this.avatar = avatar
        this.share_url = share_url
        this.video_url = video_url
        this.path = path
        this.duration = duration
    }

    /**
     * Empty record with blank strings and a zero id and duration, to be filled in before insert.
     */
    constructor() {
        id = 0
        nick_name = ""
        description = ""
        avatar = ""
        share_url = ""
        video_url = ""
        path = ""
        duration = 0
    }


}
