/*
 * Stand-in for the native game engine's TQWebEvent, as a Robolectric shadow: it records and
 * logs each event with the engine's other messages in ShadowEventSender.received.
 */
package com.IxteBex;

import com.utils.ShadowEventSender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TQWebAdapter.class)
public class ShadowTQWebAdapter {

	@Implementation
	protected static int TQWebEvent(int nEventID, int wParam, int lParam) {
		ShadowEventSender.receive("TQWebEvent(" + nEventID + "," + wParam + "," + lParam + ")");
		return 0;
	}
}
