/*
 * Adapts an ETVideoView to the VideoPlayer interface; every working call is forwarded to the view.
 * newSurfaceView() must run first, because it creates the view that the other methods use. Several
 * interface methods do nothing here, and isStopped() always reports false.
 */
package com.talranex.common.player;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceView;

import com.daniulive.smartplayer.RGBAExternalRender;
import com.talranex.view.coustomviews.ETVideoView;

public class HttpPlayer implements  VideoPlayer{

	private Handler myHandler;
	private ETVideoView mVideoView;
	private String mUrl = null;

	/**
	 * Without a URL the view is built from its handler-only constructor.
	 */
	public HttpPlayer(Handler mHandler){
		myHandler = mHandler;
	}

	public HttpPlayer(Handler mHandler, String url){
		myHandler = mHandler;
		mUrl = url;
	}

	public void switchPlaybackUrl(String url) {
		;
	}

	@Override
	public void stop() {
		mVideoView.stopWorker();
	}

	@Override
	public void finish() {
		// Unlike stop(), this checks for a view and drops it, so a second finish() does nothing.
		if (mVideoView != null) {
			mVideoView.stopWorker();
			mVideoView.finish();
			mVideoView = null;
		}
	}

	@Override
	public void startRecord(int width, int height, int rate) {
		// Any exception from the view, including when there is no view, is printed and swallowed.
		try{
			mVideoView.takeRecord(true,width, height, rate);
		}
		catch (Exception err){
			err.printStackTrace();
		}
	}

	@Override
	public void stopRecord() {
		try{
			mVideoView.takeRecord(false,0, 0, 0);
		}
		catch (Exception err){
			err.printStackTrace();
		}
	}

	@Override
	public void startRecord(String path) {
		;
	}

	@Override
	public void drawLastPhoto() {
		mVideoView.drawLastPhoto();
	}

	@Override
	public SurfaceView newSurfaceView(Context context) {

		// Each call replaces the previous view, and later calls act on the new one.
		if(mUrl != null)
			mVideoView = new ETVideoView(context, mUrl, myHandler);
		else mVideoView = new ETVideoView(context, myHandler);
		return mVideoView;
	}

	@Override
	public void takePhoto() {
		mVideoView.takePhoto();
	}

	@Override
	public void play() {
		mVideoView.connect();
	}

	@Override
	public void setTopOffset(int topOffset) {
		mVideoView.topOffset = topOffset;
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

	@Override
	public boolean isStopped() {
		return false;
	}
}
