package app.mercadoria

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

/** Starts the API stub on a free port and points the app's two base URLs at it. */
fun startStub(): ApiStub = ApiStub().also {
    // Both URLs point at the same stub, which serves sign-in and API paths on one port.
    System.setProperty("mercadoria.auth.url", it.url)
    System.setProperty("mercadoria.api.url", it.url)
}

/** Runs the main looper, where the app's coroutines come back, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    // Gives ten seconds in all. A condition still false after that fails with [what].
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        // idle runs the main looper's queued tasks, and the sleep gives background work time
        // between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Starts the manifest's launcher activity, as the host does when the user opens the app. */
fun launchApp(): Activity {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Null, and so a crash here, if the manifest declares no launcher activity.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(launcher, launch).setup().get()
}

/** Types the user and password into [login] and taps Entrar. */
fun signIn(
    usuario: String,
    senha: String,
    login: LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
): LoginActivity =
    login.apply {
        findViewById<EditText>(R.id.username).setText(usuario)
        findViewById<EditText>(R.id.password).setText(senha)
        findViewById<android.view.View>(R.id.login_button).performClick()
    }

/** The intent with which a good sign-in opens FormActivity. */
fun formIntent(): Intent {
    val login = signIn("maria", "maria123")
    waitFor("FormActivity to be started") { shadowOf(login).peekNextStartedActivity() != null }
    // Reading nextStartedActivity removes the intent, so reading it a second time gives null.
    return shadowOf(login).nextStartedActivity
}
