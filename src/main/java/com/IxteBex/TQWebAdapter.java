/*
 * Bridges native code to Android web dialogs: one shared adapter keeps the activity and GL view
 * passed to SetGLSurfaceView. Each open call builds a web or file URL, then creates and shows a
 * new TQWebDlg on the UI thread. Until SetGLSurfaceView has been called, the open calls do
 * nothing. Events going back to native code are queued on the GL view's thread.
 */
package com.IxteBex;

import android.app.Activity;
import android.util.Log;

public class TQWebAdapter {
	
	private Activity mainActivity = null;
	protected C3GLSurfaceView	mGLView;
	/**
	 * Created eagerly when the class loads; sharedInstance always returns this one object.
	 */
	private static TQWebAdapter instance = new TQWebAdapter();
	private TQWebDlg mWebDlg;
	private String	strDestResPath;

	private TQWebAdapter(){
		
	}
	public static TQWebAdapter sharedInstance(){
		return instance;
	}

	public void SetGLSurfaceView(Activity context, C3GLSurfaceView view) {
		mainActivity = context;
		mGLView = view;
	}
	public void setDestResPath(String DestResPath)
	{
		strDestResPath = DestResPath;
	}

    public void openWeb(String strUrl, String strTitle)
    {
    	if( mainActivity!=null && !"".equals(strUrl) )
        {   
    		final String strURLText = strUrl;
            final String strTitleText = strTitle;
            mainActivity.runOnUiThread(new Runnable() {
     			@Override
     			public void run() {

				   // Each open call replaces mWebDlg, so showWeb can re-show only the most recent
				   // dialog.
				   mWebDlg = new TQWebDlg(mainActivity);
				   mWebDlg.show();
				   mWebDlg.loadURL(strURLText,strTitleText);
     			
     			}
     		});
    	}
    }
    public void openLocalWeb(String strFilePath, String strTitle)
    {
    	if( mainActivity!=null && !"".equals(strFilePath) )
        {   
    		String strURL = strDestResPath + "/" + strFilePath;
    		strURL = "file://" + strURL.replaceAll("//", "/");
    		
    		final String strURLText = strURL;
            final String strTitleText = strTitle;
            mainActivity.runOnUiThread(new Runnable() {
     			@Override
     			public void run() {

				   mWebDlg = new TQWebDlg(mainActivity);
				   mWebDlg.show();
				   mWebDlg.loadURL(strURLText,strTitleText);
     			
     			}
     		});
    	}
    }
    public void openLocalWebWithFullPath(String strFileFullPath, String strTitle) {
    	
    	if( mainActivity!=null && !strFileFullPath.isEmpty() )
        {
    		// Unlike openLocalWeb, the path is used as given, with no slash cleanup.
    		String strURL = "file://" + strFileFullPath;
    		
    		final String strURLText = strURL;
            final String strTitleText = strTitle;
            
            Log.d("webManage", "show local web: " + strURLText);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
     			public void run() {

				   mWebDlg = new TQWebDlg(mainActivity);
				   mWebDlg.show();
				   mWebDlg.loadURL(strURLText,strTitleText);
     			
     			}
     		});
    	}
    }
	
    
    public void showWeb()
    {
       	// Does nothing until an open call's UI-thread runnable has run.
       	if( mWebDlg != null )
          mWebDlg.show(); 
    }
    //
    // 以下为Event的方法
    //
	private int			mnEventID;
	private int			mwParam;
	private int			mlParam;
	/**
	 * Implemented in native code; here it is called only from the runnable queued on the GL thread
	 * below.
	 */
	public static native int TQWebEvent( int nEventID, int wParam, int lParam );
    public int TQWebEvent2JniCall(int	nEventID, int	wParam,	int	lParam)
    {
		// Queued to run on the GL thread.
    	mnEventID = nEventID;
    	mwParam = wParam;
    	mlParam = lParam;
    	// TQWebEvent runs later on the GL thread, so this always returns 0, not its result. Each
    	// runnable keeps its own event, as a later call overwrites the fields before it runs.
    	mGLView.queueEvent( new Runnable(){
			public void run(){
				TQWebEvent( nEventID, wParam, lParam );
			}
    	});
    	
    	return 0;
    }

    
	
}
