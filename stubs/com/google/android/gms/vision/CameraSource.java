// Stand-in for Play services vision's CameraSource (the camera is a device): it has no frames of
// its own; start and stop do nothing. Frames reach the detector through
// Detector.receiveFrame.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (holder == null)
            throw new IOException("No preview surface");
        return this;
    }

    public void stop() {
    }

    public static class Builder {
        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource();
        }
    }
}
