/*
 * Wraps an Android MediaCodec H.264 (AVC) encoder that takes semi-planar YUV 4:2:0 input and
 * passes each encoded output buffer to native code through FrameEncoded. Calls go in this order:
 * init, then getInputBuffer and queueInputBuffer in pairs that share inputBufferIndex, with
 * encodeFrame draining output, and release at the end. Timestamps arrive in milliseconds, go to
 * the codec in microseconds and return to native code in milliseconds.
 */
package com.zenvevio.glass.lqplayer;

import static android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
import static android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class LQVideoEncoder {
	/**
	 * Stays null until init creates, configures and starts the encoder, and is reset to null on
	 * each failure path in init.
	 */
	private MediaCodec codec = null;
	private BufferInfo bufferInfo = new BufferInfo();
	/**
	 * A value of -1 means no input buffer is held. getInputBuffer sets it and queueInputBuffer
	 * consumes it.
	 */
	private int inputBufferIndex = -1;

    public static native void Init();
	
	/**
	 * Returns the first encoder in MediaCodecList order that lists the MIME type, matched
	 * case-insensitively, or null if there is none.
	 */
	private static MediaCodecInfo FindEncoder(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();

		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder())
				continue;

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType))
					return codecInfo;
			}
		}
		return null;
	}
	
	// width: 视频帧宽度，height：视频帧高度，frameRate：视频帧率，bitRate：平均码率，frameInterval：关键帧间隔，秒
	public boolean init(int width, int height, int frameRate, int bitRate, int frameInterval) {
		MediaFormat format;
		MediaCodecInfo codecInfo;
		
		codecInfo = FindEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
		
		if (codecInfo == null) {
			Log.e("LQVideoEncoder", "get codec info null");
			return false;
		}
		
		CodecCapabilities cap = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		
		// The codec is created only if the encoder lists COLOR_FormatYUV420SemiPlanar. If it does
		// not, codec stays null, codec.configure throws, and the catch below returns false.
		for (int i = 0; i < cap.colorFormats.length; ++i) {
			if (cap.colorFormats[i] != CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
				continue;
			
			try {
				codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			} catch (IOException e) {
				Log.e("LQVideoEncoder", "create encoder error " + e.toString());
				codec = null;
				return false;
			}
			
			break;
		}
				
		try {
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		} catch (Exception e) {
			Log.e("LQVideoEncoder", "configure encoder error " + e.toString());
			if (codec != null) {
				codec.release();
			}
			codec = null;
			return false;
		}
		
		try {
			codec.start();
		} catch (Exception e) {
			Log.e("LQVideoEncoder", "start encoder error " + e.toString());
			codec.release();
			codec = null;
			return false;
		}

		return true;
	}
	
	public ByteBuffer getInputBuffer() {
		ByteBuffer buffer;
		
		// A timeout of -1 blocks until the codec frees an input buffer.
		inputBufferIndex = codec.dequeueInputBuffer(-1);
		
		if (inputBufferIndex >= 0) {
			buffer = codec.getInputBuffers()[inputBufferIndex];
			// Resets position and limit so the caller writes from offset 0, which is the offset
			// queueInputBuffer passes.
			buffer.clear();
		} else {
			buffer = null;
			inputBufferIndex = -1;
		}
        
		return buffer;
	}

	public void queueInputBuffer(int length, long pts) {
		if (inputBufferIndex >= 0) {
			// Converts milliseconds to the microseconds MediaCodec expects, so 40 ms becomes 40000
			// µs.
			codec.queueInputBuffer(inputBufferIndex, 0, length, pts * 1000, 0);
			inputBufferIndex = -1;
		} else {
			// Reached when getInputBuffer was not called first or the buffer was already queued;
			// the frame is dropped.
			Log.e("LQVideoEncoder", "input buffer index error");
		}
	}
	
	/**
	 * Drains every output buffer that is ready, waiting up to 20000 µs (20 ms) for each one. The
	 * loop stops at the first negative index, which includes the codec's info codes as well as
	 * "try again".
	 */
	public void encodeFrame(long ref) {
		int outputBufferIndex;
		boolean isKeyFrame;
		long pts;
		ByteBuffer outBuf;
		// The output buffer array is fetched once, before the loop, and indexed by each dequeued
		// buffer index.
		ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        
        outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 20000);
        
        while (outputBufferIndex >= 0) {
            isKeyFrame = (bufferInfo.flags & BUFFER_FLAG_KEY_FRAME) != 0;
            // Converts microseconds back to milliseconds for native code, so 40000 µs becomes 40.
            pts = (bufferInfo.presentationTimeUs / 1000);
            outBuf = codecOutputBuffers[outputBufferIndex];
            
            // Codec-config output (the AVC parameter sets) is reported as frame type 5, key frames
            // as 2, and other frames as 3.
            if ((bufferInfo.flags & BUFFER_FLAG_CODEC_CONFIG) != 0)  {
                LQVideoEncoder.FrameEncoded(ref, outBuf, bufferInfo.size, pts, 5);
            } else {
                LQVideoEncoder.FrameEncoded(ref, outBuf, bufferInfo.size, pts, isKeyFrame ? 2 : 3);
            }
            
            // The buffer goes back to the codec only after FrameEncoded returns, so native code
            // must finish with its contents during that call.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 20000);
        }
	}

	/**
	 * An exception from stop is logged and the codec is still released.
	 */
	public void release() {
		if (codec != null) {
			try {
				codec.stop();
			} catch (Exception e) {
				Log.e("LQVideoEncoder", "stop encoder error " + e.toString());
			}
			codec.release();
		}
	}
	
	/**
	 * Receives the ref value that the caller passed to encodeFrame.
	 */
	private static native void FrameEncoded(long ref, ByteBuffer buffer, int dataLength, long presentationTimeMs, int frameType);
}
