/*
 * Stand-in for fluffycommons' com.azcltd.fluffycommons.utils.Views (not served by any registry).
 * Only the member the app calls.
 */
package com.azcltd.fluffycommons.utils;

import android.view.View;

public class Views {
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View parent, int id) {
		return (T) parent.findViewById(id);
	}
}
