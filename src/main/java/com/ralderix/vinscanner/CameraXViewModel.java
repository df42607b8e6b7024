/*
 * Supplies the process-wide CameraX provider as observable data, fetching it asynchronously only
 * once and publishing it on the main thread. Later calls return the same LiveData, so observers
 * registered before the provider is ready receive it when the future completes.
 */
package com.ralderix.vinscanner;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public final class CameraXViewModel extends AndroidViewModel {
    private static final String TAG = "CameraXViewModel";
    private MutableLiveData<ProcessCameraProvider> cameraProviderLiveData;

    public CameraXViewModel(Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getProcessCameraProvider() {
        // Lazy: the provider lookup starts only on the first call.
        if (cameraProviderLiveData == null) {
            cameraProviderLiveData = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> processCameraProvider =  ProcessCameraProvider.getInstance(getApplication());
            processCameraProvider.addListener(
                    () -> {
                        try {
                            // setValue is allowed here because the listener runs on the main
                            // executor; if get fails, the LiveData never receives a value.
                            cameraProviderLiveData.setValue(processCameraProvider.get());
                        } catch (ExecutionException | InterruptedException exception) {
                            Log.e(TAG, "Unhandled exception", exception);
                        }
                    },
                    ContextCompat.getMainExecutor(getApplication()));
        }

        return cameraProviderLiveData;
    }
}
