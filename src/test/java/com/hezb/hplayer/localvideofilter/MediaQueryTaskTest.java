package com.hezb.hplayer.localvideofilter;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.hezb.hplayer.entity.MediaInfo;
import com.talranex.Waits;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The album's video listing: the videos of the folder and its sub-folders, each with its thumbnail's place. */
@RunWith(RobolectricTestRunner.class)
public class MediaQueryTaskTest {
    @Test
    public void listsTheVideosOfTheFolder() throws Exception {
        File sub = new File(ETGlobal.userVideoPath(), "day2");
        sub.mkdirs();
        for (File file : new File[]{new File(ETGlobal.userVideoPath(), "v1.mp4"), new File(sub, "v2.MOV"),
                new File(ETGlobal.userVideoPath(), "notes.txt")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[1500]);
            }
        }
        MediaQueryTask task = new MediaQueryTask();
        task.searchPath = ETGlobal.userVideoPath();
        task.thumbnailPath = ETGlobal.userVideoThumbnailPath();
        List<MediaInfo> found = new ArrayList<>();
        task.setQueryListener((mediaInfos, isSucess) -> found.addAll(mediaInfos));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, KoPaApplication.getAppContext());
        Waits.until(() -> !found.isEmpty(), 5000);

        found.sort((a, b) -> a.getName().compareTo(b.getName()));
        assertEquals(2, found.size());
        assertEquals("v1.mp4", found.get(0).getName());
        assertEquals(1500, found.get(0).getSize());
        assertEquals(new File(ETGlobal.userVideoThumbnailPath(), "v1.jpg").getAbsolutePath(), found.get(0).getThumbnailPath());
        assertEquals(new File(sub, "v2.MOV").getAbsolutePath(), found.get(1).getPath());
    }
}
