/*
 * A camera preview surface. When the surface is created it opens a camera, picks preview and JPEG
 * picture sizes that fit within 800x600, and binds itself as the preview display. surfaceChanged
 * stops and restarts the preview, and surfaceDestroyed releases the camera. The three
 * SurfaceHolder callbacks share the camera field, which is null before creation and after
 * destruction, and callers reach it through getCamera.
 */
package com.elnorel.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.elnorel.ObrasPublicas.R;

import java.io.IOException;

/**
 * This class manages the preview of the camera comming from the device.
 *
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "Preview";
    SurfaceHolder mHolder;
    private Camera camera;
    private Tools tools;
    private final int IMAGE_WIDTH = 800;
    private final int IMAGE_HEIGHT = 600;

    public Preview(Context context, Tools tools) {
        super( context );
        this.tools = tools;
        tools.Log( "V", TAG, "Preview", "Created" );
        // Install a SurfaceHolder.Callback so we get notified when the underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback( this );
        mHolder.setType( SurfaceHolder.SURFACE_TYPE_NORMAL );
    }

    public void surfaceCreated(SurfaceHolder holder) {
        tools.Log( "V", TAG, "surfaceCreated", "started" );

        // Camera.open() returns null when the device has no back-facing camera, so index 0 is
        // tried next.
        camera = Camera.open();
        if( camera == null )
            camera = Camera.open( 0 );
        if( camera != null ) {
            Parameters cameraParams = camera.getParameters();

            // The sizes are applied only when both a preview size and a picture size fit;
            // otherwise the camera keeps its own settings.
            Size previewSize = getBestPreviewSize( IMAGE_WIDTH, IMAGE_HEIGHT, cameraParams );
            Size pictureSIze = getSmallestPictureSize( IMAGE_WIDTH, IMAGE_HEIGHT, cameraParams );
            if( previewSize != null && pictureSIze != null ) {
                cameraParams.setPreviewSize( previewSize.width, previewSize.height );
                cameraParams.setPictureSize( pictureSIze.width, pictureSIze.height );
                cameraParams.setPictureFormat( ImageFormat.JPEG );

                camera.setParameters( cameraParams );
            }

        }

        try {
            // If no camera could be opened the field is still null, which lands in the
            // NullPointerException branch and shows the same error toast as an I/O failure.
            camera.setPreviewDisplay( holder );
        } catch (IOException exception) {
            tools.toastJabi( getContext(), getResources().getString( R.string.error_camera ), Toast.LENGTH_SHORT, Gravity.BOTTOM, 2 );
            tools.Log( "E", TAG, "surfaceCreated", exception.getMessage() );
        } catch (NullPointerException e) {
            tools.toastJabi( getContext(), getResources().getString( R.string.error_camera ), Toast.LENGTH_SHORT, Gravity.BOTTOM, 2 );
            tools.Log( "E", TAG, "surfaceCreated", "Preview Display not found" );
        }

    }

    private Size getBestPreviewSize(int width, int height, Parameters parameters) {
        Size result = null;

        // First supported size that fits in either orientation
        for (Size size : parameters.getSupportedPreviewSizes()) {
            // With 800 and 600, a 640x480 size fits directly, 600x800 fits rotated, and 1024x768
            // fits neither. The first match in the camera's list order is returned, or null when
            // none fits.
            if( size.width <= width && size.height <= height || size.width <= height && size.height <= width )
                return size;
        }

        return result;
    }

    private Size getSmallestPictureSize(int width, int height, Parameters parameters) {
        Size result = null;

        for (Size size : parameters.getSupportedPictureSizes()) {
            // Uses the same fit test as getBestPreviewSize, returning the first fitting picture
            // size in list order rather than comparing entries.
            if( size.width <= width && size.height <= height || size.width <= height && size.height <= width )
                return size;
        }

        return result;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        tools.Log( "V", TAG, "surfaceDestroyed", "started" );
        if( camera != null )
            camera.release();
        // Cleared after release so that later callbacks and getCamera see null rather than a
        // released camera.
        camera = null;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        tools.Log( "V", TAG, "surfaceChanged", "started" );
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null) {
            // Preview surface does not exist
            return;
        }

        // Stop preview before making changes
        try {
            // A null camera, for example after opening failed, is logged here and again below, and
            // no preview is started.
            camera.stopPreview();
        } catch (NullPointerException e) {
            tools.Log( "E", TAG, "surfaceChanged", e.getMessage() );
        }

        // Start preview with new settings
        try {
            camera.setPreviewDisplay( mHolder );
            camera.startPreview();

        } catch (IOException e) {
            tools.Log( "E", TAG, "surfaceChanged", e.getMessage() );

        } catch (NullPointerException e) {
            tools.Log( "E", TAG, "surfaceChanged", "Preview Display not found" );
        }
    }

    public Camera getCamera() throws RuntimeException {
        // May be null before surfaceCreated, after surfaceDestroyed or after setCameraNull.
        return camera;
    }

    /**
     * Drops the camera reference without releasing it.
     */
    public void setCameraNull() {
        camera = null;
    }
}
