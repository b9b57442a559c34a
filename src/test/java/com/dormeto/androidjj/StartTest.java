/*
 * Checks that the launch intent targets LoginActivity, that a LoactionService start was recorded
 * before this activity was built, and that the five listed views on the resulting login screen are
 * visible.
 */
package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dormeto.androidjj.activity.LoginActivity;
import com.dormeto.androidjj.server.LoactionService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends JobTestBase {

	@Test
	public void launcherOpensLoginWithItsFields() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		// This reads the oldest service start Robolectric has recorded, which happened before the
		// activity below was created.
		assertEquals(LoactionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// setup() drives the activity through create, start, resume and visible, so visibility is
		// checked in its resumed state.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.nameEdt, R.id.mima, R.id.login, R.id.register, R.id.forget }) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
	}
}
