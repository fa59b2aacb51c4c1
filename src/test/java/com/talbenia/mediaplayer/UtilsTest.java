package com.talbenia.mediaplayer;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void fillScaleKeepsVideoAspectAndCutsOverflow() {
        // Same aspect ratio: the stretched video already fills the view.
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1},
                values(Utils.fillScale(1280, 720, 1920, 1080).toMatrix()), 1e-4f);
        // Portrait view: the height fills, the width grows by 1280/720 * 1920/1080 about the centre.
        float scaleX = 1280f * 1920 / 720 / 1080;
        assertArrayEquals(new float[]{scaleX, 0, 540 - 540 * scaleX, 0, 1, 0, 0, 0, 1},
                values(Utils.fillScale(1280, 720, 1080, 1920).toMatrix()), 1e-3f);
    }
}
