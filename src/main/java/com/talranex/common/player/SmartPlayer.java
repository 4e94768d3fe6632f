/*
 * Plays an RTSP stream through an RtspClient drawn onto a SurfaceView that this player creates.
 * newSurfaceView() registers the player as the holder callback, and surfaceCreated() then builds a
 * client under `lock`, copying the stream-fix flags into it and sending message 9060 to the
 * handler. play() starts the client. switchPlaybackUrl() replaces it on a pooled thread under the
 * same lock. surfaceDestroyed() and finish() lead to stop(), which shuts the client down
 * asynchronously, and isStopped() reports true once the field is cleared.
 */
package com.talranex.common.player;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.hezb.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.ThreadManager;
import com.talranex.presenter.UcamPresenter;
import com.quaverel.rtspclient.RtspClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SmartPlayer implements VideoPlayer, SurfaceHolder.Callback {

	UcamPresenter.RtspHandler mHandler;
	/**
	 * Volatile because it is written from pooled threads and read from the caller's thread.
	 */
	volatile RtspClient mRtspClient = null;
	SurfaceView mSurfaceView = null;
	String mPlayUrl;

	/**
	 * Compares by identity, so code holding an older client can tell it is no longer current.
	 */
	public boolean isCurrentClient(Object rtspClient) {
		return mRtspClient == rtspClient;
	}

	/**
	 * These flags, together with mIsAr2020Camera, are copied into every client this player
	 * creates; changing them affects only clients created afterwards.
	 */
	public boolean mShouldDropFrame;
	public boolean mNeedToFixSPS601;
	public boolean mNeedFixLevelID;
	public int mFixedLevelID;
	public SmartPlayer(String url, UcamPresenter.RtspHandler handler, boolean needToFixSPS601,
			boolean shouldDropFrame, boolean needFixLevelID, int fixedLevelID){
		mPlayUrl = url;
		mHandler = handler;
		mNeedToFixSPS601 = needToFixSPS601;
		mShouldDropFrame = shouldDropFrame;
		mNeedFixLevelID = needFixLevelID;
		mFixedLevelID = fixedLevelID;
	}

	/**
	 * Resets the handler's retry count at once, but the client's shutdown and the nulling of the
	 * field happen later on a pooled thread.
	 */
	@Override
	public synchronized void stop() {
		mHandler.retryCount = 0;
		if (mRtspClient != null) {
			Log.i("SmartPlayerCC","stop play " + mRtspClient);
			final RtspClient client = mRtspClient;
			ThreadManager.getCache().execute(new Runnable() {
				@Override
				public void run() {
					client.shutdown();
					if (mRtspClient == client) {
						mRtspClient = null;
					}
				}
			});
			// Because the shutdown is asynchronous, this usually still logs the old client.
			Log.i("SmartPlayerCC","after stop play " + mRtspClient);

		}
	}

	@Override
	public void finish() {
		this.stop();
	}

	/**
	 * Does nothing until newSurfaceView() has made a surface view.
	 */
	@Override
	public void switchPlaybackUrl(String url) {

		if (mSurfaceView == null) {
			Log.i("SmartPlayerCC","mSurfaceView == null");
			return;
		}
		ThreadManager.getCache().execute(new Runnable() {
			@Override
			public void run() {
				lock.lock();
				try {
				// mLastPlayUrl is set only when this player creates a client, so only such a
				// client is shut down and replaced. The new client gets the same flags and this
				// handler.
				if ( mRtspClient != null && mLastPlayUrl != null) {
					Log.i("SmartPlayerCC","stop play");
					mRtspClient.shutdown(false);
					mRtspClient = null;
					mHandler.retryCount = 0;
				}
				if (mRtspClient == null) {
					Log.i("SmartPlayerCC","switchPlaybackUrl play " + url);
					mRtspClient = new RtspClient(url);
					mPlayUrl = url;
					mRtspClient.setHandler(mHandler);
					mRtspClient.needToFixSPS601 = mNeedToFixSPS601;
					mRtspClient.shouldDropFrame = mShouldDropFrame;
					mRtspClient.needFixLevelID = mNeedFixLevelID;
					mRtspClient.isAr2020Camera = mIsAr2020Camera;
					mRtspClient.fixedLevelID = mFixedLevelID;

					mLastPlayUrl = url;
				}

				// Whether the client is new or kept, it is pointed at the current surface view and
				// started.
				mRtspClient.setSurfaceView(mSurfaceView);
				mRtspClient.start();

				} finally {
					lock.unlock();
				}
			}
		});
	}

	/**
	 * Paints the surface opaque black once. It builds a temporary EGL display, context and window
	 * surface on the calling thread and then destroys all of them.
	 */
	private void clearSurface(Surface surface) {
		// 1. 获取 EGL 显示对象
		EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(eglDisplay, version, 0, version, 1); // 初始化 EGL

		// 2. 配置属性
		int[] configAttribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0);
		// Only one matching config is requested, and the first is used.
		EGLConfig eglConfig = configs[0];

		// 3. 创建 EGL 上下文
		int[] contextAttribs = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE
		};
		EGLContext eglContext = EGL14.eglCreateContext(
				eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);

		// 4. 创建窗口表面
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(
				eglDisplay, eglConfig, surface, surfaceAttribs, 0);

		// 5. 绑定上下文到当前线程，并清除 Surface
		EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		GLES20.glClearColor(0f, 0f, 0f, 1f); // 设置清除颜色为不透明黑
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); // 清除颜色缓冲区

		// 6. 交换缓冲区以显示
		EGL14.eglSwapBuffers(eglDisplay, eglSurface);

		// 7. 清理资源
		EGL14.eglDestroySurface(eglDisplay, eglSurface);
		EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(eglDisplay, eglContext);
		EGL14.eglTerminate(eglDisplay);
	}

	@Override
	public void drawLastPhoto() {
	}

	@Override
	public void startRecord(int width, int height, int rate) {
	}

	/**
	 * The file name comes from ETGlobal. With zone storage it is opened as a content URI in
	 * read-write mode, and the descriptor is handed to the client; otherwise a file path under
	 * `prefix` is used. Nothing happens when there is no client. An unopenable URI is only logged.
	 */
	@Override
    public void startRecord(String prefix) {

		String fileName = ETGlobal.newVideoFileName();
		String path = prefix + File.separator + fileName;

		if(mRtspClient != null){
			if(ETGlobal.isZoneStorage()){
				ParcelFileDescriptor pfd = null;
				try {
					pfd = KoPaApplication.getAppContext().getContentResolver()
							.openFileDescriptor(ETGlobal.getVideoUriAboveQ(fileName), "rw");
					mRtspClient.startRecordMP4( pfd);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}else
				mRtspClient.startRecordMP4( path);
		}
	}

	@Override
	public void play() {

		Log.i("SmartPlayerCC","play() " + mRtspClient);
		if(mRtspClient != null) {
			mRtspClient.start();
		}
	}

	@Override
	public void stopRecord() {

		RtspClient client = mRtspClient;
		if (client != null) {
			client.stopRecordMP4();
		}
	}

	/**
	 * Detaching the previous view's holder callback stops its surface events from driving this
	 * player.
	 */
	@Override
	public SurfaceView newSurfaceView(Context context) {
		if (mSurfaceView != null) {
			mSurfaceView.getHolder().removeCallback(this);
		}

		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(this);

		return mSurfaceView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("SmartPlayerCC","onSurfaceCreated " + mPlayUrl);

		// The lock keeps this from racing a client swap in switchPlaybackUrl.
		lock.lock();
		// A client is built only when none exists. It is attached to the surface here but not
		// started; play() starts it.
		if (mRtspClient == null) {

			mRtspClient = new RtspClient(mPlayUrl);
			mRtspClient.setHandler(mHandler);
			mRtspClient.needToFixSPS601 = mNeedToFixSPS601;
			mRtspClient.shouldDropFrame = mShouldDropFrame;
			mRtspClient.needFixLevelID = mNeedFixLevelID;
			mRtspClient.isAr2020Camera = mIsAr2020Camera;
			mRtspClient.fixedLevelID = mFixedLevelID;
			mLastPlayUrl = mPlayUrl;

			Log.i("SmartPlayerCC","start play " + mPlayUrl);

			mRtspClient.setSurfaceView(mSurfaceView);
			mHandler.sendEmptyMessage(9060);
		}

		lock.unlock();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	/**
	 * Losing the surface stops playback through stop().
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i("SocketService","surfaceDestroyed");
		stop();
	}

	@Override
	public void takePhoto() {
		;
	}

	@Override
	public void setTopOffset(int topOffset) {
		;
	}

	@Override
	public void initVideoView(Context context, SurfaceView mSurfaceView,
							  RGBAExternalRender mRGBAExternalRender)
	{
		;
	}

	@Override
	public void setOrientation(int orientation) {
		;
	}

	/**
	 * Shared by surfaceCreated() and switchPlaybackUrl() around creating and replacing the client.
	 */
	Lock lock = new ReentrantLock();
	String mLastPlayUrl = null;

	/**
	 * Lags behind stop(), since the field is cleared only after the pooled shutdown runs.
	 */
	@Override
	public boolean isStopped() {
		return mRtspClient == null;
	}

	/**
	 * Has no constructor parameter; callers set it directly before a client is created.
	 */
	public boolean mIsAr2020Camera;
}
