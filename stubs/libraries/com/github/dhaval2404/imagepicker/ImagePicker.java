package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Stand-in for the image picker library, which no registry here serves: only the members that
 * LetzPlay calls. start() asks the device for a photo, from the camera or from the gallery, and
 * the result comes back to the activity with request code 2404.
 */
public class ImagePicker {
    public static final int RESULT_ERROR = 64;
    static final int REQUEST_CODE = 2404;
    static final String EXTRA_ERROR = "extra.error";

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    /** The error message that a result with RESULT_ERROR carries. */
    public static String getError(Intent data) {
        String error = data != null ? data.getStringExtra(EXTRA_ERROR) : null;
        return error != null ? error : "Unknown error";
    }

    public static class Builder {
        private final Activity activity;
        private boolean camera;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder cameraOnly() {
            camera = true;
            return this;
        }

        public Builder galleryOnly() {
            camera = false;
            return this;
        }

        public void start() {
            Intent intent = camera
                    ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
