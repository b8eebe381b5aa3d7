/*
 * Shows a splash image once per process, then hands control to TDMainActivity. TDMainActivity
 * calls showSplash, which on the first call flips a static flag, starts this activity and finishes
 * the caller. onCreate builds a full-screen image view, loads the asset bitmap with a fade-in and
 * fade-out, and posts a delayed stop message. When that message arrives, handleMessage relaunches
 * TDMainActivity, and by then showSplash returns false.
 */
package com.cylatra.seaofwar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.utils.SafeHandler;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends Activity implements Handler.Callback {
    /**
     * Static, so it resets only when the process restarts. After the first showSplash call, every
     * later call returns false.
     */
    private static boolean mShowSplashActivity = true;
    private ImageView mImgSpash = null;
    private SafeHandler mHandler = null;
    /**
     * In milliseconds. It equals the 1000 ms fade-in plus the 1000 ms fade-out, so the switch
     * happens as the image reaches 0.1 alpha.
     */
    private final int SPLASH_DURATION = 2000;
    private final int MSG_STOP_SPLASH = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new SafeHandler(this);

        initViewContent();
        setSplash("splash_images/0.png", Color.BLACK);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_STOP_SPLASH), SPLASH_DURATION);
    }

    private void initViewContent() {
        RelativeLayout mainLayout = new RelativeLayout(this);
        setContentView(mainLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mImgSpash = new ImageView(this);
        mainLayout.addView(mImgSpash, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mImgSpash.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    private void setSplash(String splashName, int color) {
        AssetManager am = getResources().getAssets();
        try {
            InputStream is = am.open(splashName);
            Bitmap image = BitmapFactory.decodeStream(is);
            is.close();
            mImgSpash.setImageBitmap(image);
            // Fills the view background with the image's top-left pixel, so the bands left by
            // FIT_CENTER match the image edge.
            mImgSpash.setBackgroundColor(image.getPixel(0, 0));

            //fade-in and fade-out animation set
            Animation aniFadeIn = new AlphaAnimation(0.1f, 1);
            aniFadeIn.setDuration(1000);
            Animation aniFadeOut = new AlphaAnimation(1, 0.1f);
            aniFadeOut.setDuration(1000);
            // The 1000 ms offset makes the set fade 0.1→1 over the first second and 1→0.1 over the
            // second. setFillAfter keeps the final 0.1 alpha until the switch.
            aniFadeOut.setStartOffset(1000);

            AnimationSet aniSet = new AnimationSet(true);
            aniSet.addAnimation(aniFadeIn);
            aniSet.addAnimation(aniFadeOut);
            aniSet.setFillAfter(true);
            mImgSpash.setAnimation(aniSet);
            aniSet.startNow();
        } catch (IOException e) {
            // If the asset can't be opened, the view stays empty, but the delayed message still
            // launches the main activity.
            e.printStackTrace();
        }
    }

    public void onSplashStop() {
        Intent newActivity = new Intent(this, TDMainActivity.class);
        startActivity(newActivity);
        // Finishing here means the back key in the main activity does not return to the splash.
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean bRet = false;
        switch (msg.what) {
            case MSG_STOP_SPLASH:
                onSplashStop();
                bRet = true;
                break;
        }
        return bRet;
    }

    public static boolean showSplash(Activity activity) {
        boolean bRet = false;
        if (mShowSplashActivity) {
            mShowSplashActivity = false;
            Intent newActivity = new Intent(activity, SplashActivity.class);
            activity.startActivity(newActivity);
            activity.finish();
            bRet = true;
        }
        return bRet;
    }
}
