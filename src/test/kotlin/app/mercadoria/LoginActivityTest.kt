package app.mercadoria

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginActivityTest {
    @Test
    fun launcherShowsTheManifestVersion() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<LoginActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).onActivity {
            assertEquals("Versão: 1.0", it.findViewById<TextView>(R.id.versionTextView).text.toString())
        }
    }
}
