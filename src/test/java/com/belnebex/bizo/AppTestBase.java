package com.belnebex.bizo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.belnebex.bizo.tattoo.two.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.ServerStandIn;

/**
 * Runs the app under Robolectric with the server stand-in as the JVM's HTTP and HTTPS proxy, and puts back
 * the static state that one test leaves in the app's classes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

	/**
	 * Static so that one server, started once, serves every test class in this JVM.
	 */
	protected static ServerStandIn server;

	/** Starts the stand-in once, before the app that the first test starts makes its first request. */
	@BeforeClass
	public static void startServerStandIn() throws Exception {
		// Later test classes reuse the running server and the proxy settings.
		if (server == null) {
			server = ServerStandIn.start(new File("stubs/server"));
			trustTheServerStandIn();
			// The app's http and https requests go through the ServerStandIn on the loopback
			// address; https uses its separate secure port.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(server.getSecurePort()));
		}
	}

	/** Makes https connections trust the certificate of the server stand-in. */
	private static void trustTheServerStandIn() throws Exception {
		// The trust store holds only what standin.p12 contains, so https connections using the
		// default factory accept the ServerStandIn's certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(ServerStandIn.keyStore(new File("stubs/server/standin.p12")));
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		// Applies to every HttpsURLConnection opened afterwards in this JVM.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	@Before
	public void setUpDevice() {
		// Mounted by default; a test that needs it unmounted changes it after this runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IabHelper.answerForTest(true, null);
		// Lets the downloads that the app started finish first.
		waitForTasks();
	}

	@After
	public void resetStatics() throws Exception {
		// Waits first so that no task still running writes these fields after they are reset.
		waitForTasks();
		// Puts these statics back to null or false so values one test leaves are not seen by the
		// next.
		setStatic("com.belnebex.bizo.tattoo.two.Consts", "proVersionBought", null);
		setStatic("com.belnebex.bizo.tattoo.two.Consts", "modelsCategories", null);
		setStatic("com.belnebex.bizo.tattoo.two.DefaultAccPos", "x", null);
		setStatic("com.belnebex.bizo.tattoo.two.DefaultAccPos", "y", null);
		setStatic("com.belnebex.bizo.tattoo.two.DefaultAccPos", "z", null);
		setStatic("com.belnebex.bizo.tattoo.two.DefaultAccPos", "initialized", false);
		setStatic("com.belnebex.bizo.moreapps.MoreAppsActivity", "manager", null);
	}

	private static void setStatic(String className, String name, Object value) throws Exception {
		// A renamed class or field fails here with ClassNotFoundException or NoSuchFieldException.
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits for every AsyncTask started so far, then runs what they posted to the main thread. */
	protected static void waitForTasks() {
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after every
		// task queued on it before has finished.
		final CountDownLatch latch = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				latch.countDown();
			}
		});
		try {
			// The await result is not checked: after 30 s the method carries on as if the tasks
			// were done.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// What the tasks posted to the main looper runs only when it is idled.
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A PNG photo of the given size on the device's storage. */
	protected static Uri photo(String name, int width, int height) throws IOException {
		File file = new File(app().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One colour everywhere, so any pixel sampled from the photo is the same.
		bitmap.eraseColor(Color.rgb(200, 150, 120));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so decoding gives back exactly this colour.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** Makes some activity of the device take the intent. */
	protected static void someActivityTakes(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// Any names do; the package manager needs only an entry that matches the intent.
		info.activityInfo.packageName = "com.example.viewer";
		info.activityInfo.name = "com.example.viewer.Viewer";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
