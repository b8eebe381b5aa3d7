/*
 * Runs the main game activity. It loads the native library, gates start-up on the splash, external
 * storage and expansion files, then connects messaging between C++ and Java. onCreate registers a
 * user-present receiver first. If showSplash returns true, this instance is already finished.
 * Otherwise it checks storage, expansion files and resource extraction, then enters the game,
 * creates the handler shared with EventFromCPP and InAppManage, and sets up billing and Facebook
 * login. Messages from C++ and from billing reach handleMessage and are routed by class name.
 * onActivityResult uses the recorded GameResultType to choose who gets a result, then resets it.
 */
package com.cylatra.seaofwar;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.IxteBex.IxteBexActivity;
import com.baidu.android.pushservice.PushAdapter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gltornado.hhgl.R;
import com.google.expansion.DownloaderActivity;
import com.pelnenex.util.InAppManage;
import com.cylatra.gamehelp.TDMessageHandle;
import com.utils.EventFromCPP;
import com.utils.EventSender;
import com.utils.GameResultType;
import com.utils.MyReceiver;
import com.utils.SafeHandler;
import com.utils.WebManage;

import java.util.Arrays;

import org.json.JSONObject;

public class TDMainActivity extends IxteBexActivity implements Handler.Callback {

    /**
     * The native library name, loaded by the static initializer when the class loads, before any
     * instance exists.
     */
    private static String sLibName = "hdqb";

    private String sAssetsRes = "game_res";
    private String sDestResPath = "";
    private CallbackManager callbackManager = null;

    static {
        // Runs once per class load. If loading fails, it throws UnsatisfiedLinkError and the class
        // cannot be used.
        System.loadLibrary(sLibName);
    }

    public static String $contents;

    public static boolean s_bCheckSDcard = false;

    /**
     * Static and shared by every instance. onCreate registers it and onDestroy unregisters it.
     */
    private static MyReceiver myReceiver = new MyReceiver();

