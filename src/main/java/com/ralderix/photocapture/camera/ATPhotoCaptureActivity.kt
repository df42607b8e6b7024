/*
 * Opens a gallery picker in place of the camera for the parent capture screen and hands whatever
 * the user chooses to sendImages. The selection mode and the selection cap come from the parent's
 * isSingleCaptureMode and maxPhotosSelectionCount.
 */
package com.ralderix.photocapture.camera

import com.nguyenhoanglam.imagepicker.model.GridCount
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig
import com.nguyenhoanglam.imagepicker.model.RootDirectory
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerLauncher
import com.nguyenhoanglam.imagepicker.ui.imagepicker.registerImagePicker

class ATPhotoCaptureActivity : CameraCaptureActivity() {

    /**
     * The launcher is set up as a field initializer, so it exists before pickImage can run.
     */
    private val launcher: ImagePickerLauncher = registerImagePicker { sendImages(it) }

    override fun pickImage() {
        // When isSingleCaptureMode is true, multiple mode is off. Otherwise up to
        // maxPhotosSelectionCount images can be picked; with a cap of 5, for example, limitMessage
        // reads "up to 5 photos". The picker's own camera tile is hidden.
        launcher.launch(
            ImagePickerConfig(
                isLightStatusBar = false,
                isCameraOnly = false,
                isMultipleMode = !isSingleCaptureMode,
                isFolderMode = true,
                isShowNumberIndicator = false,
                isShowCamera = false,
                maxSize = maxPhotosSelectionCount,
                folderGridCount = GridCount(2, 4),
                imageGridCount = GridCount(3, 5),
                doneTitle = "Done",
                folderTitle = "Images",
                imageTitle = "Image",
                limitMessage = "You could only select up to $maxPhotosSelectionCount photos",
                rootDirectory = RootDirectory.DCIM,
                subDirectory = "Example",
                isAlwaysShowDoneButton = true
            )
        )
    }
}
