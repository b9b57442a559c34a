package com.dormeto.androidjj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dormeto.androidjj.activity.LoginActivity;
import com.dormeto.androidjj.activity.MainActivity;
import com.dormeto.androidjj.server.LoactionService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends JobTestBase {

	@Test
	public void launcherOpensLoginWithItsFields() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals(LoactionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		for (int id : new int[] { R.id.nameEdt, R.id.mima, R.id.login, R.id.register, R.id.forget }) {
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		}
	}

	@Test
	public void loginOpensMainScreen() throws Exception {
		User u = newUser();
		MainActivity main = login(u);
		assertEquals(u.nickname, AppConfig.prefs.getString("nickname", ""));
		assertEquals(u.id, AppConfig.prefs.getInt("id", -1));
		assertTrue(main.findViewById(R.id.main_fragment).isShown());
	}
}
