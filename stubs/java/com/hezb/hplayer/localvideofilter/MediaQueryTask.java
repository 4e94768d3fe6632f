/*
 * Stand-in for the hplayer library's local video query (not served by any registry): lists the
 * videos under searchPath (sub-folders too) as MediaInfo entries and gives each a thumbnail,
 * thumbnailPath/<name without extension>.jpg, made from a frame of the video with
 * MediaMetadataRetriever when it does not exist yet (the path is set either way). The listener gets the list on the main thread.
 */
package com.hezb.hplayer.localvideofilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.hezb.hplayer.entity.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaQueryTask extends AsyncTask<Context, Void, List<MediaInfo>> {
    private static final String[] VIDEO_EXTENSIONS = {".mp4", ".3gp", ".mkv", ".avi", ".mov", ".ts", ".flv", ".webm", ".m4v"};

    public String searchPath;
    public String thumbnailPath;
    private QueryListener queryListener;

    public interface QueryListener {
        void onResult(List<MediaInfo> mediaInfos, boolean isSucess);
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    protected List<MediaInfo> doInBackground(Context... contexts) {
        if (searchPath == null) {
            return null;
        }
        List<MediaInfo> result = new ArrayList<>();
        addVideos(new File(searchPath), result);
        return result;
    }

    private void addVideos(File dir, List<MediaInfo> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (isCancelled()) {
                return;
            }
            if (file.isDirectory()) {
                addVideos(file, result);
            } else if (isVideo(file.getName())) {
                MediaInfo info = new MediaInfo(file.getName(), file.getAbsolutePath(), file.length());
                if (thumbnailPath != null) {
                    String name = file.getName();
                    File thumbnail = new File(thumbnailPath, name.substring(0, name.lastIndexOf('.')) + ".jpg");
                    if (!thumbnail.exists()) {
                        extractThumnail(file.getAbsolutePath(), thumbnail.getAbsolutePath());
                    }
                    // set even when no frame could be taken: the album then shows its default picture
                    info.setThumbnailPath(thumbnail.getAbsolutePath());
                }
                result.add(info);
            }
        }
    }

    private static boolean isVideo(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(List<MediaInfo> mediaInfos) {
        if (queryListener != null) {
            queryListener.onResult(mediaInfos, mediaInfos != null);
        }
    }

    /** Saves a frame of the video as a JPEG at thumbnail; true when it did. */
    public static boolean extractThumnail(String video, String thumbnail) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) {
                return false;
            }
            File file = new File(thumbnail);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                return frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (RuntimeException | IOException e) {
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
