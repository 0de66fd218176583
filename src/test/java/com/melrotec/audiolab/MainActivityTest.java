/*
 * Tests MainActivity's own behaviour around its WebView. A MediaStoreStandIn is registered under
 * MediaStore's authority before Host starts the activity, so lookups of device media and saves to
 * Music reach rows the test controls. The tests drive the activity through the AndroidNative
 * bridge, the picker dialogs it shows, the activity results it receives, and the WebView's
 * clients. An import is seen as the last JavaScript the activity evaluates, a call to
 * window.__nativeMedia. Permission requests and denials, file chooser results, saving outputs,
 * link handling, the back key, web permission grants, console logging, and the server stopping
 * when the activity is destroyed are covered too.
 */
package com.melrotec.audiolab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.ListView;

import java.io.File;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's own jobs: media picker and import, file chooser, save to Music, bridge, links, back key. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private Host host;
  private MainActivity activity;
  private MediaStoreStandIn store;

  @Before
  public void start() throws Exception {
    // Registered before Host.start, so the provider is in place from the activity's first use of
    // it.
    store = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    host = Host.start();
    activity = host.activity;
  }

  private MainActivity.Bridge bridge() {
    // The bridge object that the activity added to the WebView under the name AndroidNative.
    return (MainActivity.Bridge) shadowOf(host.web).getJavascriptInterface("AndroidNative");
  }

  private void grantMedia() {
    // Only the audio permission is granted; the tests that call this still get the full list,
    // video included.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
  }

  /**
   * Returns the dialog the activity shows. If the permission is missing, no dialog appears and the
   * result is null, as the permission test expects.
   */
  private AlertDialog pick(String mode) {
    bridge().pickMedia(mode);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String[] items(AlertDialog d) {
    ListView list = d.getListView();
    String[] out = new String[list.getAdapter().getCount()];
    // Labels are read through the adapter's items as strings, in the order shown.
    for (int i = 0; i < out.length; i++) out[i] = String.valueOf(list.getAdapter().getItem(i));
    return out;
  }

  /** Waits for the import thread, then gives the object handed to window.__nativeMedia. */
  private JSONObject nativeMedia() throws Exception {
    long until = System.currentTimeMillis() + 30000;
    String js;
    // Fewer than 5 characters counts as no call yet; a script that was never set shows as "null",
    // 4 characters.
    while ((js = String.valueOf(shadowOf(host.web).getLastEvaluatedJavascript())).length() < 5) {
      assertTrue("no __nativeMedia call", System.currentTimeMillis() < until);
      Host.idle();
    }
    assertTrue(js, js.startsWith("window.__nativeMedia&&window.__nativeMedia({"));
    // Keeps the text from "{" up to the closing ")", so
    // "window.__nativeMedia&&window.__nativeMedia({...})" yields "{...}".
    return new JSONObject(js.substring(js.indexOf("({") + 1, js.length() - 1));
  }

  @Test
  public void pickedMediaIsImportedForEditAndExtract() throws Exception {
    grantMedia();
    // Durations are in ms. The list puts the file manager entry first, then the audio row, whose
    // label ends in its 2 s as "0:02", then the video.
    store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Host.tone(), 2000);
    store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Host.video(), 1000);

    AlertDialog d = pick("edit");
    String[] labels = items(d);
    assertEquals(3, labels.length);
    assertEquals("📂 从文件管理器选…", labels[0]);
    assertTrue(labels[1], labels[1].startsWith("🎵 tone.wav\n") && labels[1].endsWith("0:02"));
    assertTrue(labels[2], labels[2].startsWith("🎬 clip.mp4\n"));
    shadowOf(d).clickOnItem(1);
    JSONObject edit = nativeMedia();
    assertEquals("edit", edit.getString("mode"));
    assertEquals("tone.wav", edit.getString("name"));
    assertEquals(Host.tone().length(), edit.getLong("size"));
    assertEquals(2.0, edit.getDouble("duration"), 0.05);
    String rid = edit.getString("rid");
    assertEquals("/api/media/" + rid + "/preview.wav", edit.getString("preview"));
    assertEquals(200, host.http("GET", edit.getString("preview"), null).code);
    // The import copies the original under the app's files/media/<rid>/ and keeps its extension.
    assertTrue(new File(activity.getFilesDir(), "media/" + rid + "/original.wav").isFile());

    // Resets the last evaluated script, so the second nativeMedia waits for the new import instead
    // of returning the first one.
    host.web.evaluateJavascript("", null);
    shadowOf(pick("extract")).clickOnItem(2);
    JSONObject extract = nativeMedia();
    assertEquals("extract", extract.getString("mode"));
    assertEquals("160x120", extract.getJSONObject("video").getString("size"));
    JSONObject out = host.post("/api/extract", "{\"ref\":\"" + extract.getString("rid") + "\",\"format\":\"mp3\"}");
    assertTrue(out.toString(), out.getBoolean("ok"));
  }

  @Test
  public void withoutPermissionItAsksAndAfterADenialStillOffersTheList() throws Exception {
    store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Host.tone(), 2000);
    // The request uses code 2001 and asks for both audio and video. After a denial a toast
    // appears, and the list still shows the file manager entry plus the one stored file.
    assertNull(pick("edit"));
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2001, asked.requestCode);
    assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO},
        asked.requestedPermissions);
    activity.onRequestPermissionsResult(2001, asked.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals("没给媒体权限，那就从文件管理器里选吧", ShadowToast.getTextOfLatestToast());
    assertEquals(2, items(ShadowAlertDialog.getLatestAlertDialog()).length);
  }

  @Test
  public void anEmptyLibraryOffersOnlyTheFileManager() throws Exception {
    grantMedia();
    // With the permission but no rows, only the file manager entry is left, and a toast says
    // nothing was found.
    assertArrayEquals(new String[] {"📂 从文件管理器选…"}, items(pick("edit")));
    assertEquals("媒体库里没扫到音频，直接从文件管理器选吧", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void theFileManagerEntryImportsTheChosenDocument() throws Exception {
    grantMedia();
    // The entry at index 0 starts OPEN_DOCUMENT with code 1002. A cancelled result evaluates no
    // script, and an OK result carrying the document's Uri imports it in the mode of the pick.
    Uri doc = store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Host.tone(), 0);
    shadowOf(pick("extract")).clickOnItem(0);
    ShadowActivity.IntentForResult saf = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1002, saf.requestCode);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, saf.intent.getAction());
    shadowOf(activity).receiveResult(saf.intent, Activity.RESULT_CANCELED, null);
    Host.idle();
    assertNull(shadowOf(host.web).getLastEvaluatedJavascript());

    shadowOf(pick("extract")).clickOnItem(0);
    saf = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(saf.intent, Activity.RESULT_OK, new Intent().setData(doc));
    JSONObject got = nativeMedia();
    assertEquals("extract", got.getString("mode"));
    assertEquals("tone.wav", got.getString("name"));
  }

  @Test
  public void theFileInputGetsTheChosenUriOrNull() throws Exception {
    AtomicReference<Uri[]> got = new AtomicReference<>();
    WebChromeClient chrome = host.web.getWebChromeClient();
    // Returning true tells the WebView that the activity handles the chooser. It starts a chooser
    // with code 1001 that wraps an OPEN_DOCUMENT intent.
    assertTrue(chrome.onShowFileChooser(host.web, got::set, null));
    ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1001, chooser.requestCode);
    Intent inner = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, inner.getAction());
    Uri chosen = Uri.parse("content://docs/tone.wav");
    shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    assertArrayEquals(new Uri[] {chosen}, got.get());

    // Set to an empty array first, so the null after a cancel shows that the callback really ran.
    got.set(new Uri[0]);
    chrome.onShowFileChooser(host.web, got::set, null);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(got.get());
  }

  @Test
  public void outputsAreSavedToMusic() throws Exception {
    String rid = host.http("POST", "/api/upload", Files.readAllBytes(Host.tone().toPath()), "X-Filename", "tone.wav")
        .json().getString("rid");
    String name = host.post("/api/trim", "{\"ref\":\"" + rid + "\",\"name\":\"my clip\",\"format\":\"m4a\"}").getString("name");
    // URLEncoder writes a space as "+", so it is swapped for "%20" to match a path.
    byte[] bytes = host.http("GET", "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), null).body;

    MainActivity.Bridge bridge = bridge();
    // The row written to the store has the output's name, audio/mp4 for m4a, the relative path
    // Music/AudioLab, and IS_PENDING back at 0. Its file bytes equal what the server serves.
    assertEquals("已存到 音乐/AudioLab/" + name, bridge.saveAudio(name));
    ContentValues row = store.rows.get(0);
    assertEquals(name, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("audio/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Music/AudioLab", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    assertArrayEquals(bytes, Files.readAllBytes(store.file(Uri.parse(row.getAsString("uri"))).toPath()));

    // A download of a /download/ URL saves the same output again, adding a second row and showing
    // the same toast.
    shadowOf(host.web).getDownloadListener().onDownloadStart(host.url + "download/"
        + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), "", "", "audio/mp4", bytes.length);
    assertEquals("已存到 音乐/AudioLab/" + name, ShadowToast.getTextOfLatestToast());
    assertEquals(2, store.rows.size());

    // An unknown name and a name with ".." leading to an upload's original both get the not-found
    // answer and add no rows.
    assertEquals("找不到 none.mp3", bridge.saveAudio("none.mp3"));
    String escape = "../media/" + rid + "/original.wav";
    assertEquals("找不到 " + escape, bridge.saveAudio(escape));
    assertEquals(2, store.rows.size());
  }

  @Test
  public void platformNamesTheRelease() {
    // The SDK part is expected as "sdk35" and not read from Build.
    assertEquals("android/" + Build.VERSION.RELEASE + " sdk35", bridge().platform());
  }

  @Test
  public void linksBackKeyWebPermissionsAndDestroy() throws Exception {
    // Links to the page's own address and to localhost stay in the WebView (false). Other links
    // return true and open an ACTION_VIEW intent.
    assertFalse(host.web.getWebViewClient().shouldOverrideUrlLoading(host.web, host.url + "x"));
    assertFalse(host.web.getWebViewClient().shouldOverrideUrlLoading(host.web, "http://localhost:8080/"));
    assertTrue(host.web.getWebViewClient().shouldOverrideUrlLoading(host.web, "https://example.org/help"));
    Intent out = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://example.org/help", out.getDataString());

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    // With two history entries, back first goes back inside the WebView. Once canGoBack is false,
    // back finishes the activity and still returns true.
    shadowOf(host.web).pushEntryToHistory(host.url);
    shadowOf(host.web).pushEntryToHistory(host.url + "#library");
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(host.web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    while (host.web.canGoBack()) activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertTrue(activity.isFinishing());

    AtomicReference<String[]> granted = new AtomicReference<>();
    String[] asked = {PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    host.web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(host.url); }
      public String[] getResources() { return asked; }
      public void grant(String[] resources) { granted.set(resources); }
      public void deny() {}
    });
    // The grant is only checked after idle, since it may be posted to the main thread.
    Host.idle();
    assertArrayEquals(asked, granted.get());

    host.web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready", "", 7, ConsoleMessage.MessageLevel.LOG));
    // Console lines are logged under the tag AudioLabWeb as the message, two spaces, then "(line
    // N)".
    assertEquals("ready  (line 7)", ShadowLog.getLogsForTag("AudioLabWeb").get(0).msg);

    host.controller.pause().stop().destroy();
    // After destroy, the server's port refuses connections.
    assertThrows(ConnectException.class, () -> host.http("GET", "/api/health", null));
  }
}
