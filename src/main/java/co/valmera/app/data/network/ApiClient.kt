/*
 * Builds Retrofit services for the backend on one shared OkHttp client. Its interceptor adds a
 * bearer token from the stored preferences and turns every non-success HTTP response into an
 * ApiException. create reuses the cached Retrofit instance while the environment's base URL is
 * unchanged and rebuilds it when the URL differs, so a switch of environment applies from the next
 * call.
 */
package co.valmera.app.data.network

import co.valmera.app.data.network.env.BuildEnvironment
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import shared.app.core.data.AppPreferences

/**
 * Builds the backend's Retrofit services at the base URL of the selected build environment, sending
 * the session token, and turning a refused request into an [ApiException] with the backend's message.
 */
class ApiClient(private val environment: BuildEnvironment, private val preferences: AppPreferences) {

    private var retrofit: Retrofit? = null

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
            // The token is read on every request, so a token saved or cleared after the client is
            // built applies at once; with no token the header is left off.
            preferences.accessToken?.let { request.header("Authorization", "Bearer $it") }
            val response = chain.proceed(request.build())
            if (!response.isSuccessful) {
                // The body is read in full and the response closed before throwing, because the
                // response is never handed on.
                val body = response.body()?.string().orEmpty()
                response.close()
                // A body that is empty, not JSON, or has no "message" key raises a runtime error
                // here, and the message falls back to the code, e.g. "Request failed (500)".
                val message = try {
                    JsonParser.parseString(body).asJsonObject.get("message").asString
                } catch (e: RuntimeException) {
                    "Request failed (${response.code()})"
                }
                throw ApiException(response.code(), message)
            }
            response
        }
        .build()

    /**
     * Synchronized so that concurrent callers cannot race on reading and replacing the cached
     * Retrofit field.
     */
    @Synchronized
    fun <T> create(service: Class<T>): T {
        val baseUrl = environment.baseUrl()
        val current = retrofit?.takeIf { it.baseUrl().toString() == baseUrl }
            ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .also { retrofit = it }
        return current.create(service)
    }
}
