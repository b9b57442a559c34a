/*
 * Runs the app once in Robolectric against a local server from StandInServer, then saves a picture
 * of the first screen to target/launcher.png and prints the texts it shows. The server's origin
 * goes into the app.server system property before the app starts. LoactionService is then created
 * and sent a start command, and LoginActivity is built with the package's launch intent.
 * printTexts walks the finished view tree.
 */
package com.dormeto.androidjj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeto.androidjj.activity.LoginActivity;
import com.dormeto.androidjj.server.LoactionService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The start: runs the app under Robolectric (the host) against the backend stand-in, starts LoactionService as the
 * system would and the launcher activity, then writes target/launcher.png and prints the screen's texts.
 * mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port. The property is set before any service or
		// activity of the app is created.
		StandInServer server = StandInServer.start(0, null);
		System.setProperty("app.server", server.origin());
		Robolectric.buildService(LoactionService.class, new Intent(RuntimeEnvironment.getApplication(), LoactionService.class)).create().startCommand(0, 1);
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		// Runs the posted main-looper work so layout has finished before the decor view's size is
		// read; a zero width or height would make createBitmap throw.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(launcher.getComponent().getClassName() + " against " + server.origin());
		printTexts(root);
		System.out.println("screenshot: " + png.getAbsolutePath());
		server.stop();
	}

	/**
	 * Walks the tree depth first. A shown TextView, EditText or Button included, prints its text
	 * and any hint in brackets; isShown also checks the ancestors, so texts under hidden parents
	 * are skipped. Groups recurse into their children, and all other views are ignored.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			TextView text = (TextView) view;
			System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
