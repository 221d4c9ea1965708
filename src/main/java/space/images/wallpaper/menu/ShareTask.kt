/*
 * Shares an image by URL. Execute it with the URL as first argument: downloadToFile fetches it on
 * a background thread, then onPostExecute opens a share chooser on the main thread. A downloaded
 * file is exposed through FileProvider and sent as an image captioned with text; otherwise only
 * text is sent.
 */
package space.images.wallpaper.menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import java.io.File
import space.images.wallpaper.R

class ShareTask(
	private val context: Context,
	private val text: CharSequence,
	private val url: CharSequence? = null
) : AsyncTask<String, Void, File>() {

	fun getText(): CharSequence {
		return text
	}

	override fun doInBackground(vararg params: String?): File? {
		return MenuHelper.downloadToFile(params, context)
	}

	override fun onPostExecute(file: File?) {
		if (file == null) {
			// Without a file, the share falls back to text plus the URL, when one was given.
			share(null)
		} else {
			// The authority must match a declared FileProvider, or getUriForFile throws.
			share(
				FileProvider.getUriForFile(
					context, "space.images.wallpaper.provider", file
				)
			)
		}
	}

	private fun share(uri: Uri?) {
		val shareIntent = Intent(Intent.ACTION_SEND)
		if (uri != null) {
			shareIntent.type = "image/*"
			// Lets the chosen app read the content URI.
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
			shareIntent.putExtra(Intent.EXTRA_TEXT, text)
		} else {
			shareIntent.type = "text/plain"
			// text and url are joined by a newline.
			shareIntent.putExtra(Intent.EXTRA_TEXT, if (url != null) "$text\n$url" else text)
		}
		context.startActivity(
			Intent.createChooser(
				shareIntent, context.getString(
					R.string.share_via
				)
			)
		)
	}
}
