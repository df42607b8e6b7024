// Stand-in for the image picker library's models (com.nguyenhoanglam.imagepicker is not served
// here): the picker's settings as the capture screen gives them, and a chosen image.
package com.nguyenhoanglam.imagepicker.model

import android.net.Uri

data class GridCount(val portrait: Int, val landscape: Int)

enum class RootDirectory { DCIM }

data class Image(val uri: Uri)

/**
 * Android's own picker draws its own screen, so only isMultipleMode, maxSize and limitMessage
 * are acted on; the rest are kept as given.
 */
data class ImagePickerConfig(
    val isLightStatusBar: Boolean,
    val isCameraOnly: Boolean,
    val isMultipleMode: Boolean,
    val isFolderMode: Boolean,
    val isShowNumberIndicator: Boolean,
    val isShowCamera: Boolean,
    val maxSize: Int,
    val folderGridCount: GridCount,
    val imageGridCount: GridCount,
    val doneTitle: String,
    val folderTitle: String,
    val imageTitle: String,
    val limitMessage: String,
    val rootDirectory: RootDirectory,
    val subDirectory: String,
    val isAlwaysShowDoneButton: Boolean
)
