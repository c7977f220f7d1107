package com.jalronor.likeedownloader.utils

object StringUtils {
    const val HOST_1 = "l.likee.video"
    const val HOST_2 = "likee.video"

    // Extracts the Likee link from the given text, or returns an empty string if none is found
    fun isLikeeUrl(url: String): String {
        var index = -1
        // HOST_1 is checked first because HOST_2 is inside it, and the other order would drop the
        // "l." prefix.
        if (url.contains(HOST_1))
            index = url.indexOf(HOST_1)
        else if (url.contains(HOST_2))
            index = url.indexOf(HOST_2)
        if (index != -1) {
            val endPoint = url.indexOf(" ", index)
            val link =
                if (endPoint == -1) url.substring(index) else url.substring(index, endPoint)
            return "https://$link"
        }else return ""
    }
}
