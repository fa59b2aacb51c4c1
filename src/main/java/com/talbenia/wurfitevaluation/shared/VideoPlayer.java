/*
 * Decoding needs two things: a format, set by start(), and a surface, given by the texture view's
 * callback. startDecoder() is tried from both and only runs once both exist, so they may arrive in
 * either order. handleData() feeds each access unit into the decoder and renders whatever output
 * is ready. When the surface goes away, the decoder and the surface are released, but the format
 * stays, so a new surface restarts decoding. Every method that touches this state is synchronized,
 * because the view callbacks and the data come from different threads.
 */
package com.talbenia.wurfitevaluation.shared;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an H.264 stream onto the surface of the texture view whose listener it is.
 */
public class VideoPlayer implements TextureView.SurfaceTextureListener {

    private static final String TAG = "VideoPlayer";

    private MediaFormat mFormat = null; // set while running
    private Surface mSurface = null;
    private MediaCodec mDecoder = null;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    /** SPS and PPS come with their start codes, as csd-0 and csd-1. */
    public synchronized void start(int width, int height, byte[] sps, byte[] pps) {
        // SPS and PPS go in as codec-specific data, so the decoder is configured before the first
        // slice arrives.
        mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        mFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        startDecoder();
    }

    public synchronized void stop() {
        releaseDecoder();
        mFormat = null;
    }

    public synchronized boolean isRunning() {
        return mFormat != null;
    }

    /** Queues an access unit, over several input buffers where one is too small, and renders. */
    public synchronized void handleData(long timeStamp, byte[] data) {
        // With no decoder (no surface yet, or after a failure) the data is dropped.
        if (mDecoder == null) return;
        try {
            // Example: a 100000-byte unit and input buffers of 65536 bytes give two buffers. The
            // first holds 65536 bytes flagged as a partial frame, and the second holds 34464 bytes
            // without the flag.
            for (int offset = 0, length; offset < data.length; offset += length) {
                // Waits at most 10000 µs (10 ms) for a free input buffer.
                int index = mDecoder.dequeueInputBuffer(10000);
                if (index < 0) return; // the decoder is behind: the access unit is dropped
                ByteBuffer buffer = mDecoder.getInputBuffer(index);
                length = Math.min(buffer.capacity(), data.length - offset);
                buffer.clear();
                buffer.put(data, offset, length);
                mDecoder.queueInputBuffer(index, 0, length, timeStamp,
                        offset + length < data.length ? MediaCodec.BUFFER_FLAG_PARTIAL_FRAME : 0);
                // Drains every output buffer already ready, without waiting, and renders each one
                // to the surface. Other negative indices, such as a format change, are just
                // skipped.
                while ((index = mDecoder.dequeueOutputBuffer(mBufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (index >= 0) mDecoder.releaseOutputBuffer(index, true);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Decoder failed", e);
            // With mDecoder null, later data is dropped until start() or a new surface calls
            // startDecoder() again.
            releaseDecoder();
        }
    }

    private void startDecoder() {
        if (mFormat == null || mSurface == null || mDecoder != null) return;
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mDecoder.configure(mFormat, mSurface, null, 0);
            mDecoder.start();
            Log.d(TAG, "Decoding " + mFormat);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start the decoder", e);
            // Frees a codec that was created but failed to configure or start.
            releaseDecoder();
        }
    }

    private void releaseDecoder() {
        if (mDecoder != null) mDecoder.release();
        mDecoder = null;
    }

    @Override
    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        startDecoder();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The decoder renders into the surface, so it is released first.
        releaseDecoder();
        mSurface.release();
        mSurface = null;
        // True tells the TextureView it may release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
