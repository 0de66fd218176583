package com.melrotec.audiolab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part under Robolectric: what the Android installer does on a device (ffmpeg unpacked
 * as lib/libffmpeg.so, here Debian's /usr/bin/ffmpeg), then MainActivity built as Android starts it.
 */
final class Host {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  final String url;

  private Host() throws Exception {
    File lib = new File("target/host-lib").getAbsoluteFile();
    File so = new File(lib, "libffmpeg.so");
    // The symlink is made only on the first run and reused by later runs in the same build
    // directory.
    if (!so.exists()) {
      lib.mkdirs();
      Files.createSymbolicLink(so.toPath(), new File("/usr/bin/ffmpeg").toPath());
    }
    // Must be set before buildActivity, so the directory is already in place when the activity
    // starts.
    RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Waits up to 30 s, draining the main looper each round, since the load can depend on work
    // posted from other threads.
    long until = System.currentTimeMillis() + 30000;
    // String.valueOf turns a not-yet-set URL into "null", so the check simply fails and the loop
    // goes on instead of throwing.
    while (!String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http://127.0.0.1:")) {
      if (System.currentTimeMillis() > until) throw new IllegalStateException("the page was not loaded");
      idle();
    }
    url = shadowOf(web).getLastLoadedUrl();
  }

  static Host start() throws Exception {
    return new Host();
  }

  /** Runs what background threads posted to the main thread. */
  static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    // The pause gives background threads time to post their next step, so a loop over idle
    // advances in steps of about 20 ms.
    Thread.sleep(20);
  }

  /** Short media made by ffmpeg once, e.g. media("tone.wav", "-f", "lavfi", "-i", "sine=d=2"). */
  static File media(String name, String... args) throws Exception {
    File f = new File("target/test-media", name).getAbsoluteFile();
    // Cached by name only: an existing file is returned even when args differ, so media made with
    // new arguments needs a new name.
    if (f.exists()) return f;
    f.getParentFile().mkdirs();
    // -nostdin keeps ffmpeg from waiting on the console and -y overwrites any leftover file; the
    // output path is appended last.
    List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
    cmd.addAll(Arrays.asList(args));
    cmd.add(f.getPath());
    // inheritIO puts ffmpeg's errors in the test log; a nonzero exit fails with the whole command
    // line.
    if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("ffmpeg " + cmd);
    return f;
  }

  /** A 2 s mono 440 Hz tone. */
  static File tone() throws Exception {
    return media("tone.wav", "-f", "lavfi", "-i", "sine=f=440:d=2");
  }

  /** A 1 s 160x120 mpeg4 video with an aac audio track. */
  static File video() throws Exception {
    return media("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1", "-f", "lavfi", "-i",
        "sine=f=330:d=1", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
  }

  /** One HTTP exchange with the app's server. */
  static final class Res {
    int code;
    String type;
    String contentRange;
    byte[] body;

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }

    JSONObject json() throws Exception {
      return new JSONObject(text());
    }
  }

  Res http(String method, String path, byte[] body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url + path.substring(1)).openConnection();
    c.setRequestMethod(method);
    for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
    if (body != null) {
      c.setDoOutput(true);
      try (OutputStream os = c.getOutputStream()) {
        os.write(body);
      }
    }
    Res r = new Res();
    r.code = c.getResponseCode();
    r.type = c.getContentType();
    r.contentRange = c.getHeaderField("Content-Range");
    // HttpURLConnection's getInputStream throws for codes of 400 and above, so the error stream is
    // read instead; a null stream leaves an empty body.
    InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    if (in != null) in.transferTo(bo);
    r.body = bo.toByteArray();
    return r;
  }

  /**
   * Expects a JSON answer; any other body fails in the JSONObject constructor.
   */
  JSONObject post(String path, String json) throws Exception {
    return http("POST", path, json.getBytes(StandardCharsets.UTF_8)).json();
  }
}
