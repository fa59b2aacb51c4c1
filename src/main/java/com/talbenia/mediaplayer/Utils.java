package com.talbenia.mediaplayer;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Point;

public class Utils {

    /**
     * The scale, about the view's centre, that turns the video stretched over the view back into
     * its own aspect ratio while filling the view; the overflow is cut.
     */
    public static class Scale {
        private final Matrix mMatrix = new Matrix();

        public Matrix toMatrix() {
            // A copy, so callers cannot change this scale.
            return new Matrix(mMatrix);
        }
    }

    public static Point getRealMetrics(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static Scale fillScale(int videoWidth, int videoHeight, int viewWidth, int viewHeight) {
        // The larger ratio makes the video cover the view, so one axis ends at scale 1 and the
        // other overflows. Example: 1280x720 in 1080x1920 gives 1920/720 = 2.67.
        float scale = Math.max((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
        Scale fill = new Scale();
        // Each axis is divided by its view size to undo the stretch. Example: x = 1280 * 2.67 /
        // 1080 = 3.16, y = 720 * 2.67 / 1920 = 1. The centre stays fixed.
        fill.mMatrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        return fill;
    }
}
