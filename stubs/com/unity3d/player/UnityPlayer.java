// Stand-in for the Unity engine (a host that is not rebuilt): the two members that the plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	// The game's scripts would receive this message; here it is logged.
	public static void UnitySendMessage(String gameObject, String method, String text) {
		Log.i("UnitySendMessage", gameObject + "." + method + "(" + text + ")");
	}
}
