package com.talranex.common.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talranex.Waits;
import com.talranex.app.ETGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.camera.JpegStream;
import standin.camera.StandInCamera;

/** The HTTP camera type's live view, snapshot and recording, against the stand-in camera's JPEG stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HttpPlayerTest.ShadowDrawnSurfaceView.class)
public class HttpPlayerTest {
    private StandInCamera camera;
    private HttpPlayer player;
    private ShadowSurfaceView.FakeSurfaceHolder holder;
    private final List<Message> messages = new ArrayList<>();

    /** A surface that has a canvas, so that drawing into it can be seen (Robolectric's has none). */
    @Implements(SurfaceView.class)
    public static class ShadowDrawnSurfaceView extends ShadowSurfaceView {
        static final AtomicInteger posted = new AtomicInteger();
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted.incrementAndGet();
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        camera = new StandInCamera("127.0.0.1", true);
        camera.start();
        ETGlobal.setIP(camera.host());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        };
        player = new HttpPlayer(handler);
        // The surface comes, as when the camera screen shows the view.
        SurfaceView view = player.newSurfaceView(RuntimeEnvironment.getApplication());
        holder = ((ShadowDrawnSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void tearDown() {
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceDestroyed(holder);
        }
        player.finish();
        camera.stop();
        ETGlobal.setIP(null);
    }

    private Message first(int what) {
        for (Message m : messages) {
            if (m.what == what) return m;
        }
        return null;
    }

    private int count(int what) {
        int n = 0;
        for (Message m : messages) {
            if (m.what == what) n++;
        }
        return n;
    }

    @Test
    public void framesOfTheStreamAreReportedAndDrawn() throws Exception {
        int postedBefore = ShadowDrawnSurfaceView.posted.get();
        Waits.until(() -> count(100004) >= 3, 10000);
        Message size = first(100004);
        assertEquals(JpegStream.WIDTH, size.arg1);
        assertEquals(JpegStream.HEIGHT, size.arg2);
        assertEquals(Boolean.TRUE, size.obj);
        assertTrue(ShadowDrawnSurfaceView.posted.get() - postedBefore >= 3);
    }

    @Test
    public void snapshotSavesTheNextFrameAsAJpegInTheAlbum() throws Exception {
        Waits.until(() -> count(100004) >= 1, 10000);
        player.takePhoto();
        Waits.until(() -> first(100001) != null, 10000);
        String path = first(100001).getData().getString("ImageSavePath");
        assertNotNull(path);
        File photo = new File(path);
        assertEquals(new File(ETGlobal.userImagePath()), photo.getParentFile());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        assertTrue(jpeg.length > 1500);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
    }

    @Test
    public void recordingWritesTheFramesIntoAnAviWithItsThumbnail() throws Exception {
        Waits.until(() -> count(100004) >= 1, 10000);
        File[] before = new File(ETGlobal.userVideoPath()).listFiles();
        player.startRecord(JpegStream.WIDTH, JpegStream.HEIGHT, 20);
        int framesAtStart = count(100004);
        Waits.until(() -> count(100004) >= framesAtStart + 5, 10000);
        player.stopRecord();
        Waits.until(() -> first(100002) != null, 10000);

        File[] after = new File(ETGlobal.userVideoPath()).listFiles();
        assertEquals(before.length + 1, after.length);
        File video = null;
        for (File f : after) {
            if (!Arrays.asList(before).contains(f)) video = f;
        }
        String base = ETGlobal.getFileNameWithoutExtFromFullPath(video.getPath());
        assertTrue(new File(ETGlobal.userVideoThumbnailPath(), base + ".jpg").length() > 0);

        // RIFF AVI: the header counts the frames that the index lists, and each indexed chunk is a JPEG.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(video.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourcc(avi, 0));
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        assertEquals("AVI ", fourcc(avi, 8));
        assertEquals("avih", fourcc(avi, 24));
        int frames = avi.getInt(48);
        assertTrue(frames >= 5);
        assertEquals(JpegStream.WIDTH, avi.getInt(64));
        assertEquals("MJPG", fourcc(avi, 112));
        assertEquals("movi", fourcc(avi, 220));
        int idx1 = 220 + avi.getInt(216);
        assertEquals("idx1", fourcc(avi, idx1));
        assertEquals(frames * 16, avi.getInt(idx1 + 4));
        for (int i = 0; i < frames; i++) {
            int entry = idx1 + 8 + i * 16;
            int chunk = 220 + avi.getInt(entry + 8);
            assertEquals("00dc", fourcc(avi, chunk));
            assertEquals(avi.getInt(entry + 12), avi.getInt(chunk + 4));
            assertEquals((short) 0xD8FF, avi.getShort(chunk + 8));
        }
    }

    @Test
    public void aStoppedStreamIsReportedAsAConnectionError() throws Exception {
        Waits.until(() -> count(100004) >= 1, 10000);
        camera.stop();
        Waits.until(() -> first(9050) != null, 15000);
    }

    private static String fourcc(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }
}
