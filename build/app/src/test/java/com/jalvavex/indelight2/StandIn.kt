/*
 * Gives the tests one API server per JVM and a plain HTTP client for it. url comes from the
 * indelight.api.url system property, and its initializer starts ApiStandIn on api.port. Tests
 * therefore read url first, so the server is up before the app sends anything. call sends raw JSON
 * and returns the reply body even for error statuses, and self, own and login are built on it.
 * waitFor pumps the Robolectric main looper, so the app's posted callbacks run while a test waits.
 */
package com.jalvavex.indelight2

import android.os.Looper
import com.jalvavex.indelight2.entities.MyAccount
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import server.ApiStandIn
import java.net.BindException
import java.net.HttpURLConnection
import java.net.URL

/** The API stand-in (stubs/server) for tests: started once per JVM, or the one already running on api.port. */
object StandIn {
    val url: String = System.getProperty("indelight.api.url").also {
        // Only BindException is swallowed; any other failure escapes the initializer and makes
        // every later use of StandIn in this JVM fail.
        try { ApiStandIn.start(Integer.getInteger("api.port")) } catch (e: BindException) { }
    }

    /** Sends a request as the app's Retrofit calls do and returns the reply body. */
    fun call(method: String, path: String, json: String? = null): String {
        // Paths are appended with no separator, so url must end with a slash: for example url +
        // "api/store".
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the output stream, which completes the request body before the response
            // code is read.
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        // Replies with status 400 or above keep their body on errorStream, where reading
        // inputStream would throw; callers get the error JSON to inspect instead.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return stream.bufferedReader().use { it.readText() }
    }

    /**
     * The token travels in the authorization query parameter; only the reply's user object is
     * returned.
     */
    fun self(account: MyAccount): JSONObject =
        JSONObject(call("GET", "api/user/self?authorization=" + account.accessToken)).getJSONObject("user")

    /** The user's looks, as api/picked_dress/own lists them. */
    fun own(account: MyAccount) = JSONObject(call("GET", "api/picked_dress/own?authorization=" + account.accessToken)).getJSONArray("entries")

    /** A new user signed in through the Google endpoint, with [points] bought, as the app holds it after a login. */
    fun login(points: Int = 0): MyAccount {
        // nanoTime makes each Google token distinct, so every login creates a new user and tests
        // never share balances.
        val reply = JSONObject(call("POST", "api/auth/google_login", JSONObject().put("token", "google-" + System.nanoTime()).toString()))
        val account = MyAccount(id = reply.getJSONObject("user").getString("user_id"), accessToken = reply.getString("jwt"), isLogin = true)
        // Points are bought before self is read, so the returned account already carries them.
        if (points > 0) call("POST", "api/user/upsert_point", JSONObject().put("authorization", account.accessToken).put("point", points).toString())
        account.applyJson(self(account))
        return account
    }
}

/** Runs the main looper until [done] holds (network replies arrive on other threads), at most 30 s. */
fun waitFor(done: () -> Boolean) {
    // The deadline is 30 000 ms from the first call.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        // idle runs every task queued on the main looper, including callbacks that network threads
        // posted since the last pass.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done is tested before the deadline, so a condition that becomes true on the last pass
        // still succeeds; after that, check throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        // The 20 ms pause gives other threads time to deliver before the next pass.
        Thread.sleep(20)
    }
}
