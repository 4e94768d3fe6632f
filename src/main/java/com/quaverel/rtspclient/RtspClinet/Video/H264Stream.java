/*
 * Decodes an RTSP video stream of H.264 or H.265 NAL units, each starting with a 4-byte start
 * code, using an Android MediaCodec decoder that runs on a private HandlerThread. decodeH264Stream
 * wraps each access unit into a Data entry on bufferQueue. The loop in hardwareDecodeThread takes
 * entries off that queue, refreshes the stored parameter sets, holds back pictures until a key
 * frame arrives, queues input to the codec and drains its output. Output is either rendered to the
 * SurfaceView or cropped to NV12 byte arrays for the delegate. The header_* parameter sets, taken
 * from the SDP and then from in-band NALs, feed both the decoder's csd buffers and the MP4 track
 * format used when checkRecord writes each NAL to a MediaMuxer, optionally alongside AAC
 * microphone audio. setSurfaceView or resume starts the loop; stop and pause make it exit, and the
 * loop then releases the codec itself.
 */
package com.quaverel.rtspclient.RtspClinet.Video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Toast;

import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.image.Nv12FrameCropper;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.Tools;
import com.rendaren.ipc.R;
import com.quaverel.rtspclient.RtspClient;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.greenrobot.eventbus.EventBus;

/**
 * Stream fields used here but not declared in this class (mSDPinfo, NALUnit, NALUnits, timestamp,
 * isSeq) are read when the constructor and decodeH264Stream run, so those hooks must be called
 * after they are filled in.
 */
public class H264Stream extends VideoStream {

    public static final int EVENT_DEBUG_PLAYBACK_STATS = 99991;

    private static final String tag = "ComfdRtspClient";
    /**
     * Minimum gap between two unsupported-HEVC toasts. It is compared against the static
     * AtomicLong below, so all instances in the process share one limit rather than each instance
     * showing its own toast.
     */
    private static final long UNSUPPORTED_H265_TOAST_INTERVAL_MS = 10_000L;
    private static final AtomicLong lastUnsupportedH265ToastTime = new AtomicLong(0L);
    /**
     * Hand-off between decodeH264Stream (the producer) and the decode loop (the consumer). The
     * deque is created without a capacity bound, so put never blocks. An entry whose data field is
     * null is the restart marker posted by onStreamRestart.
     */
    private LinkedBlockingDeque<Data> bufferQueue = new LinkedBlockingDeque<>();
    /**
     * When either isStop or isPause becomes true, the decode loop leaves its while condition and
     * tears down the codec. isStop is also set from inside the loop when no HEVC decoder exists or
     * after repeated codec failures.
     */
    private volatile boolean isStop;
    private volatile boolean isPause;
    private boolean isH265 =false;
    private final VideoFrameScheduler frameScheduler = new VideoFrameScheduler();
    private SurfaceView mSurfaceView;
    private HandlerThread thread;
    private Handler mHandler;
    private Handler mVideoDecoderHandler;
    private MediaCodec mMeidaCodec;
    private ByteBuffer[] inputBuffers;
    /**
     * Built again at the start of every loop run unless needFixLevelID is set.
     * noReorderCompatibility is true exactly while this object is in use; it is cleared when
     * accepts rejects an access unit. While it is true, the decoder gets decoderSps and decoderNal
     * output, and rendering is timed by frameScheduler.
     */
    private H264ReorderCompatibility reorderCompatibility;
    private boolean noReorderCompatibility;
    /**
     * Only ever set to true, so firstRenderedFrameListener runs at most once for the life of this
     * instance, on the first frame released to the surface.
     */
    private boolean firstRenderedFrameDelivered;
    private volatile Runnable firstRenderedFrameListener;
    /**
     * Parameter sets stored without their start code, so byte 0 is the NAL header. header_sps_601
     * is a separate H.264 SPS copy whose colour-description bytes sps_parse rewrites; the recorder
     * uses it in place of the live SPS when needToFixSPS601 is set.
     */
    byte[] header_vps;
    byte[] header_sps;
    byte[] header_sps_601;
    byte[] header_pps;
    /**
     * oriPicWidth/oriPicHeight hold the size parsed from the SPS (or assumed for H.265) and serve
     * as the muxer size when no decoder exists. picWidth/picHeight are the size given to the
     * decoder format and returned by getPicInfo.
     */
    private int oriPicWidth;
    private int oriPicHeight;
    private int picWidth, picHeight;
    /**
     * Layout of the decoder's ByteBuffer output, set by updateDecodedOutputFormat and read by
     * deliverDecodedFrame. The crop bounds are inclusive pixel coordinates.
     */
    private int outputWidth;
    private int outputHeight;
    private int outputStride;
    private int outputSliceHeight;
    private int outputCropLeft;
    private int outputCropTop;
    private int outputCropRight;
    private int outputCropBottom;

    // Muxer
    MediaMuxer mMuxer;
    /**
     * Track indices returned by MediaMuxer.addTrack; they are only meaningful after startMux
     * (video) or recAudio's format-change branch (audio) has run.
     */
    int mVideoTrackIndex, mAudioTrackIndex;
    String mRecordPathFile;
    private boolean recordAudio = false;
    /**
     * When true, the recorder replaces every H.264 SPS it writes, and the track's csd-0, with
     * header_sps_601.
     */
    public boolean needToFixSPS601 = false;
    /**
     * When true, every in-band H.264 SPS of eight or more bytes has its byte 7 overwritten with
     * fixedLevelID before it reaches the decoder. The same flag also keeps the reorder workaround
     * from being created.
     */
    public boolean needFixLevelID = false;
    public boolean isMain = false;
    public int fixedLevelID = 0x29;
    public boolean isAr2020Camera;
    /**
     * Start of the current measurement window and the number of frames rendered in it; Calbration
     * resets both about every 3 seconds.
     */
    long m_startMs =  SystemClock.uptimeMillis();
    int  m_rFrames = 0;
    private final RtspPlaybackStats playbackStats = new RtspPlaybackStats();
    boolean isMainStream = false; // 是否是主码流(高清码流)
    /**
     * When the referent is alive, decoded frames go to it as NV12 byte arrays instead of the
     * surface. It also receives resolution updates and the decodeWillStop call. Every use checks
     * both the reference and its referent for null.
     */
    public WeakReference<RtspClient.RtspClientData> delegate = null;
    /**
     * Counts IllegalStateExceptions caught in the decode loop while a codec exists and the stream
     * is running; the sixth one stops the stream.
     */
    int countForIllegalStateException = 0;

