/*
 * Runs as a single test that starts the app through TestSupport.startApp and reports what a user
 * would see. It prints the backend address, any further activity that was started, and a tree of
 * the visible views that carry an id or text. It also saves a PNG of the window drawn with native
 * graphics.
 */
package com.rendavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program as Android does: the manifest's launcher activity, followed to the screen it
 * opens, against the stub backend. Prints what is shown and writes target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = TestSupport.startApp();
		System.out.println("backend: " + System.getProperty("rendavan.server"));
		// Reading the next started intent also takes it off the activity's queue.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			System.out.println("the home screen also opened: " + next.getComponent().getClassName());
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getName());
		print(root, "");
		// Measures at the window's current size before drawing. The Math.max below keeps the
		// bitmap from being zero-sized, which createBitmap refuses.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote target/screen.png");
	}

	private static void print(View view, String indent) {
		// Hidden or gone views are skipped with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		try {
			id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		} catch (RuntimeException unnamed) {
			// an id made at run time has no name
		}
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
		// Views with neither id nor text are not printed, but their children still are, two spaces
		// deeper per level.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
					+ (text.isEmpty() ? "" : " \"" + text + "\""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
