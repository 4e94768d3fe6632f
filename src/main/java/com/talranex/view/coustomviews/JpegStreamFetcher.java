/*
 * Pulls a continuous HTTP response that carries back-to-back JPEG images and hands each complete
 * image to a listener as a new byte array, on a background thread. The fetcher holds the URL,
 * shared HTTP settings and a weak listener reference. start() replaces any running
 * ImageStreamThread, and stop() cancels it and clears that same reference, which silences the
 * thread's later callbacks. The thread connects once and reads 1500-byte chunks. It looks for the
 * FF D8 start marker and gathers bytes in a large cache until the FF D9 end marker, then emits the
 * frame. Connection and read failures go to the listener, which decides whether to reconnect.
 */
package com.talranex.view.coustomviews;

import com.hezb.hplayer.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class JpegStreamFetcher {
    /**
     * Set by start() and stop() and only logged here; the stream thread checks its own isRun flag
     * instead.
     */
    private boolean isRunning = false;

    private static final String TAG = "JpegStreamFetcher";
    private String streamUrl;
    /**
     * Weak, so the fetcher does not keep the listener alive. The same reference object is passed
     * to each thread, so clearing it in stop() also affects a thread that is still running.
     */
    private WeakReference<JpegStreamListener> listenerRef;
    /**
     * Static and created by the first constructor only, so threads of every fetcher share the
     * same manager.
     */
    private static ThreadSafeClientConnManager cm;
    private static final String CHARSET = "UTF-8";
    private HttpParams params;
    private ImageStreamThread streamThread;

    public interface JpegStreamListener {
        void onImageReceived(byte[] imageData, int length);
        void onConnectionEstablished();
        void onConnectionError();
        void onConnectionFailed();
        void reconnect();
        void cleanupResources();
    }

    /**
     * The listener is held only weakly, so the caller must keep its own strong reference or
     * callbacks stop once it is collected.
     */
    public JpegStreamFetcher(String streamUrl, JpegStreamListener listener) {
        this.streamUrl = streamUrl;
        this.listenerRef = new WeakReference<>(listener);
        Log.i(TAG, "JpegStreamFetcher created for URL: " + listenerRef.get());
        initHttpClient();
    }

    private void initHttpClient() {
        params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, CHARSET);
        // The pool allows 60 connections in total and 30 per host.
        ConnManagerParams.setMaxTotalConnections(params, 60);
        ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // 8196 is the port the http scheme uses when the URL names none.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8196));
        if (cm == null) cm = new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    /**
     * A restart always begins on a new thread. cancel() closes the old stream and interrupt() ends
     * a pending sleep, and only then does the replacement start.
     */
    public void start() {
        Log.i(TAG, "JpegStreamFetcher start() called, isRunning=" + isRunning);
        isRunning = false;
        
        // 停止之前的線程
        if (streamThread != null) {
            streamThread.cancel();
            streamThread.interrupt();
            streamThread = null;
        }
        
        isRunning = true;
        Log.i(TAG, "JpegStreamFetcher start :" + listenerRef.get());
        
        // 創建新的流處理線程
        streamThread = new ImageStreamThread(this);
        streamThread.start();
    }

    public void stop() {
        Log.i(TAG, "JpegStreamFetcher stop() called, isRunning=" + isRunning);
        isRunning = false;
        
        // 停止流處理線程
        if (streamThread != null) {
            streamThread.cancel();
            streamThread.interrupt();
            streamThread = null;
        }
        
        // 清除監聽器引用
        if (listenerRef != null) {
            Log.i(TAG, "JpegStreamFetcher clearing listenerRef, current value: " + listenerRef.get());
            listenerRef.clear();
        }
    }

    private static class ImageStreamThread extends Thread {
        private final WeakReference<JpegStreamListener> listenerRef;
        private String strURL = null;
        /**
         * True while searching for a start marker, false while appending bytes to a frame already
         * begun.
         */
        private boolean isFindHead = true;
        /**
         * p is the count of frame bytes already in cache; pHead and pTail are marker positions
         * inside the current chunk.
         */
        private int pHead, pTail, p;
        private boolean isRun = false;
        /**
         * Zeroed before every read, so bytes past the read length cannot form a marker left over
         * from an earlier chunk.
         */
        private byte[] buffer = new byte[1500];
        /**
         * Holds the frame being assembled, from its FF D8 up to index p; a frame that would grow
         * past 4,500,000 bytes is dropped.
         */
        private byte[] cache = new byte[4500000];
        private DefaultHttpClient mHttpClient;
        private InputStream mIn = null;

        public ImageStreamThread(JpegStreamFetcher fetcher) {
            Arrays.fill(buffer, 0, buffer.length, (byte) 0);
            Arrays.fill(cache, 0, cache.length, (byte) 0);
            isRun = true;
            strURL = fetcher.streamUrl;
            Log.i(TAG, "ImageStreamThread created for URL: " + fetcher.streamUrl);
            mHttpClient = new DefaultHttpClient(cm, fetcher.params.copy());
            this.listenerRef = fetcher.listenerRef;
            Log.i(TAG, "ImageStreamThread initialized with URL: " + listenerRef);
            if (listenerRef != null) {
                Log.i(TAG, "ImageStreamThread listener is not null, URL: " + listenerRef.get());
            }
        }

        /**
         * Zeroes and then drops both arrays, so any later read or copy in run() throws and is
         * handled by its catch blocks.
         */
        public void cleanCache() {
            if (cache != null) {
                Arrays.fill(cache, (byte) 0);
            }
            if (buffer != null) {
                Arrays.fill(buffer, (byte) 0);
            }
            buffer = null;
            Log.i("TAG_TEST_FINISH", "cleanCache ");
            buffer = cache = null;
            System.gc();
        }

        /**
         * Runs on the caller's thread. Closing mIn makes a blocked read throw, and isRun is
         * cleared first so the catch handlers skip reconnect().
         */
        public void cancel() {
            Log.i("TAG_TEST_FINISH", "cancel image thread");
            isRun = false;
            try {
                if (mIn != null) {
                    mIn.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            cleanCache();
        }

        private void copy(byte[] to, int pTo, byte[] from, int pFrom, int len) {
            System.arraycopy(from, pFrom, to, pTo, len);
        }

        /**
         * A failed arraycopy is printed and a zero-filled array of to - from bytes is returned
         * instead.
         */
        private byte[] copyOfRange(byte[] original, int from, int to) {
            int newLength = to - from;
            byte[] copy = new byte[newLength];
            try {
                System.arraycopy(original, from, copy, 0, newLength);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return copy;
        }

        /**
         * Returns the index of the FF in the first FF D8 pair, or -1. The i >= length - 1 guard
         * stops before the last byte, so a pair split across two chunks is not detected.
         */
        private int filterHead(byte[] data) {
            int length = data.length;
            for (int i = 0; i < length; i++) {
                if (i >= length - 1) return -1;
                if (data[i] == (byte) 0xFF && data[i + 1] == (byte) 0xD8) return i;
            }
            return -1;
        }

        /**
         * Returns the index of the D9 byte rather than the FF, so pTail + 1 is the frame's length
         * within the chunk. For example, FF at 98 returns 99, and fix() copies 100 bytes.
         */
        private int filterTail(byte[] data) {
            int length = data.length;
            for (int i = 0; i < length; i++) {
                if (i >= length - 1) return -1;
                if (data[i] == (byte) 0xFF && data[i + 1] == (byte) 0xD9) return i + 1;
            }
            return -1;
        }

        @Override
        public void run() {
            Log.i(TAG, "in run");
            // With no URL the thread ends at once without any callback.
            if (strURL == null || strURL.length() == 0) return;
            
            while (isRun) {
                Log.i(TAG, "in while " + strURL);
                // Both 5000 ms timeouts apply, one to connecting and one to each blocking read.
                HttpGet connection = new HttpGet(strURL);
                HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 5000);
                HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 5000);
                
                try {
                    // The 500 ms pause comes before every connect; an interrupt from cancel()
                    // during it lands in the InterruptedException branch.
                    Thread.sleep(500);
                    HttpResponse response = mHttpClient.execute(connection);
                    mIn = response.getEntity().getContent();
                    if (!isRun) {
                        connection.abort();
                        break;
                    }
                    
                    // 成功連接到串流
                    JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener != null) {
                        listener.onConnectionEstablished();
                    }
                    
                } catch (ClientProtocolException e) {
                    Log.i(TAG, "ClientProtocolException");
                    if (isRun) {
                        isRun = false;
                        JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) listener.onConnectionFailed();
                    }
                    this.interrupt();
                    return;
                    
                } catch (IOException e) {
                    Log.i(TAG, "IOException");
                    JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener != null) listener.onConnectionError();
                    if (isRun) {
                        isRun = false;
                        listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) listener.reconnect();
                    }
                    this.interrupt();
                    return;
                    
                } catch (InterruptedException e) {
                    Log.i(TAG, "InterruptedException");
                    try {
                        if (mIn != null) mIn.close();
                    } catch (IOException ignored) {}
                    cleanCache();
                    break;
                }

                try {
                    // The inner loop runs until cancel() or an exception. When it ends normally
                    // isRun is false, so the outer loop also ends rather than connecting again.
                    while (isRun) {
                        Arrays.fill(buffer, 0, buffer.length, (byte) 0);
                        int len = mIn.read(buffer);
                        if (len < 0) throw new IOException("Stream ended");
                        if (len <= 0) continue;
                        
                        if (!isFindHead) {
                            fix(len);
                        } else {
                            // This starts a frame by copying from the marker to the read length.
                            // For example, len 1500 with the marker at 10 puts 1490 bytes in cache
                            // and sets p = 1490.
                            p = 0;
                            pHead = filterHead(buffer);
                            if (pHead < 0) continue;
                            copy(buffer, 0, buffer, pHead, len - pHead);
                            Arrays.fill(buffer, len - pHead, len, (byte) 0);
                            isFindHead = false;
                            fix(len - pHead);
                        }
                    }
                } catch (Exception e) {
                    try {
                        if (mIn != null) mIn.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    
                    if (isRun) {
                        isRun = false;
                        JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) listener.reconnect();
                    }
                    this.interrupt();
                    cleanCache();
                    return;
                }
            }
            
            if (!isRun) {
                JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                if (listener != null) listener.cleanupResources();
            }
        }

        /**
         * Appends one chunk to the current frame and returns true when the chunk held the end
         * marker and a frame was emitted. Continuing the example, a 1000-byte chunk with D9 at 99
         * copies 100 bytes, giving p = 1590 and a 1590-byte frame.
         */
        private boolean fix(int len) {
            pTail = filterTail(buffer);
            if (pTail > 0) {
                copy(cache, p, buffer, 0, pTail + 1);
                p = p + pTail + 1;
                
                try {
                    JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener != null) {
                        // The listener gets its own exact-length copy, so cache can be cleared and
                        // reused at once.
                        byte[] temp = new byte[p];
                        System.arraycopy(cache, 0, temp, 0, p);
                        listener.onImageReceived(temp, p);
                        System.gc();
                    }
                    
                    Arrays.fill(cache, 0, p, (byte) 0);
                    p = 0;
                    
                    // Bytes after the end marker may begin the next frame, so they are searched
                    // for a new start marker.
                    if (pTail != len - 1) {
                        byte[] data = copyOfRange(buffer, pTail + 1, len);
                        if (data.length > 0) {
                            pHead = filterHead(data);
                            if (pHead >= 0) {
                                copy(cache, 0, data, pHead, data.length - pHead);
                                p = p + (data.length - pHead);
                                isFindHead = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        if (mIn != null) mIn.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    if (isRun) {
                        isRun = false;
                        JpegStreamListener listener = listenerRef != null ? listenerRef.get() : null;
                        if (listener != null) listener.reconnect();
                    }
                    this.interrupt();
                }
                // After an emitted frame, unless the rest of the chunk began a new frame, the next
                // chunk begins with a fresh start-marker search, which also resets p.
                if (p == 0) isFindHead = true;
                return true;
            } else {
                // A frame that would overflow cache is abandoned; its bytes are overwritten once
                // the next start marker is found.
                if (p + len > cache.length) {
                    isFindHead = true;
                } else {
                    copy(cache, p, buffer, 0, len);
                    p = p + len;
                }
                return false;
            }
        }
    }
}
