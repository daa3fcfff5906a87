// Stand-in for an outside library that can't be had; its one caller tells nothing of what it does, so it does nothing.
package com.unity.ab;

import android.app.Activity;

public class p {

	public static void r(Activity activity) {
	}
}
