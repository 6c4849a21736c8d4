/*
 * Checks LoginActivity against a stub started per test instance: the manifest's launcher is
 * LoginActivity with its version label, a good sign-in opens the form with the user's data, errors
 * show on the label, and destroying the activity mid-request starts nothing and shows no toast.
 */
package app.mercadoria

import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    private val stub = startStub()

    @After
    fun stopStub() = stub.stop()

    @Test
    fun launcherShowsTheManifestVersion() {
        // launchApp resolves the launcher through the manifest, so this checks the manifest entry
        // as well as the activity.
        val login = launchApp()
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertEquals("Versão: 1.0", login.findViewById<TextView>(R.id.versionTextView).text.toString())
    }

    @Test
    fun signInOpensTheFormWithTheUser() {
        val intent = formIntent()
        assertEquals(FormActivity::class.java.name, intent.component!!.className)
        // These extras are the stub's answer for maria, passed on to the form.
        assertEquals(2, intent.getIntExtra("codempresa", 0))
        assertEquals("maria", intent.getStringExtra("usuario"))
        assertEquals("maria@mercadoria.example", intent.getStringExtra("email"))
    }

    @Test
    fun signInErrorsShowOnTheLabel() {
        // A wrong password gets a 404 from the stub.
        val wrong = signIn("maria", "errada").findViewById<TextView>(R.id.error_message)
        waitFor("the 404 label") { wrong.text.toString() == "Usuário ou senha inválidos" }

        stub.stop()
        // With the stub stopped the request gets no answer, which gives a different label text and
        // a toast.
        val down = signIn("maria", "maria123").findViewById<TextView>(R.id.error_message)
        waitFor("the no-answer label") { down.text.toString() == "Usuário ou senha incorretos" }
        assertEquals("Erro de autenticação", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheLoginDropsItsRequest() {
        // The controller is kept so the same activity can be destroyed while its request is open.
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        signIn("maria", "maria123", controller.get())
        controller.destroy()
        // Time for the answer, or the closed client's error, to come back.
        val end = System.currentTimeMillis() + 2_000
        // The loop keeps idling the main looper, so a late answer would be delivered before the
        // checks.
        waitFor("two seconds") { System.currentTimeMillis() >= end }
        assertNull(shadowOf(controller.get()).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }
}