    /**
     * Asynchronous-mode callback that reads from the same bufferQueue as the decode loop. Input
     * waits up to 50 ms for an entry, and output frames are rendered as soon as they are reported.
     */
    private MediaCodec.Callback mCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            try{
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                inputBuffer.clear();

                Data data = bufferQueue.pollFirst(50, TimeUnit.MILLISECONDS);
                if(data.data == null) return;
                // Reads the H.264 NAL type from the byte after the 4-byte start code. Entries of
                // type 6 and above have already been taken off the queue, so they are dropped
                // rather than left for another consumer.
                int NalClass = data.data[4] & 0x1F;
                if(NalClass > 5) return;
                inputBuffer.put(data.data);
                int fillCapacity = data.data.length;
                // Queues with presentation time 0 and no flags, so this path carries no timing and
                // no codec-config marking.
                mediaCodec.queueInputBuffer(index,0, fillCapacity, 0,0);
            } catch (InterruptedException e) {
                Log.e(tag, "Wait the buffer come..");
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            mMeidaCodec.releaseOutputBuffer(index,true);
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            Log.e(tag, "------> onError");
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            Log.e(tag, "------> onOutputFormatChanged");
        }
    };

    /**
     * Floor used by getPTSUs to keep muxer timestamps from going backwards.
     */
    private long prevOutputPTSUs = 0L;

    /**
     * The HandlerThread starts here so that mHandler has a Looper when startMediaHardwareDecode
     * posts to it. Decoding itself begins only when setSurfaceView or resume posts the loop. For
     * H.264, decodeSPS runs only when the SDP carries an SPS, and it also decodes the SDP PPS.
     */
    public H264Stream(RtspClient.SDPInfo mSDPinfo, boolean isMainStream) {
        Log.i(tag, "H264Stream create "+this+" isH265:" + mSDPinfo.isH265);
        this.mSDPinfo = mSDPinfo; // 视频宽高信息由sdpinfo负责引列
        isH265 = mSDPinfo.isH265;
        this.isMainStream = isMainStream;
        // 启动解码线程
        thread = new HandlerThread("H264StreamThread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
        if(isH265){
            decodeParamsH265();
        }else if(mSDPinfo.SPS != null)
        decodeSPS(); // 解析sps，目前仅解析出宽高
    }

    /**
     * The index 4 skips the start code. For H.264 the type is the low 5 bits of the header byte,
     * so 0x67 gives 7 (SPS) and 0x65 gives 5. For H.265 it is bits 1 to 6, so 0x40 gives 32 (VPS)
     * and 0x42 gives 33 (SPS).
     */
    private int getNalType(byte[] data) {
        return isH265 ? (data[4] >> 1) & 0x3F : data[4] & 0x1F;
    }

    /**
     * For H.265, types 16 to 23 are the IRAP range, which is treated as a key frame; for H.264
     * only type 5 counts. This decides the KEY_FRAME flag that checkRecord writes.
     */
    private boolean isKeyFrame(int nalClass) {
        if (isH265) {
            return nalClass >= 16 && nalClass <= 23;
        }
        return nalClass == 5;
    }

    /**
     * H.264 has no VPS, so this is always false when isH265 is false.
     */
    private boolean isVps(int nalClass) {
        return isH265 && nalClass == 32;
    }

    private boolean isSps(int nalClass) {
        return isH265 ? nalClass == 33 : nalClass == 7;
    }

    private boolean isPps(int nalClass) {
        return isH265 ? nalClass == 34 : nalClass == 8;
    }

    /**
     * Access unit delimiters are skipped by the decode loop's NAL pass and never reach
     * checkRecord.
     */
    private boolean isAud(int nalClass) {
        return isH265 ? nalClass == 35 : nalClass == 9;
    }

    /**
     * Copies the Base64-decoded SDP parameter sets into header_vps/sps/pps, leaving out any that
     * the SDP does not carry. They are stored without start codes; buildH265Csd adds the start
     * codes when it builds codec config.
     */
    private void decodeParamsH265() {
        if (mSDPinfo.VPS != null) {
            byte[] vps = Base64.decode(mSDPinfo.VPS, Base64.NO_WRAP);
            byte[] massagedVps = new byte[vps.length];
            System.arraycopy(vps, 0, massagedVps, 0, vps.length);
            header_vps = massagedVps;
        }
        if (mSDPinfo.SPS != null) {
            byte[] sps = Base64.decode(mSDPinfo.SPS, Base64.NO_WRAP);
            byte[] massagedSps = new byte[sps.length];
            System.arraycopy(sps, 0, massagedSps, 0, sps.length);
            header_sps = massagedSps;
        }
        if (mSDPinfo.PPS != null) {
            byte[] pps = Base64.decode(mSDPinfo.PPS, Base64.NO_WRAP);
            byte[] massagedPps = new byte[pps.length];
            System.arraycopy(pps, 0, massagedPps, 0, pps.length);
            header_pps = massagedPps;
        }
        // The HEVC SPS is not parsed; assume 1080p/4K based on stream hint.
        picWidth = isMainStream ? 3840 : 1920;
        picHeight = isMainStream ? 2160 : 1080;
        oriPicWidth = picWidth;
        oriPicHeight = picHeight;
    }

    /**
     * Joins the stored VPS, SPS and PPS in that order, each behind a 4-byte start code, into one
     * Annex-B csd-0 buffer. For example, a 24-byte VPS, 40-byte SPS and 8-byte PPS give
     * 4+24+4+40+4+8 = 84 bytes. It returns null when none are stored, so callers then set no csd.
     */
    private byte[] buildH265Csd() {
        byte[] startCode = new byte[]{0, 0, 0, 1};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (header_vps != null && header_vps.length > 0) {
                out.write(startCode);
                out.write(header_vps);
            }
            if (header_sps != null && header_sps.length > 0) {
                out.write(startCode);
                out.write(header_sps);
            }
            if (header_pps != null && header_pps.length > 0) {
                out.write(startCode);
                out.write(header_pps);
            }
        } catch (IOException e) {
            return null;
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    /**
     * Builds the decoder format and starts mMeidaCodec. H.264 puts the SPS in csd-0 and the PPS in
     * csd-1; H.265 puts all three sets in csd-0. It does nothing without a surface or a live
     * delegate. It sets isStop and returns when no HEVC decoder exists. Any exception is printed
     * and sets isStop, so the loop ends rather than running without a codec.
     */
    private void configMediaDecoder() {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                byte[] startCode = new byte[]{0, 0, 0, 1};
                final MediaFormat mediaFormat = new MediaFormat();
                mediaFormat.setString(MediaFormat.KEY_MIME, isH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC);
                if (isH265) {
                    byte[] csd = buildH265Csd();
                    if (csd != null) {
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
                    }
                } else if (header_sps != null && header_sps.length > 0) {
                    // While the reorder workaround is active, its decoderSps replaces the stored
                    // SPS. For example, a 20-byte SPS becomes a 24-byte csd-0 once the start code
                    // is prepended.
                    byte[] massagedSps = noReorderCompatibility ? reorderCompatibility.decoderSps() : header_sps;
                    byte[] sps = new byte[massagedSps.length + 4];
                    System.arraycopy(startCode, 0, sps, 0, 4);
                    System.arraycopy(massagedSps, 0, sps, 4, massagedSps.length);
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                }
                if (!isH265 && header_pps != null && header_pps.length > 0) {
                    byte[] pps = new byte[header_pps.length + 4];
                    System.arraycopy(startCode, 0, pps, 0, 4);
                    System.arraycopy(header_pps, 0, pps, 4, header_pps.length);
                    mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                }
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, picWidth);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, picHeight);
                // Returning here leaves mMeidaCodec null and isStop unchanged, so the loop keeps
                // running and logs "mediaCodec is null" for each access unit.
                if (mSurfaceView == null && (delegate == null || delegate.get() == null)) return;
                if (isH265 && !hasDecoderForMime(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                    Log.e(tag, "No HEVC decoder is available on this device");
                    showUnsupportedH265Toast();
                    isStop = true;
                    return;
                }
                // Asks for the semi-planar 4:2:0 layout only when frames go to the delegate,
                // because deliverDecodedFrame crops the output buffer as NV12.
                if (delegate != null && delegate.get() != null && Tools.Companion.isQualcomm()) {
                    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                }
                // When only a delegate exists the surface is null, so the codec keeps its output
                // in ByteBuffers for deliverDecodedFrame instead of rendering it.
                Surface surface = mSurfaceView != null ? mSurfaceView.getHolder().getSurface() : null;
                boolean preferLowLatency = RtspDecoderPolicy.shouldTryLowLatency(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.DEVICE, isH265);
                // RtspDecoderPolicy decides how the two starters are used. The low-latency starter
                // reports success through its return value, while startDefault reports failure by
                // throwing.
                RtspDecoderPolicy.start(preferLowLatency, new RtspDecoderPolicy.Starter() {
                    @Override
                    public boolean startLowLatency() {
                        return tryStartPixel4LowLatency(mediaFormat, surface);
                    }

                    @Override
                    public void startDefault() throws IOException {
                        mMeidaCodec = MediaCodec.createDecoderByType(isH265 ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC);
                        mMeidaCodec.configure(mediaFormat, surface, null, 0);
                        mMeidaCodec.start();
                        Log.i(tag, "Video decoder: " + mMeidaCodec.getName() + " (normal)");
                    }
                });
                // Reached once the policy returns without an exception, which clears any earlier
                // stop request from an HEVC failure.
                isStop = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isStop = true;
        }
    }

    /**
     * Searches the regular codec list for the low-latency AVC decoder named below. It uses that
     * decoder only if it supports both FEATURE_LowLatency and this exact format, and returns true
     * only after configure and start have succeeded. Every other outcome returns false, so the
     * caller can fall back to the default decoder.
     */
    private boolean tryStartPixel4LowLatency(MediaFormat mediaFormat, Surface surface) {
        MediaCodec decoder = null;
        boolean started = false;
        try {
            MediaCodecInfo codecInfo = null;
            MediaCodecInfo[] codecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : codecInfos) {
                if (!info.isEncoder() && "c2.qti.avc.decoder.low_latency".equals(info.getName())) {
                    codecInfo = info;
                    break;
                }
            }
            if (codecInfo == null) {
                Log.i(tag, "Pixel 4 low-latency decoder not listed; using normal decoder");
                return false;
            }
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            if (!capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                    || !capabilities.isFormatSupported(mediaFormat)) {
                Log.i(tag, "Pixel 4 low-latency decoder does not support this format; using normal decoder");
                return false;
            }
            decoder = MediaCodec.createByCodecName("c2.qti.avc.decoder.low_latency");
            // KEY_LOW_LATENCY is set only for this configure call. The finally block removes it
            // again.
            mediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            decoder.configure(mediaFormat, surface, null, 0);
            decoder.start();
            mMeidaCodec = decoder;
            started = true;
            Log.i(tag, "Video decoder: c2.qti.avc.decoder.low_latency (low latency)");
            return true;
        } catch (Exception e) {
            Log.i(tag, "Pixel 4 low-latency decoder unavailable, using normal decoder: " + e);
            return false;
        } finally {
            // The finally block removes the key so the shared MediaFormat, if later passed to the
            // default decoder, does not carry it. It also releases a decoder that was created but
            // never started.
            mediaFormat.removeKey(MediaFormat.KEY_LOW_LATENCY);
            if (!started && decoder != null) {
                try {
                    decoder.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Scans every codec, including software ones, for a decoder listing the MIME type. The
     * comparison ignores case, so "VIDEO/HEVC" matches "video/hevc".
     */
    private static boolean hasDecoderForMime(String targetMime) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String mime : info.getSupportedTypes()) {
                if (targetMime.equalsIgnoreCase(mime)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rate-limits the toast across all instances. The first call, with last equal to 0, shows it;
     * a call 4 s later returns early; a call 12 s later shows it again. compareAndSet makes sure
     * that, when two threads race, only the one that wins the update posts the toast.
     */
    private static void showUnsupportedH265Toast() {
        long now = SystemClock.elapsedRealtime();
        long last = lastUnsupportedH265ToastTime.get();
        if (last != 0L && now - last < UNSUPPORTED_H265_TOAST_INTERVAL_MS) {
            return;
        }
        if (!lastUnsupportedH265ToastTime.compareAndSet(last, now)) {
            return;
        }
        // The toast is posted to the main Looper because this runs on the decode thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        KoPaApplication.getAppContext(),
                        R.string.str_mobile_not_support_h265,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears isPause before posting so the loop's while condition holds when the runnable starts.
     * Because the HandlerThread has one thread, a second post waits until the running loop has
     * returned.
     */
    public void startMediaHardwareDecode(){
        // 启动解码线程
        isPause = false;
        mHandler.post(hardwareDecodeThread);
    }

    /**
     * The whole decode session for one start: it sets up per-run helpers, configures the codec,
     * loops until stop, pause, interrupt or a fatal error, and then releases the codec, notifies
     * the delegate and closes any recording.
     */
    private Runnable hardwareDecodeThread = new Runnable() {
        public void Sleep(int millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            Log.i(tag, "ComfdRtspClient "+Thread.interrupted()+" "+isStop);
            // New helper instances are made for each run, so nothing from a previous session's
            // timestamps or recovery state carries over. shouldDropFrame is read once here as a
            // value, so later changes take effect only on the next run.
            DecoderOutputRecovery outputRecovery = new DecoderOutputRecovery(shouldDropFrame);
            RtpVideoTimestamp rtpTimestamp = new RtpVideoTimestamp();
            RtpCodecInputAssembler inputAssembler = new RtpCodecInputAssembler(isH265);
            frameScheduler.reset();
            mRecvTime = System.currentTimeMillis();
            // The workaround must be decided before configMediaDecoder, because that method reads
            // noReorderCompatibility to choose which SPS to hand the decoder.
            reorderCompatibility = needFixLevelID
                    ? null
                    : H264ReorderCompatibility.create(
                    isAr2020Camera,
                    Build.MANUFACTURER,
                    Build.DEVICE,
                    isH265,
                    header_sps,
                    header_pps);
            noReorderCompatibility = reorderCompatibility != null;
            if (noReorderCompatibility) {
                Log.i(tag, "H264 no-reorder compatibility enabled");
            }
            configMediaDecoder();

            // Pictures are only queued to the decoder after a key frame has been seen.
            boolean keyFrameReceived = false;
            // Thread.interrupted() also clears the interrupt flag each time it is checked.
            while (!Thread.interrupted() && !isStop && !isPause) {
                try {
                    // On a 20 ms timeout the output is still drained, so decoded frames keep being
                    // released while no network data arrives.
                    Data data = bufferQueue.pollFirst(20, TimeUnit.MILLISECONDS);
                    if(data == null){
                        if(mMeidaCodec != null) {
                            drainVideoOutput(outputRecovery);
                        }
                        continue;
                    }
                    if(data.data == null) {
                        // Stream restarted: start over from the next key frame.
                        rtpTimestamp.reset();
                        frameScheduler.reset();
                        keyFrameReceived = false;
                        outputRecovery.reset();
                        inputAssembler.reset();
                        continue;
                    }
                    // Counts input bytes for Calbration's bitrate log; Calbration resets the
                    // count.
                    for(byte[] b : data.nals) {
                        m_bitrate +=b.length;
                    }
                    if(!data.isSeq){
                        // Incomplete access unit: drop it and wait for the next key frame.
                        keyFrameReceived = false;
                        outputRecovery.onInputFailure();
                        inputAssembler.reset();
                        continue;
                    }
                    boolean shouldRestartDecoder = false;
                    // A rejected access unit is only flagged here. The restart happens after the
                    // NAL pass below, so any new SPS or PPS in this unit is already stored when
                    // the decoder is reconfigured.
                    if(noReorderCompatibility && !reorderCompatibility.accepts(data.nals)){
                        shouldRestartDecoder = true;
                    }
                    boolean hasInvalidNal = false;
                    for(byte[] b : data.nals){
                        // A NAL shorter than 5 bytes has no header byte after the start code, so
                        // getNalType cannot be applied; the whole access unit is discarded below.
                        if(b == null || b.length < 5) {
                            hasInvalidNal = true;
                            continue;
                        }
                        int NALType = getNalType(b);

                        if (isAud(NALType)) continue;

                        // The parameter set is stored before the level patch. header_sps therefore
                        // keeps the original level, and only the NAL array passed on to the
                        // decoder and recorder carries the patched byte.
                        updateParameterSet(b, NALType);
                        // Byte layout after the 4-byte start code: b[4] is the NAL header, b[5]
                        // profile_idc, b[6] the constraint flags and b[7] level_idc, which is the
                        // byte replaced.
                        if(!isH265 && isSps(NALType) && needFixLevelID && b.length > 7) {
                            b[7] = (byte) fixedLevelID; // Set Level ID
                        }

                    }
                    // The order matters. The flag is cleared before configMediaDecoder so the
                    // normal stored SPS is used instead of decoderSps. The codec is nulled before
                    // reconfiguring, so a failed reconfigure leaves null rather than a released
                    // codec. Decoding then waits for a new key frame.
                    if(shouldRestartDecoder){
                        Log.i(tag, "H264 no-reorder workaround disabled; restarting normal decoder");
                        noReorderCompatibility = false;
                        frameScheduler.reset();
                        keyFrameReceived = false;
                        outputRecovery.reset();
                        inputAssembler.reset();
                        try {
                            mMeidaCodec.stop();
                        } catch (Exception e) {}
                        try {
                            mMeidaCodec.release();
                        } catch (Exception e) {}
                        mMeidaCodec = null;
                        configMediaDecoder();
                    }
                    // One bad NAL discards the whole access unit and forces a wait for the next
                    // key frame, since a partial unit cannot be decoded reliably.
                    if(hasInvalidNal){
                        keyFrameReceived = false;
                        outputRecovery.onInputFailure();
                        inputAssembler.reset();
                        continue;
                    }
                    // The decoder gets rewritten NAL copies while the workaround is active;
                    // data.nals keeps the originals for the recorder.
                    byte[][] decoderNals = data.nals;
                    if(noReorderCompatibility){
                        decoderNals = new byte[data.nals.length][];
                        for(int i = 0; i < data.nals.length; i++){
                            decoderNals[i] = reorderCompatibility.decoderNal(data.nals[i]);
                        }
                    }
                    // prepare turns the NALs into the list to copy into the codec, along with the
                    // total size and whether the unit holds a picture or a key frame.
                    RtpCodecInputAssembler.Input metadataInput =
                            inputAssembler.prepare(decoderNals, data.timeStamp);
                    if(metadataInput.metadataOverflow){
                        Log.e(tag, "Standalone video metadata exceeds 1 MiB");
                    }
                    boolean hasPicture = metadataInput.hasPicture;
                    boolean hasKeyFrame = metadataInput.hasKeyFrame;
                    int inputSize = metadataInput.size;
                    // A size of 0 gives the decoder nothing to queue. The unit's NALs are still
                    // recorded, but only after a key frame has been seen.
                    if(inputSize == 0){
                        if(keyFrameReceived){
                            for(byte[] b : data.nals){
                                int NALType = getNalType(b);
                                if (!isAud(NALType)) {
                                    checkRecord(NALType , b);
                                }
                            }
                        }
                        continue;
                    }
                    if(hasKeyFrame){
                        keyFrameReceived = true;
                    }
                    // Pictures before the first key frame are dropped. Units without a picture
                    // still pass, so parameter sets arriving early reach the codec as config data.
                    if(!keyFrameReceived && hasPicture){
                        continue;
                    }
                    if(mMeidaCodec != null){
                        // Waits up to 2000 µs (2 ms) for a free input buffer.
                        int index = mMeidaCodec.dequeueInputBuffer(2000);
                        if(index >= 0){
                            long timeStampInUs = rtpTimestamp.toMicroseconds(data.timeStamp);
                            ByteBuffer inputBuffer = mMeidaCodec.getInputBuffer(index);
                            if(inputBuffer != null && inputBuffer.capacity() >= inputSize){
                                inputBuffer.clear();
                                for(byte[] b : metadataInput.nals){
                                    inputBuffer.put(b);
                                }
                                // A unit without a picture is marked as codec config, so the
                                // decoder treats it as parameter data and not as a frame.
                                int flags = hasPicture
                                        ? 0
                                        : MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                mMeidaCodec.queueInputBuffer(index, 0, inputSize, timeStampInUs, flags);
                                // Gives the recovery helper the key frame's presentation time;
                                // allowOutput later compares output timestamps against its state.
                                if(hasKeyFrame){
                                    outputRecovery.onKeyFrameQueued(timeStampInUs);
                                }
                            } else {
                                // Hand the unusable buffer back empty.
                                mMeidaCodec.queueInputBuffer(index, 0, 0, timeStampInUs, 0);
                                keyFrameReceived = false;
                                outputRecovery.onInputFailure();
                                Log.e(tag, "Decoder input buffer too small for access unit: " + inputSize);
                            }
                        } else {
                            // No input buffer came free within 2 ms, so this unit is lost and
                            // decoding restarts from the next key frame.
                            keyFrameReceived = false;
                            outputRecovery.onInputFailure();
                        }
                        // Output is drained after every input, so the codec's output buffers do
                        // not fill up and stall input.
                        drainVideoOutput(outputRecovery);
                    }else {
                        Log.e(tag,"mediaCodec is null");
                    }
                    // Every non-AUD NAL goes to the recorder after decoding, including parameter
                    // sets and any H.264 SPS whose level was patched above.
                    for(byte[] b : data.nals){
                        int NALType = getNalType(b);
                        if (!isAud(NALType)) {
                            checkRecord(NALType , b);
                        }
                    }
                } catch (InterruptedException e) {
                } catch (IllegalStateException e) {
                    Log.e("SmartPlayerCC","SmartPlayerCC "+isStop+" isPause "+isPause+" "+(mMeidaCodec != null)+" "+countForIllegalStateException);
                    if(mMeidaCodec != null && !isStop && !isPause){
                        countForIllegalStateException ++;
                        if(countForIllegalStateException > 5){
                            Message message = new Message();
                            message.what = 9067;
                            EventBus.getDefault().post(message);
                            isStop = true;
                            Log.e("SmartPlayerCC","send EVENT_H264_ILLEGAL_STATE_EXCEPTION");
                        }
                    }
                } catch (NullPointerException e) {
                    // 如果mMeidaCodec变成了null。丢出一个event，此时让界面重新启动渲染
                    if(mMeidaCodec == null && !isStop && !isPause){
                        Message message = new Message();
                        message.what = 9048;
                        EventBus.getDefault().post(message);
                        isStop = true;
                    }
                    Log.e(tag,"NullPointerException "+e.getLocalizedMessage());
                }
            }
            Log.i(tag, "after while");
            // Queued units are cleared so a later run starts from fresh data.
            bufferQueue.clear();
            try {
                if(mMeidaCodec != null) mMeidaCodec.stop();
                Log.i(tag, "stop media codec");
            } catch (Exception e) {
                Log.i(tag, "stop media codec exception");
                e.printStackTrace();
            } finally {
                try {
                    if(mMeidaCodec != null) {
                        mMeidaCodec.release();
                        Log.i(tag, "release media code");
                    }
                } catch (Exception ex) {
                }
                // mMeidaCodec is nulled in finally even if stop or release threw; resume's wait
                // loop watches for this null.
                mMeidaCodec = null;
            }
            // The delegate is notified only after the codec is released, so it never sees a live
            // codec after this call.
            if(delegate != null && delegate.get() != null) {
                delegate.get().decodeWillStop();
            }
            try {
                // Finalises any recording still open when decoding ends.
                stopMux();
                Log.i(tag, "=====================================");
            } catch (Exception e) {
                Log.i(tag, "thread quit exception");
                e.printStackTrace();
            }

            Log.i(tag, "finish =====================================");
        }
    };

    /**
     * Muxer timestamps come from System.nanoTime in microseconds. When the reading is below
     * prevOutputPTSUs, the expression equals prevOutputPTSUs, so the value is clamped up to that
     * floor.
     */
    protected long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        // presentationTimeUs should be monotonic
        // otherwise muxer fail to write
        if (result < prevOutputPTSUs)
            result = (prevOutputPTSUs - result) + result;
        return result;
    }

    /**
     * Creates an MP4 muxer on a file path, then adds the tracks. If the muxer cannot be created it
     * logs and returns, leaving mMuxer unchanged.
     */
    private void startMux(String outputpath, int width, int height, int frameRate) {
        try {
            mMuxer = new MediaMuxer(outputpath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            Log.e(tag, "failed create MediaMuxer");
            return;
        }
        extracted(width, height);
    }

    /**
     * Same as the path overload but writes to an open file descriptor; checkRecord calls it only
     * on API 26 and later.
     */
    private void startMux(FileDescriptor outputpath, int width, int height, int frameRate) {
        try {
            mMuxer = new MediaMuxer(outputpath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            Log.e(tag, "failed create MediaMuxer");
            return;
        }
        extracted(width, height);
    }

    /**
     * Adds the video track using the stored parameter sets as csd and starts the muxer right away
     * unless audio is being recorded. With audio, the start waits for recAudio to see the
     * encoder's output format and add the audio track, because a MediaMuxer cannot gain tracks
     * after start.
     */
    private void extracted(int width, int height) {

        MediaFormat mMuxerFormat;
        if (isH265) {
            mMuxerFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height);
            byte[] csd = buildH265Csd();
            if (csd != null) {
                mMuxerFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
            }
        } else {
            mMuxerFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            byte[] startCode = new byte[]{0, 0, 0, 1};
            // The H.264 branch needs both header_pps and header_sps to be set; checkRecord checks
            // the parameter sets only for H.265.
            byte[] pps = new byte[header_pps.length + 4];
            System.arraycopy(startCode,0, pps,0,4);
            System.arraycopy(header_pps,0,pps,4,header_pps.length);
            byte[] sps = new byte[(this.needToFixSPS601 ? header_sps_601 : header_sps).length + 4];
            System.arraycopy(startCode,0, sps,0,4);
            // The recorded SPS is the copy with rewritten colour bytes, so files carry the same
            // SPS that checkRecord substitutes into each in-band SPS.
            if(this.needToFixSPS601) {
                System.arraycopy(header_sps_601,0,sps,4,header_sps_601.length);
            } else {
                System.arraycopy(header_sps,0,sps,4,header_sps.length);
                Log.i("H264sps" , "extracted: "+print(sps));
            }
            mMuxerFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            mMuxerFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        }
        mMuxerFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // The maximum input size is one byte per pixel, for example 1920*1080 = 2,073,600 bytes.
        mMuxerFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        mVideoTrackIndex = mMuxer.addTrack(mMuxerFormat);
        if (enAudioRec) {
            // Audio
            if(mAudioRecord == null) {
                initAudioCapture();
                mAudioRecord.startRecording();
            }
            if (mAudioEncoder == null) initAuidoCode();
        }
        if(!enAudioRec) {
            mMuxer.start();
            mMuxerStarted = true;
        }
    }

    /**
     * Tears down in a fixed order. First it writes an end-of-stream sample to the audio track and
     * stops the microphone; then it releases the encoder; then it stops and releases the muxer and
     * closes any file descriptor. Each step runs only if its object exists.
     */
    private void stopMux() {
        if (mAudioRecord != null) {
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            bi.size = 0;
            bi.offset = 0;
            bi.presentationTimeUs = getPTSUs();
            bi.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            byte[] input = new byte[kFrameSize];
            ByteBuffer inputBuffer = ByteBuffer.wrap(input);
            // The end-of-stream sample is a zero-size buffer carrying the EOS flag and a getPTSUs
            // timestamp.
            mMuxer.writeSampleData(mAudioTrackIndex, inputBuffer, bi);
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mMuxer != null) {
            mMuxer.stop();
            mMuxer.release();
            mMuxer = null;
            mMuxerStarted = false;

            // The descriptor is closed only after the muxer has stopped and released, because the
            // muxer writes through it until then. The field keeps its reference afterwards.
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Audio Codec
    public MediaCodec mAudioEncoder;

    /**
     * Starts an AAC-LC encoder chosen by codec name, using the capture sample rate and one or two
     * channels to match kChannelMode. Its input size limit equals kFrameSize, which
     * initAudioCapture must already have set. IOException is printed and leaves the encoder field
     * unchanged.
     */
    private void initAuidoCode() {
        try {
            // Audio Codec
            mAudioEncoder = MediaCodec.createByCodecName("OMX.google.aac.encoder");

            // bitrates[1] picks 96000 bps.
            int[] bitrates = {64000, 96000, 128000};
            MediaFormat encodFormat = MediaFormat.createAudioFormat("audio/mp4a-latm",
                    kSampleRate, kChannelMode == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
            encodFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encodFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrates[1]);
            encodFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, kFrameSize);
            mAudioEncoder.configure(encodFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            mbInitAudioEncoder = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Audio
    boolean enAudioRec = false;
    /**
     * Audio capture settings: 44.1 kHz, mono, 16-bit PCM.
     */
    AudioRecord mAudioRecord = null;
    private int kSampleRate = 44100;
    private int kChannelMode = AudioFormat.CHANNEL_IN_MONO;
    private int kEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Placeholder; initAudioCapture replaces it with AudioRecord's minimum buffer size.
     */
    private int kFrameSize = 100;

    private boolean mbInitAudioEncoder = false;
    private boolean mbInitAudioCapture = false;

    /**
     * Sets kFrameSize to the minimum buffer size for these settings. The same number then serves
     * as the AudioRecord buffer, the per-read chunk in recAudio and the encoder's maximum input
     * size.
     */
    private void initAudioCapture() {
        kFrameSize = AudioRecord.getMinBufferSize(kSampleRate, kChannelMode, kEncodeFormat);;
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                kSampleRate,
                kChannelMode,
                kEncodeFormat,
                kFrameSize);
        mbInitAudioCapture = true;
    }

    /**
     * Copied into DecoderOutputRecovery when each loop run starts.
     */
    public boolean shouldDropFrame = false;
    private int seq = 0;

    /**
     * Performs one non-blocking audio step per recorded video NAL. It reads one kFrameSize chunk
     * from the microphone into a free encoder input buffer, then takes at most one encoder output.
     * That output is either written to the audio track or, on the format-change signal, used to
     * add the audio track and start the muxer. Exceptions are rethrown to the caller.
     */
    private void recAudio() {
        try {
        if(mAudioRecord == null) return;
        int audioInputID = mAudioEncoder.dequeueInputBuffer(0);
        int read = 0;
        if (audioInputID >= 0) {
            ByteBuffer inputBuffer = mAudioEncoder.getInputBuffer(audioInputID);
            inputBuffer.clear();
            byte[] audioData = new byte[kFrameSize];
            read = mAudioRecord.read(audioData, 0, kFrameSize);
            Log.i(tag, "read "+read);
            Log.i(tag, "audioInputID "+audioInputID);
            // Microphone data reaches the encoder only when recordAudio is true; otherwise the
            // read chunk is discarded.
            if (read > 0 && recordAudio){
                inputBuffer.put(audioData, 0, read);
                mAudioEncoder.queueInputBuffer(audioInputID, 0, read, System.nanoTime() / 1000, 0);
            }
        }
        MediaCodec.BufferInfo audioInputInfo = new MediaCodec.BufferInfo();
        int audoOutputIndex = mAudioEncoder.dequeueOutputBuffer(audioInputInfo, 0);
        Log.d(tag, "audioOutputID " + audoOutputIndex);
        if (audoOutputIndex >= 0) {
            // The encoder's own timestamp is replaced with getPTSUs so audio and video samples
            // share the same clock.
            audioInputInfo.presentationTimeUs = getPTSUs();
            // Codec-config output is not written as a sample, because the muxer gets it from the
            // track format added in the branch below.
            if (audioInputInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {

                ByteBuffer outputBuffer = mAudioEncoder.getOutputBuffer(audoOutputIndex);
                outputBuffer.limit(audioInputInfo.offset + audioInputInfo.size);
                outputBuffer.position(audioInputInfo.offset);
                mMuxer.writeSampleData(mAudioTrackIndex, outputBuffer, audioInputInfo);
            }
            mAudioEncoder.releaseOutputBuffer(audoOutputIndex, false);
        } else if (audoOutputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers, and should only happen once
            MediaFormat format = mAudioEncoder.getOutputFormat();
            // now that we have the Magic Goodies, start the muxer
            if(read > 0 && recordAudio) mAudioTrackIndex = mMuxer.addTrack(format);
            Log.i(tag, "start muxer");
            mMuxer.start();
            mMuxerStarted = true;
            }
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Reads the decoder's output size, stride, slice height and inclusive crop rectangle. Stride
     * and slice height fall back to, and are never below, the width and height. Crop defaults to
     * the whole frame. It then posts the visible size on EventBus and passes it to the delegate.
     */
    private void updateDecodedOutputFormat(MediaFormat format) {
        outputWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        outputStride = getPositiveFormatValue(
                format,
                MediaFormat.KEY_STRIDE,
                outputWidth);
        outputSliceHeight = getPositiveFormatValue(
                format,
                MediaFormat.KEY_SLICE_HEIGHT,
                outputHeight);
        // Keeps stride and slice height at least as large as the visible width and height, so the
        // row and plane arithmetic in the cropper never gets a row shorter than the picture.
        outputStride = Math.max(outputWidth, outputStride);
        outputSliceHeight = Math.max(outputHeight, outputSliceHeight);
        outputCropLeft = getFormatValue(format, "crop-left", 0);
        outputCropTop = getFormatValue(format, "crop-top", 0);
        outputCropRight = getFormatValue(
                format,
                "crop-right",
                outputWidth - 1);
        outputCropBottom = getFormatValue(
                format,
                "crop-bottom",
                outputHeight - 1);

        // Crop bounds are inclusive. For example, a 1920x1088 buffer with crop-right 1919 and
        // crop-bottom 1079 gives a 1920x1080 picture.
        int picWidth = outputCropRight - outputCropLeft + 1;
        int picHeight = outputCropBottom - outputCropTop + 1;
        // A crop that is empty, negative or outside the stride and slice height is replaced by the
        // full width by height frame.
        if(picWidth <= 0 || picHeight <= 0
                || outputCropLeft < 0 || outputCropTop < 0
                || outputCropRight >= outputStride
                || outputCropBottom >= outputSliceHeight){
            Log.e(tag, "Invalid decoder output format: " + format);
            outputCropLeft = 0;
            outputCropTop = 0;
            picWidth = outputWidth;
            picHeight = outputHeight;
            outputCropRight = picWidth - 1;
            outputCropBottom = picHeight - 1;
        }

        // The Message carries the visible width in arg1 and the height in arg2, with what set to
        // 9019.
        Message msg = new Message();
        msg.what = 9019;
        msg.arg1 = picWidth;
        msg.arg2 = picHeight;
        EventBus.getDefault().post(msg);
        Log.i(tag, "Decoder output: " + outputWidth + "x" + outputHeight
                + ", stride=" + outputStride + ", sliceHeight=" + outputSliceHeight
                + ", crop=[" + outputCropLeft + "," + outputCropTop
                + "-" + outputCropRight + "," + outputCropBottom + "]");
        if (delegate != null && delegate.get() != null) {
            delegate.get().resolutionUpdate(picWidth, picHeight, 0, 0);
        }
    }

    /**
     * Treats a missing key, zero or a negative value as absent and returns the fallback instead.
     */
    private int getPositiveFormatValue(MediaFormat format, String key, int fallback) {
        int value = getFormatValue(format, key, fallback);
        return value > 0 ? value : fallback;
    }

    /**
     * MediaFormat.getInteger throws for a missing key, so containsKey is checked first.
     */
    private int getFormatValue(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }

    /**
     * Copies the cropped picture out of the decoder buffer as an NV12 byte array and hands it to
     * the delegate. It skips the frame when there is no delegate, when no valid output format has
     * been seen or when the codec returns no buffer. A cropper IllegalArgumentException is logged
     * and the frame is skipped. The caller releases the buffer afterwards.
     */
    private void deliverDecodedFrame(int outputBufferIndex) {
        if (delegate == null || delegate.get() == null || outputStride <= 0 || outputSliceHeight <= 0) {
            return;
        }
        ByteBuffer outputBuffer = mMeidaCodec.getOutputBuffer(outputBufferIndex);
        if (outputBuffer == null) {
            return;
        }
        try {
            byte[] frame = Nv12FrameCropper.crop(
                    outputBuffer,
                    outputStride,
                    outputSliceHeight,
                    outputCropLeft,
                    outputCropTop,
                    outputCropRight,
                    outputCropBottom);
            delegate.get().onFrame(frame);
        } catch (IllegalArgumentException e) {
            Log.e(tag, "Unable to normalize decoder NV12 frame: " + e.getMessage());
        }
    }

    // Muxer
    ParcelFileDescriptor fileDescriptor = null;
    /**
     * mMuxerStarted tells checkRecord whether startMux is still needed and whether stopMux must
     * run once recording is switched off.
     */
    boolean mMuxerStarted = false;
    boolean mIsRecording = false;
    int mFrameRate = 0;
    long  mRecvTime = 0;
    boolean mRecvKeyFrame = false;
    int m_bitrate = 0;
    /**
     * Only records the request. The muxer is created lazily by checkRecord on the next NAL the
     * decode loop passes it, once the parameter sets it needs are stored.
     */
    public void startRecord(String path) {
        Log.i(tag, "startRecord to " + path);
        mIsRecording = true;
        fileDescriptor = null;
        mRecordPathFile = path;
        mFrameRate = 15;
    }

    /**
     * Same as the path overload but targets a descriptor; stopMux closes this descriptor when the
     * muxer is released.
     */
    public void startRecord(ParcelFileDescriptor fd) {
        Log.i(tag, "startRecord to " + fd);
        mIsRecording = true;
        fileDescriptor = fd;
        mFrameRate = 15;
    }

    /**
     * Clears the flag only; the muxer is finalised on the next checkRecord call, which sees
     * mIsRecording false and mMuxerStarted true.
     */
    public void stopRecord() {
        mIsRecording = false;
        mRecvKeyFrame = false;
    }

    /**
     * Stores in-band parameter sets, dropping the 4-byte start code. The SPS buffer is reallocated
     * when it is missing or its length differs. The PPS is kept from its first arrival unless the
     * workaround is active. The VPS is
     * kept from its first arrival only.
     */
    private void updateParameterSet(byte[] data , int nalType) {
        if (isSps(nalType)) {
            if(header_sps == null || header_sps.length != data.length - 4
                    || (noReorderCompatibility && header_sps.length != data.length - 4)
            ) {
                header_sps = new byte[data.length - 4];
            }
            System.arraycopy(data, 4, header_sps, 0, data.length - 4);
            // The colour-rewritten H.264 copy is made only once, from the first SPS seen, if
            // decodeSPS has not already made it.
            if(!isH265 && needToFixSPS601 && (header_sps_601 == null ||header_sps_601.length == 0)) {
                header_sps_601 = new byte[data.length - 4];
                System.arraycopy(data, 4, header_sps_601, 0, data.length - 4);
                sps_parse(header_sps_601);
            }
        }
        if (isPps(nalType)) {
            if(header_pps == null || header_pps.length == 0 || noReorderCompatibility){
                header_pps = new byte[data.length - 4];
                System.arraycopy(data, 4, header_pps, 0, data.length - 4);
            }
        }
        boolean hasVps = header_vps != null && header_vps.length != 0;
        if(!hasVps && isVps(nalType)){
            header_vps = new byte[data.length - 4];
            System.arraycopy(data, 4, header_vps, 0, data.length - 4);
        }
    }

    /**
     * The listener field is volatile, so it can be set from another thread; it runs on the decode
     * thread.
     */
    public void setFirstRenderedFrameListener(Runnable listener) {
        firstRenderedFrameListener = listener;
    }

    /**
     * Takes every ready output buffer without waiting and returns as soon as the codec reports
     * none. Format changes update the crop state, and a buffers-changed signal simply retries.
     */
    private void drainVideoOutput(DecoderOutputRecovery outputRecovery) {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            long renderTimeNs = 0L;
            int outputIndex = mMeidaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                updateDecodedOutputFormat(mMeidaCodec.getOutputFormat());
                continue;
            }
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                continue;
            }
            if (outputIndex < 0) {
                return;
            }
            // allowOutput asks the recovery helper whether this timestamp may be shown, using what
            // it learned from onKeyFrameQueued and onInputFailure.
            boolean allowOutput = outputRecovery.allowOutput(bufferInfo.presentationTimeUs);
            boolean hasDelegate = delegate != null && delegate.get() != null;
            if (allowOutput) {
                if (hasDelegate) {
                    deliverDecodedFrame(outputIndex);
                } else {
                    Calbration();
                }
            }
            // Frames are rendered to the surface only when no delegate consumes them.
            if (allowOutput && !hasDelegate) {
                // Only the reorder workaround computes a render time from frameScheduler;
                // otherwise renderTimeNs stays 0 when passed to releaseOutputBuffer.
                if (noReorderCompatibility) {
                    renderTimeNs = frameScheduler.schedule(bufferInfo.presentationTimeUs, System.nanoTime());
                }
                mMeidaCodec.releaseOutputBuffer(outputIndex, renderTimeNs);
                if (!firstRenderedFrameDelivered && firstRenderedFrameListener != null) {
                    firstRenderedFrameDelivered = true;
                    firstRenderedFrameListener.run();
                }
                continue;
            }
            // Buffers held back by the recovery helper or already copied for the delegate are
            // released without rendering.
            mMeidaCodec.releaseOutputBuffer(outputIndex, false);
        }
    }

    /**
     * Writes the array as space-separated hex pairs to the error log.
     */
    private void logByte(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            builder.append(String.format(" %02x ", data[i]));
        }
        Log.e("logByte", builder.toString());
    }

    /**
     * Writes one NAL to the MP4 file while recording is on and starts the muxer on demand. For
     * H.265 the muxer is not started until VPS, SPS and PPS are all stored. The size comes from
     * the decoder's output format when a codec exists, and otherwise from oriPic*. When recording
     * is off and the muxer is running, it finalises the file.
     */
    public void checkRecord(int nalType, byte[] data) {
        if (mIsRecording) {
            if (!mMuxerStarted) {
                if (isH265) {
                    if (header_vps == null || header_vps.length == 0) return;
                    if (header_sps == null || header_sps.length == 0) return;
                    if (header_pps == null || header_pps.length == 0) return;
                }
                int width;
                int height;
                if (mMeidaCodec != null) {
                    MediaFormat outputFormat = mMeidaCodec.getOutputFormat();
                    Log.e(tag, "mFrameRate: " + mFrameRate);
                    Log.e(tag, "decWidth: " + outputFormat.getInteger(MediaFormat.KEY_WIDTH));
                    Log.e(tag, "decHeight: " + outputFormat.getInteger(MediaFormat.KEY_HEIGHT));
                    width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                    height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                } else {
                    width = oriPicWidth;
                    height = oriPicHeight;
                }
                if (fileDescriptor != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startMux(fileDescriptor.getFileDescriptor(), width, height, mFrameRate);
                    } else {
                        Log.e(tag, "Recording to a file descriptor needs API 26");
                        mIsRecording = false;
                        return;
                    }
                } else {
                    startMux(mRecordPathFile, width, height, mFrameRate);
                }
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            bufferInfo.offset = 0;
            bufferInfo.size = data.length;
            // Key frames get KEY_FRAME. VPS, SPS, PPS and H.264 SEI (type 6) are marked as codec
            // config. Every other NAL is written as a plain sample.
            if (isKeyFrame(nalType)) {
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
            } else if (!isVps(nalType) && !isSps(nalType) && !isPps(nalType) && (isH265 || nalType != 6)) {
                bufferInfo.flags = 0;
            } else {
                // Parameter sets (and H.264 SEI) are written as codec config.
                bufferInfo.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            // Every NAL, including each slice of the same access unit, receives its own wall-clock
            // timestamp and not the RTP time.
            bufferInfo.presentationTimeUs = getPTSUs();
            try {
                // With needToFixSPS601, the SPS bytes after the start code are overwritten with
                // the colour-rewritten copy, in place in the caller's NAL array unless it is too
                // short, in which case a longer copy is written.
                if (!isH265 && isSps(nalType)) {
                    Log.i("H264sps", "write: " + print(data));
                    if (needToFixSPS601) {
                        if (data.length < header_sps_601.length + 4) {
                            byte[] fixedSps = new byte[header_sps_601.length + 4];
                            System.arraycopy(data, 0, fixedSps, 0, 4);
                            data = fixedSps;
                            bufferInfo.size = data.length;
                        }
                        System.arraycopy(header_sps_601, 0, data, 4, header_sps_601.length);
                        Log.i("H264sps", "after: " + print(data));
                    }
                }
                Log.i("MPEG4Writer", "write video track " + nalType + " " + bufferInfo.presentationTimeUs);
                mMuxer.writeSampleData(mVideoTrackIndex, ByteBuffer.wrap(data), bufferInfo);
            } catch (IllegalStateException e) {
                Log.e(tag, "err: write video track");
                e.printStackTrace();
            }
            // One audio step runs per recorded video NAL, so audio is pulled at the pace of
            // incoming video NALs.
            recAudio();
        } else if (mMuxerStarted) {
            stopMux();
        }
    }

    /**
     * Same hex formatting as logByte but returns the string for the H264sps log lines.
     */
    private String print(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            builder.append(String.format(" %02x ", data[i]));
        }
        return builder.toString();
    }

    /**
     * Decodes the SDP SPS and PPS into the header fields and makes the colour-rewritten SPS copy.
     * It then walks the SPS bit by bit up to pic_width_in_mbs_minus1 and
     * pic_height_in_map_units_minus1 to get a coded size, and from that size chooses the decoder
     * size picWidth/picHeight.
     */
    private void decodeSPS() {
        byte[] sps = Base64.decode(mSDPinfo.SPS, Base64.NO_WRAP);
        byte[] pps = Base64.decode(mSDPinfo.PPS, Base64.NO_WRAP);
        header_pps = new byte[pps.length];
        header_sps = new byte[sps.length];
        header_sps_601 = new byte[sps.length];
        System.arraycopy(sps, 0, header_sps, 0, sps.length);
        System.arraycopy(pps, 0, header_pps, 0, pps.length);
        System.arraycopy(sps, 0, header_sps_601, 0, sps.length);
        sps_parse(header_sps_601);

        int width, height;
        // Index 1 is the profile byte because index 0 is the NAL header. byteAt returns a signed
        // byte, so values from 0x80 upward come back negative.
        int profile_idc = byteAt(sps, 1);
        // seq_parameter_set_id : ue
        int bpos = 8 * 4;
        bpos += getUeLen(sps, bpos);

        int chroma_format_idc = 1;
        if (profile_idc == 100 || profile_idc == 110 ||
                profile_idc == 122 || profile_idc == 144) {

            // chroma_format_idc is 0 when its code is the single bit 1. Otherwise it is taken from
            // the byte holding the bits after the code, shifted right, and it is only used in the
            // comparison with 3.
            chroma_format_idc = getUeLen(sps, bpos) == 1 ? 0 : byteAt(sps, (bpos + getUeLen(sps, bpos)) / 8) >> (7 - (bpos + getUeLen(sps, bpos)) % 8);
            // chroma_format_idc : ue
            bpos += getUeLen(sps, bpos);
            if (chroma_format_idc == 3) {
                // residual_color_transform_flag : u(1)
                bpos++;
            }
            // bit_depth_luma_minus8 : ue
            bpos += getUeLen(sps, bpos);
            // bit_depth_chroma_minus8 : ue
            bpos += getUeLen(sps, bpos);
            // qpprime_y_zero_transform_bypass_flag : u(1)
            bpos++;
            // seq_scaling_matrix_present_flag : u(1)
            if (1 == (byteAt(sps, bpos / 8) >> (7 - bpos % 8) & 0x01)) {
                bpos += 8;
            }
            bpos++;
        }
        // log2_max_frame_num_minus4 : ue
        bpos += getUeLen(sps, bpos);
        // pic_order_cnt_type : ue
        int pic_order_cnt_type = getUeLen(sps, bpos) == 1 ? 0 : byteAt(sps, (bpos + getUeLen(sps, bpos)) / 8) >> (7 - (bpos + getUeLen(sps, bpos)) % 8);
        // pic_order_cnt_type : ue
        bpos += getUeLen(sps, bpos);
        // if pic_order_cnt_type is 0
        if (0 == pic_order_cnt_type) {
            //log2_max_pic_order_cnt_lsb_minus4 : ue
            bpos += getUeLen(sps, bpos);
        } else if (1 == pic_order_cnt_type) {
            //delta_pic_order_always_zero_flag : u(1)
            bpos++;
            //offset_for_non_ref_pic : se
            bpos += getUeLen(sps, bpos);
            //offset_for_top_to_bottom_field : se
            bpos += getUeLen(sps, bpos);
            //num_ref_frames_in_pic_order_cnt_cycle : ue
            int num_ref_frame_in_pic_order_cnt_cycle = byteAt(sps, (bpos + getUeLen(sps, bpos)) / 8) >> (7 - (bpos + getUeLen(sps, bpos)) % 8);
            for (int i = 0; i < num_ref_frame_in_pic_order_cnt_cycle; i++) {
                //offset_for_ref_frame[i] : se
                bpos += getUeLen(sps, bpos);
            }
        }
        //num_ref_frames : ue
        bpos += getUeLen(sps, bpos);
        //gaps_in_frame_num_value_allowed_flag : u(1)
        bpos++;
        //pic_width_in_mbs_minus1 : ue
        int widthUeLen = getUeLen(sps, bpos);
        // For an Exp-Golomb code of length 2n+1, n is the number of leading zeros. getByteBit then
        // reads the n+1 bits that start at the code's first 1 bit.
        int widthBits = widthUeLen / 2;
        width = (getByteBit(sps, bpos + widthBits, widthBits + 1) + 1) * 16;
        bpos += widthUeLen;
        //pic_height_in_map_units_minus1 : ue
        int heightBits = getUeLen(sps, bpos) / 2;
        height = (getByteBit(sps, bpos + heightBits, heightBits + 1) + 1) * 16;
        this.oriPicWidth = width;
        this.oriPicHeight = height;
        // isMain is derived from the parsed width alone, independent of the isMainStream hint.
        isMain = width >= 3840;

        // Set Resolution
        if(width >= 3840) {
            picWidth = 3840;
            picHeight = 2160;
        } else if(width >= 1920) {
            picWidth = 1920;
            picHeight = 1080;
        } else if(width >= 1600) {
            picWidth = width;
            picHeight = height;
        }   else {
            if(!isMainStream){// 副码流
                picWidth = 1920;
                picHeight = 1080;
            } else {
                picWidth = 3840;
                picHeight = 2160;
            }
        }

        Log.e(tag, "The oriPicWidth = " + this.oriPicWidth + " oriPicHeight=" + oriPicHeight + "  " +
                "picWidth = " + picWidth + " ,the picHeight = " + picHeight + " Tools.Companion.isHuawei():"+Tools.Companion.isHuawei() + " "+Tools.Companion.isQualcomm() + " android.os.Build.BRAND:"+ Build.BRAND);
    }

    /**
     * Returns the bit length of the Exp-Golomb code that starts at bpos, which is 1+2n where n
     * counts the zero bits before the first 1. For example, bits "1" give 1 and bits "001xx" give
     * 5. It stops at the end of the array, so a run of zeros reaching the end still returns 1+2n.
     */
    private int getUeLen(byte[] data, int bpos) {
        int n = 0;
        while (bpos < data.length * 8 && 1 != (data[bpos / 8] >> (7 - (bpos % 8)) & 0x01)) {
            ++n;
            ++bpos;
        }
        return 1 + 2 * n;
    }

    /**
     * Out-of-range indices return 0 rather than throwing.
     */
    private int byteAt(byte[] data, int index) {
        return index >= 0 && index < data.length ? data[index] : 0;
    }

    /**
     * Receives the fps that vui_para_parse computes; the other fields are never set by the shown
     * code.
     */
    public class sps_info_struct {
        int width;
        int height;
        int fps;
        int profile_idc;
        int level_idc;
    }

    /**
     * Read cursor over an SPS buffer for u/ue/se; set_bit and set_byte write through the same data
     * array.
     */
    public class sps_bit_stream {
        byte data[];
        int size;       // -NOTE- byte units !!!!!
        int index;      //bit based
    }

    /**
     * The stream is at its end once the bit index reaches size*8.
     */
    private boolean eof(sps_bit_stream bs) {
        return (bs.index >= bs.size * 8);
    }

    private void sps_bs_init(sps_bit_stream bs, byte data[], int len) {
        bs.data = data;
        bs.size = len;
        bs.index = 0;
    }

    /**
     * Reads n bits MSB-first from the bit cursor, advancing it one bit at a time. If the end is
     * reached part way, it returns 0 and discards the bits already gathered.
     */
    private int u(sps_bit_stream bs, int n) {
        int ret = 0;
        for (int i = 0; i < n; i++) {
            ret <<= 1;
            if (eof(bs)) return 0;
            {
                ret |= ((bs.data[bs.index / 8] & (0x80 >> ((bs.index) % 8))) > 0) ? 0x01 : 0x00;
            }
            ++bs.index;
        }
        return ret;
    }

    /**
     * Exp-Golomb decode: it counts zero bits (at most 32), which also consumes the terminating 1,
     * then adds the next zero_num bits. For example, bits 00111 give zero_num 2 and a suffix of 3,
     * so the value is 3 + 3 = 6.
     */
    private int ue(sps_bit_stream bs) {
        int zero_num = 0, info = 0;
        while (0 == u(bs, 1) && !eof(bs) && zero_num < 32) {
            ++zero_num;
        }

        if (zero_num > 0) {
            info = (1 << zero_num) - 1 + u(bs, (byte) zero_num);
        }

        return info;
    }

    /**
     * Maps the ue code to a signed value, with odd codes positive and even codes negative. For
     * example, 1 gives +1, 2 gives -1 and 6 gives -3.
     */
    private int se(sps_bit_stream bs) {
        int n = ue(bs);
        int sgn = ((n % 2) == 0) ? -1 : 1;
        return sgn * (int) Math.ceil(n / 2.0);
    }

    /**
     * n is an absolute bit index. The mask picks the bit inside byte n/8, counting from the most
     * significant bit, and the bit is cleared or set in place.
     */
    private void set_bit(sps_bit_stream bs, int n, int v) {
        byte mask = (byte) (0x80 >> n % 8);
        if (v == 0) {
            bs.data[n / 8] = (byte) (bs.data[n / 8] & (byte) ~mask);
        } else {
            bs.data[n / 8] = (byte) (bs.data[n / 8] | mask);
        }
    }

    /**
     * Writes the 8 bits of v MSB-first starting at bit n, so the byte may span two array bytes.
     */
    private void set_byte(sps_bit_stream bs, int n, int v) {
        for (int i = 0; i < 8; ++i) {
            set_bit(bs, n + i, (v >> (8 - i - 1)) & 0x01);
        }
    }

    /**
     * Walks the VUI fields to keep the bit cursor aligned. Its lasting effects are the in-place
     * colour rewrite and the fps in sps_info; every other value read is discarded.
     */
    private void vui_para_parse(sps_bit_stream bs, sps_info_struct sps_info) {
        int aspect_ratio_info_present_flag = u(bs, 1);
        if (aspect_ratio_info_present_flag > 0) {
            int aspect_ratio_idc = u(bs, 8);
            if (aspect_ratio_idc == 255) {
                int sar_width = u(bs, 16);
                int sar_height = u(bs, 16);
            }
        }
        int overscan_info_present_flag = u(bs, 1);
        if (overscan_info_present_flag > 0) {
            int overscan_appropriate_flagu = u(bs, 1);
        }
        int video_signal_type_present_flag = u(bs, 1);
        if (video_signal_type_present_flag > 0) {
            int video_format = u(bs, 3);
            int video_full_range_flag = u(bs, 1);
            int colour_description_present_flag = u(bs, 1);
            if (colour_description_present_flag > 0) {
                int colour_primaries = u(bs, 8);
                int transfer_characteristics = u(bs, 8);
                int matrix_coefficients = u(bs, 8);
                // After the three 8-bit reads the cursor sits just past matrix_coefficients. Going
                // back 8, 16 and 24 bits reaches matrix_coefficients, transfer_characteristics and
                // colour_primaries, and each is set to 0x06 in the buffer.
                set_byte(bs, bs.index - 8, 0x06);
                set_byte(bs, bs.index - 16, 0x06);
                set_byte(bs, bs.index - 24, 0x06);
            }
        }
        int chroma_loc_info_present_flag = u(bs, 1);
        if (chroma_loc_info_present_flag > 0) {
            int chroma_sample_loc_type_top_field = ue(bs);
            int chroma_sample_loc_type_bottom_field = ue(bs);
        }
        int timing_info_present_flag = u(bs, 1);
        if (timing_info_present_flag > 0) {
            int num_units_in_tick = u(bs, 32);
            int time_scale = u(bs, 32);
            int fixed_frame_rate_flag = u(bs, 1);
            // fps is time_scale divided by num_units_in_tick, then halved if fixed_frame_rate_flag
            // is set. For example, 60000/1001 gives 59, which becomes 29 when the flag is set.
            sps_info.fps = (int) ((float) time_scale / num_units_in_tick);
            if (fixed_frame_rate_flag > 0) {
                sps_info.fps /= 2;
            }
        }
        int nal_hrd_parameters_present_flag = u(bs, 1);
        int vcl_hrd_parameters_present_flag = u(bs, 1);
        if (nal_hrd_parameters_present_flag > 0 || vcl_hrd_parameters_present_flag > 0) {
            int low_delay_hrd_flag = u(bs, 1);
        }
        int pic_struct_present_flag = u(bs, 1);
        int bitstream_restriction_flag = u(bs, 1);
        if (bitstream_restriction_flag > 0) {
            int motion_vectors_over_pic_boundaries_flag = u(bs, 1);
            int max_bytes_per_pic_denom = ue(bs);
            int max_bits_per_mb_denom = ue(bs);
            int log2_max_mv_length_horizontal = ue(bs);
            int log2_max_mv_length_vertical = ue(bs);
            int num_reorder_frames = ue(bs);
            int max_dec_frame_buffering = ue(bs);
        }
    }

    /**
     * Parses an SPS starting at its NAL header byte, walking every field up to the VUI. Most
     * values are only read to move the bit cursor. The call's lasting effect is the
     * colour-description rewrite done in vui_para_parse, which changes buf in place.
     */
    private void sps_parse(byte[] buf) {
        sps_bit_stream bs = new sps_bit_stream();
        sps_bs_init(bs, buf, buf.length);
        int forbidden_zero_bit = u(bs, 1);
        int nal_ref_idc = u(bs, 2);
        int nal_unit_type = u(bs, 5);
        int profile_idc = u(bs, 8);
        int constraint_set0_flag = u(bs, 1);
        int constraint_set1_flag = u(bs, 1);
        int constraint_set2_flag = u(bs, 1);
        int constraint_set3_flag = u(bs, 1);
        int constraint_set4_flag = u(bs, 1);
        int constraint_set5_flag = u(bs, 1);
        int reserved_zero_2bits = u(bs, 2);// 0
        int level_idc = u(bs, 8);
        int seqParameterSetId = ue(bs);
        if (profile_idc == 100 || profile_idc == 110 ||
                profile_idc == 122 || profile_idc == 244 || profile_idc == 44 ||
                profile_idc == 83 || profile_idc == 86 || profile_idc == 118 ||
                profile_idc == 128 || profile_idc == 138 || profile_idc == 144) {
            int chroma_format_idc = ue(bs);
            if (chroma_format_idc == 3) {
                int residual_colour_transform_flag = u(bs, 1);
            }
            int bit_depth_luma_minus8 = ue(bs);
            int bit_depth_chroma_minus8 = ue(bs);
            int qpprime_y_zero_transform_bypass_flag = u(bs, 1);
            int seq_scaling_matrix_present_flag = u(bs, 1);
            if (seq_scaling_matrix_present_flag > 0) {
                int[] seq_scaling_list_present_flag = {0};
                for (int i = 0; i < (chroma_format_idc != 3 ? 8 : 12); i++) {
                    try {
                        seq_scaling_list_present_flag[i] = u(bs, 1);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        int log2MaxFrameNumMinus4 = ue(bs);
        int pic_order_cnt_type = ue(bs);
        if (0 == pic_order_cnt_type) {
            int log2MaxPicOrderMinus4 = ue(bs);
        } else if (1 == pic_order_cnt_type) {
            int delta_pic_order_always_zero_flag = u(bs, 1);
            int offset_for_non_ref_pic = se(bs);
            int offset_for_top_to_bottom_field = se(bs);

            int num_ref_frames_in_pic_order_cnt_cycle = ue(bs);
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle && !eof(bs); i++) {
                int offsetForRefFrame = se(bs);
            }
        }
        int maxNumRefFrames = ue(bs);
        int gapsInFrameNumValueAllowedFlag = u(bs, 1);

        int picWidthInMbsMinus1 = ue(bs);
        int picHeightInMapUnitsMinus1 = ue(bs);           //mb.

        int frameMbsOnlyFlag = u(bs, 1);
        int macroblock_adaptive_frame_field_flag = 0;
        if (frameMbsOnlyFlag == 0) {
            macroblock_adaptive_frame_field_flag = u(bs, 1);
        }

        int direct_8x8_inference_flag = u(bs, 1);

        int frame_cropping_flag = u(bs, 1);
        if (frame_cropping_flag > 0) {
            int frame_crop_left_offset = ue(bs);
            int frame_crop_right_offset = ue(bs);
            int frame_crop_top_offset = ue(bs);
            int frame_crop_bottom_offset = ue(bs);
        }

        int vui_parameters_present_flag = u(bs, 1);
        if (vui_parameters_present_flag > 0) {
            sps_info_struct sps_info = new sps_info_struct();
            vui_para_parse(bs, sps_info);
        }
    }

    /**
     * Builds an integer from len bits that start at bit bPos. It gathers the totalLen bytes the
     * span touches, masks the leading bits of the first byte, shifts each byte right by
     * offsetBitLen while carrying low bits from the previous byte, and ORs the results together
     * big-endian.
     */
    public int getByteBit(byte[] data, int bPos, int len) {
        int byteLen = len / 8;
        int bitLen = len % 8;
        int remainder = bPos % 8;
        bitLen = bitLen + remainder;
        int totalLen = byteLen + ((bitLen > 8) ? 1 : 0) + ((remainder == 0) ? 0 : 1);
        int offsetBitLen = (bitLen - 8 > 0) ? 16 - (len % 8) - remainder : 8 - (len % 8) - remainder;
        byte map = (byte) (0xFF >> (8 - offsetBitLen));
        byte[] data1 = new byte[totalLen];
        byte[] data2 = new byte[totalLen];
        int value = 0;
        for (int i = 0; i < totalLen; ++i) {
            if (i == 0) {
                data1[i] = (byte) (byteAt(data, bPos / 8) << remainder >> remainder);
            } else if (i + 1 == totalLen) {
                data1[i] = (byte) ((byteAt(data, bPos / 8 + i) & 0xFF) >> offsetBitLen);
            } else {
                data1[i] = (byte) byteAt(data, bPos / 8 + i);
            }
            data2[i] = (byte) ((data1[i] & map) << (8 - offsetBitLen));
            if (i + 1 == totalLen || i == 0) {
                if(i == 0 ) data1[0] = (byte)((data1[0] & 0xFF) >> offsetBitLen);
                else data1[i] |= data2[i - 1];
            } else {
                data1[i] = (byte) ((data1[i] & 0xFF) >> offsetBitLen);
                data1[i] |= data2[i - 1];
            }
            value |= (data1[i] & 0xFF) << ((totalLen - i - 1) * 8);
        }
        return value;
    }

    /**
     * Returns the decoder size chosen in decodeSPS or decodeParamsH265, not the size the decoder
     * later reports.
     */
    public int[] getPicInfo() {
        return new int[]{picWidth, picHeight};
    }

    /**
     * Setting the surface immediately posts the decode loop, so a surface or delegate must already
     * be present for configMediaDecoder to create a codec.
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            startMediaHardwareDecode();
        } else {
            Log.e(tag, "The Platform not support the hardware decode H264!");
        }
    }

    /**
     * Counts rendered frames and logs fps and bitrate about every 3 s. For example, 90 frames over
     * 3000 ms log 30.0. The bitrate is m_bitrate*8/1024/1024/3, so 1,179,648 bytes log 3.00M. The
     * interval snapshot also resets playbackStats' per-interval counters.
     */
    public void Calbration() {
        m_rFrames ++;
        long now = SystemClock.uptimeMillis();
        playbackStats.recordRenderedFrame(now);
        long deltaMs = now - m_startMs;
        if(deltaMs < 3000) {
            return;
        }
        float fps = m_rFrames * 1000.0f / deltaMs;
        int intervalInputFrames = playbackStats.snapshotAndResetInterval(now).intervalInputFrames;
        Log.i("ZZN", "Calbration: "+fps);
        m_startMs = now;
        m_rFrames = 0;
        Log.i("ZZN", String.format("Calbration: %.2fM",(m_bitrate*8/1024.0/1024.0/3)));
        m_bitrate = 0;
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Ends the session for good. It quits the looper, drops the pending loop runnable, sets isStop
     * so a running loop exits, and waits up to 1 s for the thread. Once the looper has quit, later
     * posts to mHandler are not run, so this instance cannot be restarted.
     */
    public void stop(boolean destroyPerformanceMonitor) {
        setRecoveryListener(null);
        thread.getLooper().quit();
        mHandler.removeCallbacks(hardwareDecodeThread);
        isStop = true;
        Log.i(tag, "should stop " + isStop + " "+ thread.isInterrupted()+" "+thread.getName()+" "+this);
        bufferQueue.clear();
        try {
            // Wait the hard decode thread exit.
            Log.i(tag, "H264 Thread before join "+ETGlobal.isMainThread());
            thread.join(1000);
            Log.i(tag, "H264 Thread finish");
        } catch (Exception ex) {
        }
        super.stop();
        try {
            // 强制结束线程，不受isStop影响
            thread.quit();
            Log.i(tag, "H264 thread.quit");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isPause so a running loop exits and releases the codec. pause does not wait for that to
     * finish.
     */
    public void pause() {
        Log.i("ZZN", "pause now");
        isPause = true;
        mHandler.removeCallbacksAndMessages(hardwareDecodeThread);
        Log.i(tag, "thread quit in stop");
    }

    /**
     * When a codec still exists, a background task waits for the loop to release it. It polls
     * every 50 ms up to 6000 times (at most 300 s) and keeps isPause set meanwhile. It then stops
     * and releases any codec left, clears isPause and posts a fresh loop. Without a codec, the
     * loop is restarted at once.
     */
    public void resume() {
        if(mMeidaCodec != null) {
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {
                    int waitIndex = 0;
                    while(mMeidaCodec != null) {
                        if(waitIndex >= 6000){
                            break;
                        }
                        isPause = true;
                        Log.e(tag,"mMeidaCodec is not null wait");
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        waitIndex++;
                    }
                    try{
                        if(mMeidaCodec != null) {
                            mMeidaCodec.stop();
                        }
                    } catch(Exception ex) {
                        // Ignores the exception.
                    } finally {
                        try {
                            if(mMeidaCodec != null) {
                                mMeidaCodec.release();
                            }
                        } catch (Exception ex) {
                            // Ignores the exception.
                        }
                        mMeidaCodec = null;
                    }
                    isPause = false;
                    startMediaHardwareDecode();
                }
            });
        } else {
            isPause = false;
            startMediaHardwareDecode();
        }
    }

    /**
     * Each completed frame from the RTP layer counts as a received input frame in playbackStats.
     */
    @Override
    protected void onFrameComplete(long timestamp) {
        playbackStats.recordInputFrame(timestamp, false, SystemClock.uptimeMillis());
    }

    /**
     * A frame dropped by the RTP layer is counted as input with the dropped flag set.
     */
    @Override
    protected void onFrameDropped(long timestamp) {
        playbackStats.recordInputFrame(timestamp, true, SystemClock.uptimeMillis());
    }

    /**
     * The null-data entry is the marker the decode loop treats as a restart: it resets timestamps,
     * recovery and assembly and waits for a new key frame. offerLast keeps it in arrival order
     * after any units already queued.
     */
    @Override
    protected void onStreamRestart() {
        bufferQueue.offerLast(new Data(null, null, 0, false));
    }

    /**
     * Enqueues the current access unit from the stream fields. The nals array is shared, not
     * copied, so the decode loop may later patch bytes in it.
     */
    @Override
    protected void decodeH264Stream() {

        if(NALUnit == null) return;
        try {
            bufferQueue.put(new Data(NALUnit, NALUnits, timestamp, isSeq));
        } catch (InterruptedException e) {
            Log.e(tag, "The buffer queue is full , wait for the place..");
        }
    }

    /**
     * Returns true when any AVC decoder other than the named software one reports a maximum width
     * of at least width or a maximum height of at least height; it logs that decoder's limits.
     */
    public static boolean canDecode(int width, int height) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        for(int i = 0; i < codecInfos.length; i++) {
            if (codecInfos[i].isEncoder()) {
                continue;
            }
            String[] types = codecInfos[i].getSupportedTypes();
            for(int j = 0; j < types.length; j ++) {
                //check media codec supports h264 codec
                if (types[j].contentEquals("video/avc")) {
                    if(!codecInfos[i].getName().contentEquals("OMX.google.h264.decoder")) {
                        Log.i("canDecode", "types " + types[j]);
                        Log.i("canDecode", "displayDecoders: " + codecInfos[i].getName());
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfos[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if(videoCapabilities != null){
                            if(videoCapabilities.getSupportedWidths().getUpper() >= width ||
                                    videoCapabilities.getSupportedHeights().getUpper() >= height
                            ) {
                                Log.d("canDecode", "videoCapabilities width " + videoCapabilities.getSupportedWidths().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities height " + videoCapabilities.getSupportedHeights().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities frame " + videoCapabilities.getSupportedFrameRates().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities low: " + capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Logs the capabilities of every AVC encoder and always returns false.
     */
    public static boolean canEncode() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        for(int i = 0; i < codecInfos.length; i++) {
            if (!codecInfos[i].isEncoder()) {
                continue;
            }
            String[] types = codecInfos[i].getSupportedTypes();
            for(int j = 0; j < types.length; j ++) {
                //check media codec supports h264 codec
                if (types[j].contentEquals("video/avc")) {
                    Log.i("canDecode", "types " + types[j]);
                    Log.i("canDecode", "displayDecoders: " + codecInfos[i].getName());
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfos[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                    Log.d("canDecode", "videoCapabilities width " + videoCapabilities.getSupportedWidths().getUpper().toString());
                    Log.d("canDecode", "videoCapabilities height " + videoCapabilities.getSupportedHeights().getUpper().toString());
                    Log.d("canDecode", "videoCapabilities frame " + videoCapabilities.getSupportedFrameRates().getUpper().toString());
                    Log.d("canDecode", "videoCapabilities low: " + capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
                }
            }
        }
        return false;
    }

    /**
     * Like canDecode, but requires a single non-software AVC decoder supporting both 3840 wide and
     * 2160 high.
     */
    public static boolean canDecodeMain() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        for(int i = 0; i < codecInfos.length; i++) {
            if (codecInfos[i].isEncoder()) {
                continue;
            }
            String[] types = codecInfos[i].getSupportedTypes();
            for(int j = 0; j < types.length; j ++) {
                //check media codec supports h264 codec
                if (types[j].contentEquals("video/avc")) {
                    if(!codecInfos[i].getName().contentEquals("OMX.google.h264.decoder")) {
                        Log.i("canDecode", "types " + types[j]);
                        Log.i("canDecode", "displayDecoders: " + codecInfos[i].getName());
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfos[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if(videoCapabilities != null){
                            if(videoCapabilities.getSupportedWidths().getUpper() >= 3840 &&
                                    videoCapabilities.getSupportedHeights().getUpper() >= 2160
                            ) {
                                Log.d("canDecode", "videoCapabilities width " + videoCapabilities.getSupportedWidths().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities height " + videoCapabilities.getSupportedHeights().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities frame " + videoCapabilities.getSupportedFrameRates().getUpper().toString());
                                Log.d("canDecode", "videoCapabilities low: " + capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when an HEVC decoder other than the two named ones supports at least 1600 wide
     * and 1080 high.
     */
    public static boolean canDecodeH265() {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        for(int i = 0; i < codecInfos.length; i++) {
            if (codecInfos[i].isEncoder()) {
                continue;
            }
            String[] types = codecInfos[i].getSupportedTypes();
            for(int j = 0; j < types.length; j ++) {
                //check media codec supports h265 codec
                if (types[j].contentEquals("video/hevc")) {
                    if(!codecInfos[i].getName().contentEquals("OMX.google.hevc.decoder") && !codecInfos[i].getName().contentEquals("OMX.MTK.VIDEO.DECODER.HEVC")) {
                        Log.i("canDecode", "types " + types[j]);
                        Log.i("canDecode", "displayDecoders: " + codecInfos[i].getName());
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfos[i].getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                        MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                        if(videoCapabilities != null){
                            if(videoCapabilities.getSupportedWidths().getUpper() >= 1600 &&
                                    videoCapabilities.getSupportedHeights().getUpper() >= 1080
                            ) {
                                Log.i("canDecode", "videoCapabilities width " + videoCapabilities.getSupportedWidths().getUpper().toString());
                                Log.i("canDecode", "videoCapabilities height " + videoCapabilities.getSupportedHeights().getUpper().toString());
                                Log.i("canDecode", "videoCapabilities frame " + videoCapabilities.getSupportedFrameRates().getUpper().toString());
                                Log.i("canDecode", "videoCapabilities low: " + capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency));
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * One queued access unit. data is the first NAL, and null marks a stream restart. nals lists
     * every NAL with its start code. timeStamp is the RTP time, and isSeq is false when the unit
     * arrived incomplete and must be dropped.
     */
    static class Data {
        byte[] data;
        byte[][] nals;
        long timeStamp;
        boolean isSeq;

        Data(byte[] data, byte[][] nals, long timeStamp, boolean isSeq) {
            this.data = data;
            this.nals = nals;
            this.timeStamp = timeStamp;
            this.isSeq = isSeq;
        }
    }

    /**
     * Immutable public copy of a RtspPlaybackStats snapshot, taking only the duration,
     * dropped-frame and bad-frame counts and rates.
     */
    public static final class PlaybackStats {
        public final long playbackDurationMs;
        public final long droppedFrames;
        public final float droppedFrameRate;
        public final long badFrames;
        public final float badFrameRate;

        PlaybackStats(RtspPlaybackStats.Snapshot snapshot) {
            playbackDurationMs = snapshot.playbackDurationMs;
            droppedFrames = snapshot.droppedFrames;
            droppedFrameRate = snapshot.droppedFrameRate;
            badFrames = snapshot.badFrames;
            badFrameRate = snapshot.badFrameRate;
        }
    }
}
