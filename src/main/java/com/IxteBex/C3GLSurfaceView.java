/*
 * Game view on an OpenGL ES 2.0 context; the version is set before setRenderer because
 * GLSurfaceView requires that order.
 */
package com.IxteBex;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The game's view. The native engine draws through its renderer; events queued with queueEvent
 * run on its GL thread.
 */
public class C3GLSurfaceView extends GLSurfaceView {

	public C3GLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new C3Renderer());
	}
}
