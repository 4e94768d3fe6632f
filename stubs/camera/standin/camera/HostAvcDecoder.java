/*
 * Host setting, not app code: the phone's H.264 decoder for the app under Robolectric. Registers
 * an AVC decoder with Robolectric's MediaCodec shadow (ShadowMediaCodec.addDecoder) and lists it
 * in the codec list (ShadowMediaCodecList.addCodec), as a phone has one. It decodes for real with
 * JCodec: the output format reports the SPS's picture size and each picture comes out as NV12.
 * Robolectric clears the shadows between tests, so call register() in each test (and the start).
 */
package standin.camera;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Collections;

public final class HostAvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    static final int MAX_WIDTH = 3840;
    static final int MAX_HEIGHT = 2160;

    private H264Decoder decoder;
    private byte[][] planes;
    private int width, height;

    public static void register() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                1 << 20, MAX_WIDTH * MAX_HEIGHT * 3 / 2, new HostAvcDecoder()));
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.host.avc.decoder")
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_WIDTH, MAX_HEIGHT))
                        .setIsEncoder(false)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
    }

    @Override
    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
        decoder = new H264Decoder();
        planes = new byte[3][MAX_WIDTH * MAX_HEIGHT];
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        if (sps == null || pps == null) return;
        ByteBuffer spsNal = H264Utils.splitFrame(sps.duplicate()).get(0);
        decoder.addSps(Collections.singletonList(spsNal.duplicate()));
        decoder.addPps(Collections.singletonList(H264Utils.splitFrame(pps.duplicate()).get(0)));
        // As a phone's decoder does, the output format tells the stream's own picture size.
        ByteBuffer body = spsNal.duplicate();
        body.get(); // the NAL header
        H264Utils.unescapeNAL(body);
        SeqParameterSet s = SeqParameterSet.read(body);
        width = (s.picWidthInMbsMinus1 + 1) * 16;
        height = SeqParameterSet.getPicHeightInMbs(s) * 16;
        if (s.frameCroppingFlag) {
            width -= 2 * (s.frameCropLeftOffset + s.frameCropRightOffset);
            height -= 2 * (s.frameCropTopOffset + s.frameCropBottomOffset);
        }
        format.setInteger(MediaFormat.KEY_WIDTH, width);
        format.setInteger(MediaFormat.KEY_HEIGHT, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /** Decodes one access unit (Annex B) into NV12; parameter sets alone give an empty output. */
    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        ByteBuffer data = ByteBuffer.allocate(in.remaining());
        data.put(in).flip();
        Picture picture;
        try {
            picture = decoder.decodeFrame(data, planes);
        } catch (RuntimeException e) {
            return;
        }
        if (picture == null) return;
        // The picture's planes are whole macroblocks wide and high; the output is cropped to the SPS size.
        int stride = picture.getWidth();
        if (out.remaining() < width * height * 3 / 2 || stride < width || picture.getHeight() < height) return;
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) out.put((byte) (y[row * stride + col] + 128));
        }
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                out.put((byte) (u[row * stride / 2 + col] + 128));
                out.put((byte) (v[row * stride / 2 + col] + 128));
            }
        }
    }
}
