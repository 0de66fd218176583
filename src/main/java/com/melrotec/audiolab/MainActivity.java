package com.melrotec.audiolab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 安卓端壳：内置一个本地 HTTP 服务（LabServer）伺服界面，
 * WebView 加载 127.0.0.1 上的地址。
 *
 * 另留一个小 JS 桥（AndroidNative）只做系统级的事：读媒体库、弹文件选择器、保存到 Music。
 */
public class MainActivity extends Activity {
    private WebView web;
    /**
     * Assigned on the background thread in onCreate, so it stays null until the server object is
     * built; onDestroy and saveAudio check for that.
     */
    private LabServer server;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Window features must be requested before setContentView, so this comes ahead of
        // attaching the WebView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF0A0C11));

        web = new WebView(this);
        setupWeb(web);
        // The bridge is registered before any page loads, so both the splash page and the server
        // page see window.AndroidNative.
        web.addJavascriptInterface(new Bridge(), "AndroidNative");
        setContentView(web, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        splash("正在启动音频引擎…");
        // 后台起本地服务，拿到端口后 loadUrl
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                server = new LabServer(MainActivity.this);
                // start() returns the port the server is listening on, and the URL is built from
                // it, so the port is never fixed in this class.
                final String url = "http://127.0.0.1:" + server.start() + "/";
                // WebView methods must run on the UI thread, hence the hop from the worker thread
                // for both the success and the failure page.
                runOnUiThread(new Runnable() { public void run() { web.loadUrl(url); } });
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() { fail("启动失败：" + e.getMessage()); } });
            }
        }});
        // A daemon thread does not keep the process alive if the activity goes away while the
        // server is still starting.
        t.setDaemon(true); t.start();
    }

    @Override
    protected void onDestroy() {
        if (server != null) server.stop();
        super.onDestroy();
    }

    private void splash(String msg) {
        String h = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'>"
            + "<style>html,body{margin:0;height:100%;background:#0a0c11;color:#8b93ab;"
            + "font:14px -apple-system,sans-serif;display:flex;align-items:center;justify-content:center;"
            + "flex-direction:column;gap:14px}.d{width:36px;height:36px;border-radius:50%;"
            + "border:3px solid rgba(53,224,200,.2);border-top-color:#35e0c8;animation:s .8s linear infinite}"
            + "@keyframes s{to{transform:rotate(360deg)}}</style></head><body><div class='d'></div><div>"
            + msg + "</div></body></html>";
        // With a null base URL the inline page has no origin of its own; it only shows the spinner
        // and msg until loadUrl replaces it.
        web.loadDataWithBaseURL(null, h, "text/html", "UTF-8", null);
    }
    private void fail(String msg) {
        String h = "<html><head><meta name=viewport content='width=device-width,initial-scale=1'></head><body "
            + "style='background:#0a0c11;color:#ff5c7a;font:14px sans-serif;padding:28px'>" + msg + "</body></html>";
        web.loadDataWithBaseURL(null, h, "text/html", "UTF-8", null);
    }

    private void setupWeb(WebView w) {
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setDatabaseEnabled(true);
        // 禁用缓存
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSaveFormData(false);
        // 不用宽视口 / 概览模式
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        // 媒体播放不要求用户手势
        s.setMediaPlaybackRequiresUserGesture(false);
        // 允许混合内容
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        w.setBackgroundColor(0xFF0A0C11);

        // 本地服务的地址留在本 WebView，其他链接交给外部应用
        w.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                if (u == null) return false;
                if (u.startsWith("http://127.0.0.1") || u.startsWith("http://localhost")) return false;
                // If no app can open the link the exception is dropped, but true is still
                // returned, so the WebView never loads the external page itself.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
                return true; // 外链交给外部
            }
        });
        // 下载：取 URL 末段作文件名，从服务输出目录存进 Music/AudioLab
        w.setDownloadListener(new DownloadListener() { public void onDownloadStart(String url, String ua, String cd,
                                                                                   String mime, long len) {
            // Only the last path segment is used as the file name; for a URL ending in
            // /mix%20a.wav, fn becomes mix%20a.wav and then, after decoding, mix a.wav.
            String fn = url.lastIndexOf('/') >= 0 ? url.substring(url.lastIndexOf('/') + 1) : url;
            try { fn = java.net.URLDecoder.decode(fn, "UTF-8"); } catch (Exception ignored) {}
            // The download URL is never fetched; saveAudio looks the decoded name up in
            // server.outDir and returns a message for the toast.
            String r = saveAudio(fn);
            Toast.makeText(MainActivity.this, r, Toast.LENGTH_LONG).show();
        }});

        w.setWebChromeClient(new WebChromeClient() {
            // 网页的权限请求（如麦克风）一律放行
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() { public void run() {
                    // Grants exactly the resources the page asked for, on the UI thread.
                    try { request.grant(request.getResources()); } catch (Exception ignored) {}
                }});
            }
            // JS console → logcat
            public boolean onConsoleMessage(ConsoleMessage cm) {
                android.util.Log.i("AudioLabWeb", cm.message() + "  (line " + cm.lineNumber() + ")");
                // Returning true marks the message as handled after it is logged.
                return true;
            }
            // <input type=file> 文件上传 —— 交给系统文件选择器
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A still-pending callback is answered with null before being replaced, so the
                // earlier file request ends as cancelled instead of hanging.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                in.addCategory(Intent.CATEGORY_OPENABLE);
                in.setType("*/*");
                in.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
                // The persistable flag is what lets onActivityResult call
                // takePersistableUriPermission on the returned URI.
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                          | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // Returning true tells the WebView the callback will be answered later in
                // onActivityResult; on failure fileCb is cleared and false hands the request back.
                try { startActivityForResult(Intent.createChooser(in, "选择音频或视频"), REQ_FILE); return true; }
                catch (Exception e) { fileCb = null; Toast.makeText(MainActivity.this, "打不开文件选择器", Toast.LENGTH_SHORT).show(); return false; }
            }
        });
    }

    // ---- 系统文件选择器（WebChromeClient 上传 + SAF 共用）----
    private static final int REQ_FILE = 1001;
    /**
     * REQ_FILE answers a page's file input through fileCb; REQ_SAF imports the chosen file
     * natively with safMode.
     */
    private static final int REQ_SAF  = 1002;
    /**
     * Pending WebView upload callback; set in onShowFileChooser and cleared once onActivityResult
     * delivers a result.
     */
    private ValueCallback<Uri[]> fileCb;
    private String safMode;   // SAF 选中后导入的模式（edit / extract）

    @Override protected void onActivityResult(int rc, int rs, Intent d) {
        // The SAF branch imports on success with the display name from nameOf and "edit" when no
        // mode was stored; on cancel it only resets safMode.
        if (rc == REQ_SAF) {
            if (rs == RESULT_OK && d != null && d.getData() != null) {
                Uri u = d.getData();
                // If the grant cannot be persisted the import still goes ahead with the temporary
                // read grant from the result.
                try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
                importFromUri(u, nameOf(u), safMode != null ? safMode : "edit");
            }
            safMode = null;
            return;
        }
        if (rc != REQ_FILE) { super.onActivityResult(rc, rs, d); return; }
        // res stays null on cancel or empty data, and passing null to the callback tells the
        // WebView nothing was chosen.
        Uri[] res = null;
        if (rs == RESULT_OK && d != null && d.getData() != null) {
            Uri u = d.getData();
            try { getContentResolver().takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}
            res = new Uri[]{ u };
        }
        if (fileCb != null) { fileCb.onReceiveValue(res); fileCb = null; }
    }

    @Override public boolean onKeyDown(int k, KeyEvent e) {
        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        if (k == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        return super.onKeyDown(k, e);
    }

    // ---------- 系统级 JS 桥（小，只做读媒体库/文件选择/保存 Music）----------
    @JavascriptInterface public String platform() {
        // Builds a string such as android/14 sdk34 from the release name and SDK level.
        return "android/" + Build.VERSION.RELEASE + " sdk" + Build.VERSION.SDK_INT;
    }
    /** 弹窗：从媒体库选 或 从文件管理器选；选中后导入 */
    @JavascriptInterface public void pickMedia(final String mode) {
        android.util.Log.i("AudioLab","pickMedia mode="+mode);
        // Bridge calls arrive off the UI thread, so the permission request and dialog are posted
        // to it.
        runOnUiThread(new Runnable() { public void run() {
            // 先拿读媒体库权限
            if (!hasMediaPermission()) {
                // The mode is parked in pendingMode because the picker is shown later from
                // onRequestPermissionsResult.
                pendingMode = mode;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{
                    android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_VIDEO }, 2001);
                else requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_AUDIO }, 2001);
                return;
            }
            showMediaPicker(mode);
        }});
    }

    /**
     * Only this object is registered with addJavascriptInterface, so these three methods are the
     * ones pages can call; each forwards to the activity.
     */
    class Bridge {
        @JavascriptInterface public String saveAudio(String name) { return MainActivity.this.saveAudio(name); }
        @JavascriptInterface public void pickMedia(String mode) { MainActivity.this.pickMedia(mode); }
        @JavascriptInterface public String platform() { return MainActivity.this.platform(); }
    }
    private String pendingMode;

    /**
     * True when READ_EXTERNAL_STORAGE is granted, or on API 33 and up when READ_MEDIA_AUDIO is;
     * READ_MEDIA_VIDEO is not checked, and any exception counts as false.
     */
    private boolean hasMediaPermission() {
        try {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) return true;
        } catch (Exception ignored) {}
        return false;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        if (code == 2001) {
            // Only the first result entry is examined, and a denial just shows a toast before
            // continuing.
            if (res == null || res.length <= 0 || res[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "没给媒体权限，那就从文件管理器里选吧", Toast.LENGTH_LONG).show();
            // 不管授没授，都接着查（没权限也能走 SAF 那条路）
            if (pendingMode != null) showMediaPicker(pendingMode);
            // pendingMode is consumed once, so a later unrelated result with code 2001 does not
            // reopen the picker.
            pendingMode = null; return;
        }
        super.onRequestPermissionsResult(code, perms, res);
    }

    // 列出媒体库的 音频 + 视频，弹原生列表选
    private static class MediaItem { Uri uri; String name; long size; long dur; boolean video; }
    /**
     * Runs two MediaStore queries on the UI thread, newest first, taking at most 80 audio and 30
     * video rows; each query has its own try, so a failing one still leaves the other's rows.
     */
    private void showMediaPicker(final String mode) {
        android.util.Log.i("AudioLab","showMediaPicker perm="+hasMediaPermission());
        final java.util.List<MediaItem> list = new java.util.ArrayList<MediaItem>();
        // 音频
        try {
            String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                              MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION };
            Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                     MediaStore.Audio.Media.DATE_ADDED + " DESC");
            if (c != null) {
                while (c.moveToNext() && list.size() < 80) {
                    MediaItem it = new MediaItem();
                    // Item URIs are made by appending the row's _ID to the collection URI, which
                    // importFromUri then opens through the content resolver.
                    it.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getString(0));
                    it.name = c.getString(1); it.size = c.getLong(2); it.dur = c.getLong(3);
                    list.add(it);
                }
                c.close();
            }
        } catch (Exception ignored) {}
        // 视频
        try {
            String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                              MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION };
            Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                     MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (c != null) {
                int added = 0;
                while (c.moveToNext() && added < 30) {
                    MediaItem it = new MediaItem();
                    it.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getString(0));
                    it.name = c.getString(1); it.size = c.getLong(2); it.dur = c.getLong(3);
                    it.video = true; list.add(it); added++;
                }
                c.close();
            }
        } catch (Exception ignored) {}
        android.util.Log.i("AudioLab","media items="+list.size());
        // An empty list still shows the dialog, holding only the file-manager entry.
        if (list.isEmpty()) Toast.makeText(this, "媒体库里没扫到音频，直接从文件管理器选吧", Toast.LENGTH_SHORT).show();
        // 列表：第 0 项永远是"从文件管理器选…"（兜底），其后才是媒体库
        String[] labels = new String[list.size() + 1];
        labels[0] = "📂 从文件管理器选…";
        for (int i = 0; i < list.size(); i++) {
            MediaItem it = list.get(i);
            // For dur 185000 ms, 185000/60000 gives 3 and (185000/1000)%60 gives 5, so the label
            // reads 3:05; zero or unknown durations show no time.
            String dur = it.dur > 0 ? (it.dur/60000)+":"+String.format(Locale.US,"%02d",(it.dur/1000)%60) : "";
            labels[i+1] = (it.video ? "🎬 " : "🎵 ") + it.name + "\n" + hsize(it.size) + (dur.length()>0? "  ·  "+dur : "");
        }
        // Any mode other than "extract" gets the edit title.
        new AlertDialog.Builder(this).setTitle(mode.equals("extract") ? "选一个要提取的音频/视频" : "选一个文件来编辑")
            .setItems(labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int i) {
                // Labels are shifted by one for the fixed entry 0, so index i maps to list item
                // i-1.
                if (i == 0) openSaf(mode);           // 直接进系统文件选择器
                else importMedia(list.get(i-1), mode);
            }})
            .setNegativeButton("取消", null).show();
    }

    // 直接拉 ACTION_OPEN_DOCUMENT 选本地文件（不绕媒体库权限），
    // 选中后走 SAF 导入拿到 uri（takePersistable 后可读）。
    private void openSaf(String mode) {
        // Stored before launching so the REQ_SAF result knows which mode to import with.
        safMode = mode;
        Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        in.addCategory(Intent.CATEGORY_OPENABLE);
        in.setType("*/*");
        in.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(in, REQ_SAF); }
        catch (Exception e) { Toast.makeText(this, "打不开文件管理器", Toast.LENGTH_SHORT).show(); }
    }

    private String nameOf(Uri u) {
        // Starts from the URI's last path segment and replaces it with
        // OpenableColumns.DISPLAY_NAME when the provider supplies one; falls back to "audio" if
        // both are null.
        String n = u.getLastPathSegment();
        try {
            Cursor c = getContentResolver().query(u, null, null, null, null);
            if (c != null) { int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i>=0 && c.moveToFirst()) n = c.getString(i); c.close(); }
        } catch (Exception ignored) {}
        return n != null ? n : "audio";
    }

    // 从媒体库导入：复用 importFromUri
    private void importMedia(final MediaItem it, final String mode) { importFromUri(it.uri, it.name, mode); }

    // 通用导入：Uri → 本地 original → 分析 → 解码预览 wav → 通知 JS 走编辑（mode=edit）或提取（mode=extract）
    private void importFromUri(final Uri srcUri, final String srcName, final String mode) {
        // The toast is shown on the calling UI thread; copying, analysis and preview building all
        // run on the worker thread below.
        Toast.makeText(this, "正在导入 " + srcName, Toast.LENGTH_SHORT).show();
        Thread t = new Thread(new Runnable() { public void run() {
            try {
                android.util.Log.i("AudioLab","importFromUri "+srcName);
                // A fresh rid names both the folder under server.mediaDir and the preview path
                // reported to the page, so each import gets its own folder.
                String rid = server.newRid();
                File dir = new File(server.mediaDir, rid); dir.mkdirs();
                // The extension is kept only when the dot is past index 0: song.mp3 gives
                // original.mp3, while .hidden or noext gives plain original.
                String ext = null; int dot = srcName.lastIndexOf('.'); if (dot > 0) ext = srcName.substring(dot);
                File out = new File(dir, "original" + (ext != null ? ext : ""));
                InputStream in = null; FileOutputStream fos = null;
                try {
                    in = getContentResolver().openInputStream(srcUri);
                    fos = new FileOutputStream(out);
                    // Copies in 64 KiB chunks until read returns a non-positive count.
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                    in.close(); fos.close();
                } finally { Ff.close(in); Ff.close(fos); }
                // analyze
                JSONObject a = server.analyze(out);
                // preview wav
                File prev = new File(dir, "preview.wav");
                final Ff.Result r = Ff.run(MainActivity.this, java.util.Arrays.asList(
                    "-y","-loglevel","error","-i",out.getAbsolutePath(),"-vn","-ac","2","-ar","44100",
                    "-c:a","pcm_s16le",prev.getAbsolutePath()), 600);
                // The page is told only when the result code is 0 and preview.wav exists;
                // otherwise the toast shows r.lastErr().
                if (r.code == 0 && prev.exists()) {
                    // Adds mode, rid, name, byte size and the server path of the preview to the
                    // analysis JSON before sending it.
                    a.put("mode", mode); a.put("rid", rid); a.put("name", srcName);
                    a.put("size", out.length());
                    a.put("preview", "/api/media/"+rid+"/preview.wav");
                    // The JSON is embedded as a literal argument; the && guard skips the call if
                    // the page has not defined window.__nativeMedia.
                    final String js = "window.__nativeMedia&&window.__nativeMedia("+a.toString()+")";
                    runOnUiThread(new Runnable() { public void run() { web.evaluateJavascript(js, null); }});
                } else runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, "解码失败：" + r.lastErr(), Toast.LENGTH_LONG).show(); }});
            } catch (final Exception e) {
                runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(MainActivity.this, "导入失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }});
            }
        }});
        t.setDaemon(true); t.start();
    }

    // 保存到 /Music/AudioLab/<name>（scoped storage Q+ 用 MediaStore，老版本写公共目录）
    @JavascriptInterface
    public String saveAudio(String name) {
        try {
            if (server == null || name == null) return "还没准备好";
            File src = new File(server.outDir, name);
            // isInside rejects names such as ../x that resolve outside outDir, and isFile rejects
            // directories and missing files.
            if (!isInside(server.outDir, src) || !src.isFile()) return "找不到 " + name;
            // MIME type comes from the extension, with audio/mpeg as the default: a.opus maps to
            // audio/ogg, a.mp3 to audio/mpeg.
            String mime = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".m4a") ? "audio/mp4"
                        : name.endsWith(".flac") ? "audio/flac" : (name.endsWith(".ogg")||name.endsWith(".opus")) ? "audio/ogg" : "audio/mpeg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/AudioLab");
                // IS_PENDING 1 keeps the new entry hidden from other apps while it is written; it
                // is set back to 0 only after the copy succeeds.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) return "系统拒绝了写入";
                OutputStream os = null; FileInputStream fis = null;
                try {
                    os = getContentResolver().openOutputStream(uri);
                    fis = new FileInputStream(src);
                    byte[] buf = new byte[65536]; int n;
                    while ((n = fis.read(buf)) > 0) os.write(buf, 0, n);
                    fis.close(); os.close();
                } catch (Exception e) {
                    Ff.close(fis); Ff.close(os);
                    // On a copy failure the half-written entry is deleted and the exception
                    // rethrown, so the outer catch returns the failure message.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                cv.clear(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, cv, null, null);
                return "已存到 音乐/AudioLab/" + name;
            } else {
                // Before API 29 the file is written straight into the public Music/AudioLab
                // folder, replacing any file with the same name.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioLab");
                dir.mkdirs(); File dst = new File(dir, name);
                // The destination is checked too, so a name cannot place the copy outside
                // Music/AudioLab.
                if (!isInside(dir, dst)) return "找不到 " + name;
                FileInputStream fis = null; FileOutputStream fos = null;
                try {
                    fis = new FileInputStream(src); fos = new FileOutputStream(dst);
                    byte[] buf = new byte[65536]; int n; while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
                    fis.close(); fos.close();
                } finally { Ff.close(fis); Ff.close(fos); }
                return "已存到 " + dst.getAbsolutePath();
            }
        } catch (Exception e) { return "保存失败：" + e.getMessage(); }
    }

    /**
     * Canonical paths resolve .. segments and symlinks; the trailing separator stops a base of
     * /out from matching /outx/file.
     */
    private static boolean isInside(File base, File f) throws java.io.IOException {
        String b = base.getCanonicalPath();
        if (!b.endsWith(File.separator)) b = b + File.separator;
        return f.getCanonicalPath().startsWith(b);
    }

    /**
     * 500 gives 500B, 1536 gives 2KB because %.0f rounds 1.5 up, and 1048576 gives 1.0MB.
     */
    private static String hsize(long b) {
        if (b < 1024) return b + "B"; if (b < 1<<20) return String.format(Locale.US,"%.0fKB",b/1024.0);
        return String.format(Locale.US,"%.1fMB", b/(1024.0*1024));
    }
}
