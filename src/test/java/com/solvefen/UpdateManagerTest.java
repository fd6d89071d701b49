/*
 * Drives UpdateManager end to end under Robolectric against a local JDK HttpServer that serves a
 * JSON descriptor, a 5000-byte APK, and an APK that stalls partway. Each test sets the descriptor
 * text with serve before check runs checkUpdateInfo. It then joins the manager's private worker
 * threads by reflection and idles the main looper, so UI work posted from those threads has run
 * before the assertions. Dialog, toast and started-intent state is read through Robolectric
 * shadows. Two latches hold the slow download mid-stream until the test has pressed cancel.
 */
package com.solvefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * Filled in setUp with (byte)(i * 31), e.g. i = 9 gives 279, which wraps to 23, so the content
	 * varies and a truncated or reordered save fails assertArrayEquals.
	 */
	private static final byte[] APK = new byte[5000];

	private HttpServer server;
	private String base;
	/**
	 * Read by the /update.json handler at request time, so serve must set it before the first
	 * request arrives.
	 */
	private String descriptor;
	/**
	 * Released once the first 2048 bytes of /slow.apk are flushed, so the test can cancel while
	 * the download is in progress.
	 */
	private final CountDownLatch firstPartSent = new CountDownLatch(1);
	/**
	 * Released by the test after it presses cancel; until then the /slow.apk handler blocks before
	 * sending the rest.
	 */
	private final CountDownLatch cancelled = new CountDownLatch(1);
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < APK.length; i++)
			APK[i] = (byte) (i * 31);
		// Port 0 lets the OS pick a free port, and base is built from the real port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/update.json", exchange -> send(exchange, descriptor.getBytes("utf-8")));
		server.createContext("/app.apk", exchange -> send(exchange, APK));
		// Declares the full 5000-byte length but sends only 2048 bytes, then waits; a write that
		// fails once the client has gone is swallowed, so the handler still closes the exchange.
		server.createContext("/slow.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			OutputStream out = exchange.getResponseBody();
			out.write(APK, 0, 2048);
			out.flush();
			firstPartSent.countDown();
			try {
				cancelled.await();
				out.write(APK, 2048, APK.length - 2048);
			} catch (Exception e) {
				// 客户端已断开
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// setup() drives the activity through its start lifecycle; it serves as the manager's
		// context and as the place where started intents are recorded.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Sends a fixed-length 200 response; the exchange is closed straight after the write, so the
	 * body is never left half sent.
	 */
	private static void send(HttpExchange exchange, byte[] body) throws java.io.IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * The Java literal produces a JSON backslash escape, so after decoding the description holds a
	 * backslash followed by n. The dialog test expects a real line break there. savepath
	 * SDPATH/demo matches the folder that saved() resolves under external storage.
	 */
	private void serve(String version, String apk, String savefile, int force) {
		descriptor = "{\"name\":\"demo\",\"version\":\"" + version + "\",\"downurl\":\"" + base + apk
				+ "\",\"description\":\"第一行\\\\n第二行\",\"savepath\":\"SDPATH/demo\",\"savefilename\":\"" + savefile
				+ "\",\"force\":" + force + "}";
	}

	/** 等待后台线程结束, 再处理主线程消息 */
	private static void finish(UpdateManager manager, String thread) throws Exception {
		// The name must match UpdateManager's private Thread field exactly, e.g. CheckUpdateThread
		// or downLoadThread. The join is capped at 10 s, so a hung worker cannot stall the suite.
		java.lang.reflect.Field field = UpdateManager.class.getDeclaredField(thread);
		field.setAccessible(true);
		((Thread) field.get(manager)).join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private UpdateManager check(String url) throws Exception {
		// With 1.9 passed here, a served 1.9 gives no update and a served 1.10 gives the dialog,
		// so the tests require a per-segment numeric comparison; a plain string comparison would
		// sort 1.10 before 1.9.
		UpdateManager manager = new UpdateManager(activity, url, "1.9", true);
		manager.checkUpdateInfo();
		finish(manager, "CheckUpdateThread");
		return manager;
	}

	private static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "demo/" + name);
	}

	/**
	 * ProgressDialog extends AlertDialog, so this also works for the cancel button. Idling
	 * afterwards runs any work the click posted to the main looper.
	 */
	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkShowsNewVersionDialogAndLaterClosesIt() throws Exception {
		serve("1.10", "/app.apk", "demo.apk", 0);
		check(base + "/update.json");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("有新版本了", shadowOf(dialog).getTitle().toString());
		assertEquals("第一行\n第二行", shadowOf(dialog).getMessage().toString());
		assertEquals("下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Pressing Later must only dismiss the dialog: no newer dialog appears and no file is
		// written.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		assertFalse(saved("demo.apk").exists());
	}

	@Test
	public void checkToastsNoUpdateAndErrorsAndSkipsEmptyUrl() throws Exception {
		serve("1.9", "/app.apk", "demo.apk", 0);
		check(base + "/update.json");
		assertEquals("未检测到新版本", ShadowToast.getTextOfLatestToast());
		// Relies on Robolectric resetting shadow dialogs between tests, since no dialog was shown
		// in this one.
		assertNull(ShadowDialog.getLatestDialog());

		// HttpServer has no context for this path and returns 404, which must be reported with the
		// same failure toast as a network error.
		check(base + "/missing.json");
		assertEquals("获取版本信息失败,请检测网络是否畅通", ShadowToast.getTextOfLatestToast());

		// Cleared so the next assertion cannot pass on the toast left by the previous check.
		ShadowToast.reset();
		// Binds and closes a socket to obtain a port that is very likely unbound, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		check("http://127.0.0.1:" + port + "/update.json");
		assertEquals("获取版本信息失败,请检测网络是否畅通", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		// An empty URL must end the check silently, with no toast and no dialog.
		check("");
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadSavesServedFileAndInstallsIt() throws Exception {
		serve("1.10", "/app.apk", "demo.apk", 0);
		UpdateManager manager = check(base + "/update.json");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// After Download is pressed, the newest dialog is the progress dialog; its positive button
		// serves as cancel.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("下载更新...", shadowOf(progress).getTitle().toString());
		assertEquals("取消", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		finish(manager, "downLoadThread");
		// The saved bytes must equal the served bytes exactly, at SDPATH/demo/demo.apk.
		assertArrayEquals(APK, Files.readAllBytes(saved("demo.apk").toPath()));
		assertFalse(progress.isShowing());
		// The install is launched as an ACTION_VIEW intent with a file URI and the APK MIME type.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + saved("demo.apk"), intent.getData().toString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void forcedUpdateDownloadsAtOnceUnderDefaultName() throws Exception {
		// Forced with an empty savefilename: no prompt is shown, the progress dialog opens at
		// once, and the file is still expected at demo.apk.
		serve("1.10", "/app.apk", "", 1);
		UpdateManager manager = check(base + "/update.json");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A forced update hides the cancel button, so the download cannot be stopped.
		assertEquals(View.GONE, progress.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

		finish(manager, "downLoadThread");
		assertArrayEquals(APK, Files.readAllBytes(saved("demo.apk").toPath()));
		assertEquals("file://" + saved("demo.apk"), shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void cancelStopsDownloadAndInstallsNothing() throws Exception {
		serve("1.10", "/slow.apk", "demo.apk", 0);
		UpdateManager manager = check(base + "/update.json");
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Blocks until 2048 bytes have been sent, so the cancel lands mid-download rather than
		// before or after it.
		firstPartSent.await();

		click(progress, DialogInterface.BUTTON_POSITIVE);
		// Released only after the click, so the cancel is seen before the rest of the body
		// arrives; this also lets the handler finish so server.stop does not wait on it.
		cancelled.countDown();
		finish(manager, "downLoadThread");
		assertFalse(progress.isShowing());
		// Only part of the body may be on disk, and no install intent may be started.
		assertTrue(saved("demo.apk").length() < APK.length);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
