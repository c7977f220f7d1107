package com.jalronor.likeedownloader.utils

object StringUtils {
    const val SHORT_LINK_HOST = "l.likee.video"
    const val HOST = "likee.video"

    // Extracts the Likee link from the given text, or returns an empty string if none is found
    fun getLikeeUrl(url: String): String {
        var index = -1
        // SHORT_LINK_HOST is checked first because HOST is inside it, and the other order would
        // drop the "l." prefix.
        if (url.contains(SHORT_LINK_HOST))
            index = url.indexOf(SHORT_LINK_HOST)
        else if (url.contains(HOST))
            index = url.indexOf(HOST)
        if (index != -1) {
            val endPoint = url.indexOf(" ", index)
            val link =
                if (endPoint == -1) url.substring(index) else url.substring(index, endPoint)
            return "https://$link"
        }else return ""
    }
}
