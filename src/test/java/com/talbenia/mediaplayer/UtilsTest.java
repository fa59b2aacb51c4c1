package com.talbenia.mediaplayer;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** Asserts a scale about the centre of a view of the given width. */
    public static void assertScale(float scaleX, float width, Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Row-major values. Translation (1 - s) * w / 2 keeps x = w / 2 fixed, and y is unscaled.
        // Example: s = 2, w = 1080 gives -540.
        assertArrayEquals(new float[]{scaleX, 0, (1 - scaleX) * width / 2, 0, 1, 0, 0, 0, 1}, values, 1e-3f);
    }

    @Test
    public void fillScaleKeepsVideoAspectAndCutsOverflow() {
        // Same aspect ratio: the stretched video already fills the view.
        assertScale(1, 1920, Utils.fillScale(1280, 720, 1920, 1080).toMatrix());
        // Portrait: the height fills, the width grows by 1280/720 * 1920/1080 about the centre.
        assertScale(1280f / 720 * 1920 / 1080, 1080, Utils.fillScale(1280, 720, 1080, 1920).toMatrix());
    }
}
