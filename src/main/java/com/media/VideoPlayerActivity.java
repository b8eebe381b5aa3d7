/*
 * Plays one video file full-screen in landscape; HandleMsgFromCPP launches it with the path as an
 * extra. The path comes from the intent on first creation, or from saved state after recreation,
 * and playback starts at once with a hidden controller. onStart reports movie start. Completion or
 * an error stops playback, finishes and reports movie end to TDCommonMessageHandle. Pausing
 * records the position and releases the player, and onResume reloads the path and seeks back.
 */
package com.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.utils.TDCommonMessageHandle;

import org.json.JSONObject;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    public static final String TAG = "VideoPlayer";
    public static final String KEY_VIDEO_PATH = "VIDEO_PATH";
    public static final String KEY_VIDEO_POSITION = "VIDEO_POSITION";

    private VideoView mVideoView;
    private String m_StrvideoFile;
    /**
     * -1 means there is no position to restore. A value of 0 or more makes onResume reload and
     * seek.
     */
    private int mPositionWhenPaused = -1;


    private MediaController mMediaController;
    /**
     * Set from C++ through setNoSkip with optBoolean, so a missing or non-boolean value gives
     * false.
     */
    public static boolean mNoSkip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout view = new LinearLayout(this);
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.BLACK);

        mVideoView = new VideoView(this);
        view.addView(mVideoView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                m_StrvideoFile = null;
            } else {
                m_StrvideoFile = extras.getString(KEY_VIDEO_PATH);
            }
        } else {
            // After recreation, the path and position saved in onSaveInstanceState are restored
            // here.
            m_StrvideoFile = (String) savedInstanceState.getSerializable(KEY_VIDEO_PATH);
            mPositionWhenPaused = savedInstanceState.getInt(KEY_VIDEO_POSITION);
        }

        // hidden media controller: playback has no visible controls
        mMediaController = new MediaController(this);
        mMediaController.setVisibility(View.INVISIBLE);
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setVideoPath(m_StrvideoFile);
        mVideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds and releases the player before finishing, then reports the end.
        mVideoView.seekTo(0);
        mVideoView.stopPlayback();
        finish();
        TDCommonMessageHandle.sharedInstance().MovieEndCallBack();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so VideoView shows no error dialog; the video
        // ends as on completion, so the end callback fires and the user is not left on a black screen.
        onCompletion(mp);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is always swallowed during playback
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs again each time the activity returns from the stopped state, so the start
        // callback can fire more than once for one video.
        TDCommonMessageHandle.sharedInstance().MovieStartCallBack();
    }

    @Override
    public void onPause() {
        // stopPlayback releases the player, which is why onResume has to set the path again before
        // seeking.
        mPositionWhenPaused = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
        Log.d(TAG, "OnStop: mPositionWhenPaused = " + mPositionWhenPaused);
        Log.d(TAG, "OnStop: getDuration  = " + mVideoView.getDuration());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The first onResume after a fresh onCreate sees -1, so it leaves the playback started in
        // onCreate alone.
        if (mPositionWhenPaused >= 0) {
            mVideoView.setVideoPath(m_StrvideoFile);
            mVideoView.seekTo(mPositionWhenPaused);
            mVideoView.start();
            // Reset so that a resume without a preceding pause does not reload the video.
            mPositionWhenPaused = -1;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_VIDEO_PATH, m_StrvideoFile);
        // State is saved after onPause has released the player, so the position taken there is kept.
        outState.putInt(KEY_VIDEO_POSITION, mPositionWhenPaused);
        super.onSaveInstanceState(outState);
    }

    public static void HandleMsgFromCPP(Context context, String function, JSONObject jObjParams) {
        if (jObjParams != null) {
            switch (function) {
                case "CVideoMgr::playMovieWithPath":
                    // The path travels in "customParams", and a missing key gives an empty string.
                    String videoFile = jObjParams.optString("customParams");
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra(VideoPlayerActivity.KEY_VIDEO_PATH, videoFile);
                    context.startActivity(intent);
                    break;
                case "CVideoMgr::setNoSkip":
                    VideoPlayerActivity.mNoSkip = jObjParams.optBoolean("customParams");
                    break;
                default:
                    break;
            }
        }
    }
}