    /**
     * Assigned only on the full start-up path. It is also handed to EventFromCPP and InAppManage,
     * so messages from both reach handleMessage.
     */
    public static Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the splash check, so every created instance, even one the splash
        // finishes at once, has a registration for onDestroy's unconditional unregister to match.
        registerUserPresent();
        // True on first launch, when the splash has been started and this instance already
        // finished. SplashActivity later starts a fresh instance where this returns false.
        if (!SplashActivity.showSplash(this)) {
            if (ExistSDCard()) //exist
            {
                // Returns false when the expansion files must be fetched. In that case the
                // downloader is started and this instance finished, so nothing below runs.
                if (DownloadAndExtractObbFile(sDestResPath + "/libso")) {
                    // Game set-up runs only when ExtractRes returns false. On true, only the push
                    // service below is opened.
                    if (!ExtractRes(sAssetsRes, sDestResPath)) {
                        EnterGame(sDestResPath);
                        mHandler = new SafeHandler(this);
                        EventFromCPP.mHandler = mHandler;

                        // Must come before getInAppPublicKey on the next lines, which asks C++ for
                        // the key through this sender.
                        TDMessageHandle.sharedInstance().setEventSender(mEventSender);
                        WebManage.mcontext = this;

                        InAppManage.sharedInstance().InitInAppWithKey(this, TDMessageHandle.sharedInstance().getInAppPublicKey(), false);
                        InAppManage.mHandler = mHandler;

                        FacebookSdk.sdkInitialize(getApplicationContext());
                        // callbackManager is created only here, so Facebook results in
                        // onActivityResult rely on this path having run.
                        callbackManager = CallbackManager.Factory.create();

                        LoginManager.getInstance().registerCallback(callbackManager,
                                new FacebookCallback<LoginResult>() {
                                    @Override
                                    public void onSuccess(LoginResult loginResult) {
                                        AccessToken accessToken = loginResult.getAccessToken();
                                        if (accessToken != null) {
                                            // Builds a comma-joined list of key/value pairs: the
                                            // Facebook user id, the fixed label "facebook" and
                                            // empty custom params.
                                            String Params = String.format("%s,%s,%s",
                                                    EventSender.formatKeyVal("channelUserId", accessToken.getUserId()),
                                                    EventSender.formatKeyVal("channelLabel", "facebook"),
                                                    EventSender.formatKeyVal("customParams", ""));
                                            String sMsg = EventSender.formatMsg("FacebookSDK::onLoginSuccess", Params);
                                            mEventSender.sendEventToCPP(sMsg);
                                        }
                                    }

                                    @Override
                                    public void onCancel() {
                                        String Params = String.format("%s,%s",
                                                EventSender.formatKeyVal("reason", ""),
                                                EventSender.formatKeyVal("customParams", ""));
                                        // A cancelled login is reported to C++ as a failure with
                                        // an empty reason.
                                        String sMsg = EventSender.formatMsg("FacebookSDK::onLoginFailed", Params);
                                        mEventSender.sendEventToCPP(sMsg);
                                    }

                                    @Override
                                    public void onError(FacebookException exception) {
                                        String Params = String.format("%s,%s",
                                                EventSender.formatKeyVal("reason", exception.getMessage()),
                                                EventSender.formatKeyVal("customParams", ""));
                                        String sMsg = EventSender.formatMsg("FacebookSDK::onLoginFailed", Params);
                                        mEventSender.sendEventToCPP(sMsg);
                                    }
                                });
                    }
                    // Runs whenever the expansion files are ready, whatever ExtractRes returned.
                    PushAdapter.openPush(getApplicationContext());
                }
            } else  //did not exist
            {
                // Without external storage, this dialog's OK and back key end the process, and an
                // empty layout is shown behind it.
                showDialog1(getString(R.string.sdcardmessage), getString(R.string.notsdcard));
                LinearLayout llayout = new LinearLayout(getApplicationContext());
                setContentView(llayout);
            }
        }
    }

    private boolean ExistSDCard() {
        // Only MEDIA_MOUNTED counts, so a read-only mount is treated as no card.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    private void showDialog1(String title, String content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                // Finishing alone would leave the process and its native code alive, so the
                // process is killed too.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press reacts, not key repeats. Returning false leaves the event
                // to default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return false;
            }
        });

        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made at the start of onCreate.
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onExit() {
        super.onExit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void registerUserPresent() {
        IntentFilter itFilter = new IntentFilter();
        itFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(myReceiver, itFilter);
    }

    /**
     * Looks up string resources by name at run time. A name that is not found gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    public static void setNetworkMethod(final Context context) {
        Resources res = context.getResources();
        final String packageName = context.getPackageName();
        String noString = context.getString(res.getIdentifier("appexitcancel", "string", packageName));
        String setString = context.getString(res.getIdentifier("netset", "string", packageName));
        String strTitle = context.getString(res.getIdentifier("nettitle", "string", packageName));
        String strMessage = context.getString(res.getIdentifier("netmessage", "string", packageName));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(strTitle)
                .setMessage(strMessage)
                .setPositiveButton(setString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        // Above API 10 it uses the ACTION_WIRELESS_SETTINGS intent. On older
                        // releases it names the settings component explicitly.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent();
                            ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            intent.setComponent(component);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        context.startActivity(intent);
                    }

                })
                .setNegativeButton(noString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the network dialog ends the process.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                })
                .show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Every message is reported as consumed.
            case EventFromCPP.MSG_FROM_CPP: // event from C++
                // The cast assumes msg.obj is a JSONObject. Any other type throws
                // ClassCastException.
                handleCPPMsg((JSONObject) msg.obj);
                break;
            case InAppManage.MSG_FROM_INAPP: // event from native Java
                TDMessageHandle.sharedInstance().HandleMsgFromNativeJava((JSONObject) msg.obj);
                break;
            default:
                break;
        }
        return true;
    }

    private void handleCPPMsg(JSONObject jObj) {
        if (jObj == null) {
            return;
        }
        // opt accessors make a missing class or function an empty string and missing params null.
        // An empty class falls through to HandleMsgFromCPP.
        String sClass = jObj.optString(EventFromCPP.KEY_CLASS);
        String function = jObj.optString(EventFromCPP.KEY_FUNCTION);
        JSONObject jObjParams = jObj.optJSONObject(EventFromCPP.KEY_PARAMS);

        // For example, class "InAppManage" with function "InAppManage::PayPurchase" goes to
        // TDMessageHandle, which calls PayPurchase with sku and payload. The return keeps the base
        // class from also handling it.
        switch (sClass) {
            case "FacebookSDK":
                handleSDKMessage(function, jObjParams);
                return;
            case "InAppManage":
                TDMessageHandle.sharedInstance().handleInAppManageMessage(function, jObjParams);
                return;
        }

        HandleMsgFromCPP(sClass, function, jObjParams);
    }

    public boolean DownloadAndExtractObbFile(String libsoPath) {
        boolean bRet = false;
        // Both static fields are set before the check, so DownloaderActivity sees them whether or
        // not it gets launched.
        DownloaderActivity.LIB_SO_PATH = libsoPath;
        DownloaderActivity.MainClass = this.getClass();
        // Both delivery and unzipping are required. Otherwise the downloader starts, this instance
        // finishes, and false is returned.
        if (DownloaderActivity.expansionFilesDelivered(this) && DownloaderActivity.expansionFilesUnzipPed(this)) {
            bRet = true;
        } else {
            Intent intentDownloaderActivity = new Intent();
            intentDownloaderActivity.setClass(this, DownloaderActivity.class);
            startActivityForResult(intentDownloaderActivity, 0);
            this.finish();
        }
        return bRet;
    }

    @Override
    protected void handleSDKMessage(String function, JSONObject jObjParams) {
        // Null params skip every function, including logout, which does not read them.
        if (jObjParams != null) {
            switch (function) {
                case "FacebookSDK::logout":
                    doFacebookSDKLogout(jObjParams);
                    break;
                case "FacebookSDK::login":
                    doFacebookSDKLogin(jObjParams);
                    break;
                default:
                    break;
            }
        }
    }

    private void doFacebookSDKLogout(JSONObject jObjParams) {
        LoginManager.getInstance().logOut();
    }

    private void doFacebookSDKLogin(JSONObject jObjParams) {
        // Marks the pending result as Facebook so that onActivityResult routes it to
        // callbackManager.
        GameResultType.setResultType(GameResultType.ActivityResultType.facebookType);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_friends"));
    }

    @Override
    public void onSetEditTextDialog() {
        setEditTextDialog(getString(R.string.inputok), getString(R.string.inputtip));
    }

    @Override
    public void onInitResPath() {
        // The path becomes the external storage root, "/" and the package name, and is passed on
        // with SetResPath.
        sDestResPath = Environment.getExternalStorageDirectory().getPath();
        sDestResPath += "/";
        sDestResPath += getPackageName();
        SetResPath(sDestResPath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first. The base class sees it only if ActivityResult returns
        // false.
        if (GameResultType.getResultType() == GameResultType.ActivityResultType.payType) {
            if (!InAppManage.sharedInstance().ActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            // The type is reset in every branch, so a later unrelated result is not routed to
            // billing or Facebook.
            GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
        } else if (GameResultType.getResultType() == GameResultType.ActivityResultType.facebookType) {
            GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            // Results of any other type are not passed to the base class; the type is only reset.
            GameResultType.setResultType(GameResultType.ActivityResultType.nomalType);
        }
    }
}
