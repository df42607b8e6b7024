// Stand-in for the image picker library's launcher (com.nguyenhoanglam.imagepicker is not served
// here): hands on to Android's own picker (ACTION_GET_CONTENT for images, several at once in
// multiple mode) and gives the chosen images to the callback. More than maxSize chosen keeps the
// first maxSize and shows the limit message. A cancelled pick calls nothing.
package com.nguyenhoanglam.imagepicker.ui.imagepicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import com.nguyenhoanglam.imagepicker.model.Image
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig

class ImagePickerLauncher internal constructor(private val launcher: ActivityResultLauncher<ImagePickerConfig>) {
    fun launch(config: ImagePickerConfig) = launcher.launch(config)
}

private class PickImages(private val context: Context) : ActivityResultContract<ImagePickerConfig, ArrayList<Image>?>() {
    private var config: ImagePickerConfig? = null

    override fun createIntent(context: Context, input: ImagePickerConfig): Intent {
        config = input
        return Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.isMultipleMode)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ArrayList<Image>? {
        if (resultCode != Activity.RESULT_OK || intent == null) return null
        val images = ArrayList<Image>()
        val clip = intent.clipData
        if (clip != null) {
            for (i in 0 until clip.itemCount) images.add(Image(clip.getItemAt(i).uri))
        } else {
            intent.data?.let { images.add(Image(it)) }
        }
        val max = config?.let { if (it.isMultipleMode) it.maxSize else 1 } ?: images.size
        if (images.size > max) {
            Toast.makeText(context, config?.limitMessage, Toast.LENGTH_LONG).show()
            return ArrayList(images.subList(0, max))
        }
        return images
    }
}

fun ComponentActivity.registerImagePicker(callback: (ArrayList<Image>) -> Unit): ImagePickerLauncher =
    ImagePickerLauncher(registerForActivityResult(PickImages(this)) { images -> images?.let(callback) })
