package app.mercadoria

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The host's part of starting the app (README, "Start the app"), kept out of the test run: starts
 * the API stub, launches the manifest's launcher activity under Robolectric with the URL settings
 * pointing at the stub and prints the screen; given -Dmercadoria.usuario and -Dmercadoria.senha,
 * it signs in with them and prints the screen then shown.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @Test
    fun start() {
        val stub = startStub()
        val login = launchApp()
        show(login)
        // Without a user property the run ends after the login screen and stops the stub on the
        // way out.
        val usuario = System.getProperty("mercadoria.usuario") ?: return stub.stop()
        signIn(usuario, System.getProperty("mercadoria.senha", ""), login as LoginActivity)
        val error = login.findViewById<View>(R.id.error_message)
        // Either a started activity or a shown error label ends the wait. If neither comes within
        // ten seconds, the run fails.
        waitFor("the sign-in answer") { shadowOf(login).peekNextStartedActivity() != null || error.isShown }
        // Reading nextStartedActivity takes the intent off the queue. The form is built from that
        // intent so it gets the sign-in extras.
        val form = shadowOf(login).nextStartedActivity?.let {
            Robolectric.buildActivity(FormActivity::class.java, it).setup().get()
        }
        if (form != null) {
            val spinner = form.findViewById<Spinner>(R.id.list_view)
            // A toast also ends the wait, so the screen still prints when the branch call fails.
            waitFor("the branch list") { spinner.adapter != null || ShadowToast.shownToastCount() > 0 }
        }
        show(form ?: login)
        stub.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        show(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }

    private fun show(view: View) {
        // A hidden view is skipped along with all of its children.
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is Spinner -> println((0 until (view.adapter?.count ?: 0)).joinToString(" | ") { "${view.adapter.getItem(it)}" })
            is EditText -> println("[${view.hint}] ${view.transformationMethod?.getTransformation(view.text, view) ?: view.text}")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
