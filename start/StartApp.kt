/*
 * The start: Robolectric as the Android host. Starts the stand-in API server with its seed
 * (-Dseed, stubs/seed.json by default), creates the manifest's content providers as Android does,
 * launches MainActivity, prints the texts on the screen and writes a PNG of it (-Dscreenshot).
 * Run it with: mvn -B test -Dtest=StartApp
 */
package start

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evrevio.worker.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.WorkerApiServer

/** The visible texts of a view tree in screen order; an empty field shows its hint in brackets. */
fun screenTexts(view: View): List<String> = when {
    // A view that is not VISIBLE yields nothing, and because this test comes first, its whole
    // subtree is skipped too.
    view.visibility != View.VISIBLE -> emptyList()
    // EditText must be tested before TextView because it is a TextView subclass; an empty field
    // shows "[hint]", and one with no hint shows "[null]".
    view is EditText -> listOf(if (view.text.isEmpty()) "[${view.hint}]" else view.text.toString())
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    // Children are walked depth-first in index order, so texts come out in layout order.
    view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * NATIVE graphics lets draw put real pixels into the bitmap that is saved as the PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The server is started before any provider or activity is created, so it is already
        // listening when they run.
        val server = WorkerApiServer(File(System.getProperty("seed"))).start()
        try {
            // Android creates every provider of the manifest before the first activity.
            val context = RuntimeEnvironment.getApplication()
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers.forEach {
                Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Runs the messages posted to the main thread during setup, so the printed texts and
            // the picture include their effects.
            shadowOf(Looper.getMainLooper()).idle()
            val screen = activity.window.decorView
            screenTexts(screen).forEach { println(it) }
            // The size comes from the layout done by setup; a zero width or height makes
            // createBitmap throw.
            val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(picture))
            val out = File(System.getProperty("screenshot"))
            out.parentFile.mkdirs()
            out.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Zrzut ekranu: ${out.absolutePath}")
        } finally {
            // Stopping in finally frees the server even when the app fails to start.
            server.stop()
        }
    }
}
