/*
 * Retrofit service that fetches a file from any full URL as a streamed response body.
 */
package com.jalronor.likeedownloader.data.model.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface RetrofitAPI {
    @Streaming
    @GET
    fun downloadVideo(
        @Url url: String
    ): Call<ResponseBody>
}
