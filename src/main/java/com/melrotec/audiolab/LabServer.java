/*
 * A local HTTP server that listens only on the loopback address, serving the bundled web page and
 * the JSON endpoints it calls for uploading, converting, cutting, processing and listing audio.
 * start() creates the media, out and tmp folders and binds the socket, so every route depends on
 * it having run first. A background thread accepts connections and hands each socket to an
 * eight-thread pool; handle() parses the request head and route() dispatches by path. The audio
 * endpoints build an argument list, pass it to Ff.run, and let done() check the produced file in
 * outDir before replying. analyze() parses Ff.run's text output into duration and stream details
 * for uploads, fades and results.
 */
package com.melrotec.audiolab;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置 HTTP 服务
 *
 * 监听 127.0.0.1 随机端口，服务内置的 index.html 与静态资源，并在本机实现前端用到的接口：
 * 上传、渲染、截取/转码、处理台、剪切、删除、文件库、健康检查等。
 */
public class LabServer {

  /**
   * Reported twice in the health reply's "android" field, as VER + "/" + VER.
   */
  private static final String VER = "1.0";

  private final Context ctx;
  /**
   * Stays 0 until start() has bound the socket; port() returns this cached value.
   */
  private int port = 0;
  private ServerSocket serverSocket;
  /**
   * At most eight requests are handled at once; further accepted sockets wait in the pool's queue.
   */
  private final ExecutorService pool = Executors.newFixedThreadPool(8);

  /**
   * Holds one subfolder per upload, named by its rid, with original<ext>, preview.wav and
   * meta.json inside.
   */
  public File mediaDir; // 上传媒体
  /**
   * Flat folder of converted results; /files/, /download/, the library listing and apiDelete all
   * look names up here by base name only.
   */
  public File outDir; // 输出声音库
  /**
   * Receives raw render uploads, each deleted once its conversion has finished.
   */
  public File tmpDir;

  public LabServer(Context ctx) {
    // Keeps the application context, so the server does not hold on to whichever component created
    // it.
    this.ctx = ctx.getApplicationContext();
  }

  /** 启动服务，返回端口 */
  public int start() throws IOException {
    // The three folder fields are assigned here and are null until start() runs; mkdirs() is
    // harmless when they already exist.
    mediaDir = new File(ctx.getFilesDir(), "media");
    outDir = new File(ctx.getFilesDir(), "out");
    tmpDir = new File(ctx.getFilesDir(), "tmp");
    mediaDir.mkdirs();
    outDir.mkdirs();
    tmpDir.mkdirs();

    // 仅监听回环地址
    serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
    // Binding to port 0 lets the system choose a free port, and reading it back here is how the
    // caller learns it; the backlog is 32 pending connections.
    port = serverSocket.getLocalPort();
    Thread t =
        new Thread(
            new Runnable() {
              public void run() {
                // The loop only exits when accept() throws an IOException, such as once the
                // listening socket is closed.
                while (true) {
                  try {
                    final Socket s = serverSocket.accept();
                    // A 120000 ms read timeout frees a worker after two minutes of silence from a
                    // stalled client.
                    s.setSoTimeout(120000);
                    pool.execute(
                        new Runnable() {
                          public void run() {
                            handle(s);
                          }
                        });
                  } catch (IOException e) {
                    return;
                  }
                }
              }
            });
    // Daemon status keeps the accept thread from holding the process open on its own.
    t.setDaemon(true);
    t.start();
    return port;
  }

  /** 停止服务：关闭监听端口，工作线程做完手头的请求后退出 */
  public void stop() {
    Ff.close(serverSocket);
    // shutdown() refuses new tasks but lets queued and running handlers finish.
    pool.shutdown();
  }

  public int port() {
    return port;
  }

  /** 生成新的 rid */
  public String newRid() {
    // Public access to the same generator uploads use, so callers get IDs in the format resolve()
    // recognises.
    return ridNew();
  }

  // ===== HTTP 处理 ======================================================
  private void handle(Socket s) {
    // Handles exactly one request per connection: every response says Connection: close and the
    // socket is closed in finally. Any exception becomes a 500 JSON error when the output stream
    // exists; if writing that fails too, it is dropped.
    OutputStream os = null;

    try {
      InputStream is = s.getInputStream();
      // Output is buffered in 64 KB; the explicit flush after route() is what sends small
      // responses before the stream is closed.
      os = new BufferedOutputStream(s.getOutputStream(), 65536);
      String head = readHead(is);
      if (head == null) return;
      // The request line splits on spaces, so "GET /api/health HTTP/1.1" gives method "GET" and
      // target "/api/health"; fewer than two parts ends the request silently.
      String[] lines = head.split("\r\n");
      if (lines.length == 0) return;
      String[] first = lines[0].split(" ");
      if (first.length < 2) return;
      String method = first[0];
      String target = first[1];
      Map<String, String> hdr = new HashMap<String, String>();
      for (int i = 1; i < lines.length; i++) {
        int c = lines[i].indexOf(':');
        // Header names are lowercased with Locale.US so lookups such as "range" or "x-filename"
        // work whatever case the client used; a repeated header keeps its last value.
        if (c > 0) hdr.put(lines[i].substring(0, c).trim().toLowerCase(Locale.US), lines[i].substring(c + 1).trim());
      }
      String path = target;
      String query = "";
      // The query is cut off before decoding, so an encoded '?' inside the path stays part of the
      // path.
      int q = target.indexOf('?');
      if (q >= 0) {
        query = target.substring(q + 1);
        path = target.substring(0, q);
      }
      // URLDecoder also turns '+' into a space, which matches how urlEncode writes spaces as %20
      // in returned links.
      path = urlDecode(path);
      long contentLen = 0;
      try {
        // A missing or non-numeric Content-Length leaves 0, so POST handlers then read an empty
        // body.
        contentLen = Long.parseLong(hdr.get("content-length") == null ? "0" : hdr.get("content-length"));
      } catch (Exception ignore) {
      }

      route(method, path, query, hdr, is, contentLen, os);
      os.flush();
    } catch (Exception e) {
      try {
        if (os != null) json(os, 500, "{\"ok\":false,\"error\":" + quoteJson(e.toString()) + "}");
      } catch (Exception ignore) {
      }
    } finally {
      Ff.close(os);
      try {
        s.close();
      } catch (IOException ignore) {
      }
    }
  }

  /** 读到 \r\n\r\n 为止的请求头 */
  private String readHead(InputStream is) throws IOException {
    // Reads one byte at a time so nothing past the blank line is consumed; the body is read later
    // from the same stream. Stops at CRLFCRLF, at end of stream, or once more than 65536 bytes
    // have accumulated, and returns null only when no byte arrived at all.
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    int b1 = -1, b2 = -1, b3 = -1, b4 = -1, b;
    while ((b = is.read()) != -1) {
      bo.write(b);
      b4 = b3;
      b3 = b2;
      b2 = b1;
      b1 = b;
      // b1 is the newest byte and b4 the oldest of the last four, so this tests whether the stream
      // just ended with \r\n\r\n.
      if (b == '\n' && b2 == '\r' && b3 == '\n' && b4 == '\r') break;
      if (bo.size() > 65536) break; // 头太大，放弃
    }
    if (bo.size() == 0) return null;
    // ISO-8859-1 maps each byte to exactly one char, so the head text keeps its byte count.
    return new String(bo.toByteArray(), "ISO-8859-1");
  }

  /**
   * Routes are checked in order: OPTIONS, bundled page and assets, file downloads, media files,
   * then the GET-style APIs, which answer any method. Everything after the POST check needs POST,
   * so other methods on those paths get 404.
   */
  private void route(String m, String p, String q, Map<String, String> hdr, InputStream is, long clen, OutputStream os)
      throws Exception {
    if ("OPTIONS".equals(m)) {
      // Preflight requests get an empty 204 that still carries the CORS header written by
      // sendHead.
      sendHead(os, 204, "text/plain", 0, null);
      return;
    }
    // 静态：页面（内置）
    if (p.equals("/") || p.equals("/index.html")) {
      asset(os, "index.html", "text/html; charset=utf-8");
      return;
    }
    if (p.startsWith("/static/")) {
      // substring(8) removes "/static/", so "/static/app.js" is served from the asset named
      // "app.js" at the asset root; any name containing ".." is refused with 403.
      String a = p.substring(8);
      if (a.contains("..")) {
        json(os, 403, "{\"ok\":false,\"error\":\"bad path\"}");
        return;
      }
      // The content type comes from the suffix alone; anything not listed is sent as UTF-8 plain
      // text.
      asset(os, a, a.endsWith(".js")?"application/javascript; charset=utf-8":a.endsWith(".css")?"text/css; charset=utf-8":a.endsWith(".json")?"application/manifest+json; charset=utf-8":a.endsWith(".svg")?"image/svg+xml":a.endsWith(".png")?"image/png":"text/plain; charset=utf-8");
      return;
    }

    // 产物下载 / 试听
    if (p.startsWith("/files/")) {
      // substring(7) removes "/files/", and safeBase keeps only the last path segment, so the
      // lookup stays a direct child of outDir.
      file(os, new File(outDir, safeBase(p.substring(7))), null, hdr);
      return;
    }
    if (p.startsWith("/download/")) {
      // substring(10) removes "/download/"; the name is reduced by safeBase the same way as for
      // /files/.
      String n = safeBase(p.substring(10));
      file(os, new File(outDir, n), n, hdr);
      return;
    }

    // 上传媒体目录下的文件
    if (p.startsWith("/api/media/")) {
      String[] sp = p.substring(11).split("/");
      if (sp.length < 2) {
        json(os, 400, "{\"ok\":false,\"error\":\"bad media path\"}");
        return;
      }
      File f = new File(new File(mediaDir, safeBase(sp[0])), safeBase(sp[1]));
      // .wav files are forced to audio/wav; others get a type from mime() by extension.
      file(os, f, sp[1].endsWith(".wav") ? "audio/wav" : null, hdr);
      return;
    }

    // API
    if (p.equals("/api/health")) {
      // The version is taken from the first "version <token>" in the combined out and err text,
      // falling back to "ffmpeg" when absent; ok is true only when Ff.bin(ctx) returns non-null.
      Ff.Result r = Ff.run(ctx, Arrays.asList("-version"), 20);
      String txt = r.out + "\n" + r.err;
      Matcher vm = Pattern.compile("version\\s+(\\S+)").matcher(txt);
      String ver = vm.find() ? vm.group(1) : "ffmpeg";
      JSONObject o = new JSONObject();
        o.put("ok", Ff.bin(ctx)!=null);
        o.put("ffmpeg", Ff.bin(ctx)==null?"":Ff.bin(ctx).getAbsolutePath());
        o.put("version", ver);
        o.put("port", port);
        o.put("out", outDir.getAbsolutePath());
        o.put("android", VER + "/" + VER);
      json(os, 200, o.toString());
      return;
    }
    if (p.equals("/api/library")) {
      json(os, 200, library().toString());
      return;
    }

    // Only POST requests continue past this point.
    if (!m.equals("POST")) {
      // 非 POST：未知路径
      json(os, 404, "{\"ok\":false,\"error\":" + quoteJson("未知路径 " + p) + "}");
      return;
    }

    // 上传/渲染：原始音频流（文件名放在 X-Filename 头）
    if (p.equals("/api/upload")) {
      // Upload and render stream the raw body straight into a file instead of buffering it in
      // memory.
      apiUpload(hdr, is, clen, os);
      return;
    }
    if (p.equals("/api/render")) {
      apiRender(hdr, is, clen, os);
      return;
    }

    // 其他 POST：JSON body
    byte[] body = new byte[(int) clen];
    new DataInputStream(is).readFully(body);
    JSONObject req = body.length > 0 ? new JSONObject(new String(body, "UTF-8")) : new JSONObject();
    if (p.equals("/api/extract")) apiExtract(req, os);
    else if (p.equals("/api/process")) apiProcess(req, os);
    else if (p.equals("/api/trim")) apiTrim(req, os);
    else if (p.equals("/api/delete")) apiDelete(req, os);
    else json(os, 404, "{\"ok\":false,\"error\":\"未知接口\"}");
  }

  // ===== 上传：存原文件 + 快速生成 preview.wav + 分析 ======================
  private void apiUpload(Map<String, String> hdr, InputStream is, long clen, OutputStream os) throws Exception {
    // Stores an upload under a fresh rid folder, checks it with analyze(), builds a preview WAV,
    // writes meta.json and replies with the same JSON. Each failure deletes the rid folder first,
    // so no half-made upload remains. A missing X-Filename becomes "audio.bin".
    String name = safeName(urlDecode(hdr.get("x-filename") == null ? "audio.bin" : hdr.get("x-filename")));
    String rid = ridNew();
    File d = new File(mediaDir, rid);
    d.mkdirs();
    String ext = extOf(name);
    // The original keeps the uploaded extension; resolve() later finds it by the "original" name
    // prefix.
    File orig = new File(d, "original" + ext);
    copy(is, clen, orig);
    if (orig.length() == 0) {
      deleteTree(d);
      json(os, 400, "{\"ok\":false,\"error\":\"空文件\"}");
      return;
    }
    JSONObject st = analyze(orig);
    // Video-only files pass this check; whether they hold decodable audio is settled by the
    // preview step below.
    if (st.optJSONObject("audio") == null && st.optJSONObject("video") == null) {
      deleteTree(d);
      json(os, 400, "{\"ok\":false,\"error\":\"这个文件里没找到音轨\"}");
      return;
    }
    // 快速 wav 预览：立刻出波形
    File preview = new File(d, "preview.wav");
    Ff.Result r =
        Ff.run(
            ctx,
            Arrays.asList("-y", "-loglevel", "error", "-i", orig.getAbsolutePath(), "-vn", "-ac", "2", "-ar", "44100",
                "-c:a", "pcm_s16le", preview.getAbsolutePath()),
            600);
    // The preview counts as failed on a non-zero exit code, a missing file, or one under 44 bytes.
    if (r.code != 0 || !preview.exists() || preview.length() < 44) {
      deleteTree(d);
      json(os, 400, "{\"ok\":false,\"error\":" + quoteJson("无法解码这个文件的音频: " + r.lastErr()) + "}");
      return;
    }
    st.put("rid", rid);
    st.put("name", name);
    st.put("size", orig.length());
    st.put("preview", "/api/media/" + rid + "/preview.wav");
    writeText(new File(d, "meta.json"), st.toString());
    json(os, 200, st.toString());
  }

  // ===== 渲染（已在浏览器端混音好，落盘成目标格式） =======================
  private void apiRender(Map<String, String> hdr, InputStream is, long clen, OutputStream os) throws Exception {
    // Saves the uploaded mix to tmp, converts it into outDir with the requested codec and
    // settings, deletes the temp file whatever the result, then lets done() verify and reply. For
    // example X-Filename "song.wav" with X-Format "flac" gives "song.flac", or "song(2).flac" if
    // that already exists.
    String name = safeName(hdr.get("x-filename") == null ? "mix.wav" : urlDecode(hdr.get("x-filename")));
    String fmt = hdr.get("x-format") == null ? "mp3" : hdr.get("x-format").toLowerCase(Locale.US);
    String bitrate = hdr.get("x-bitrate") == null ? "192" : hdr.get("x-bitrate");
    String sr = hdr.get("x-samplerate") == null ? "44100" : hdr.get("x-samplerate");
    String ch = hdr.get("x-channels") == null ? "2" : hdr.get("x-channels");
    File tmp = new File(tmpDir, "r" + System.nanoTime() + ".wav");
    copy(is, clen, tmp);
    // Under 44 bytes counts as no audio received.
    if (tmp.length() < 44) {
      tmp.delete();
      json(os, 400, "{\"ok\":false,\"error\":\"没有收到音频数据\"}");
      return;
    }
    // format() turns any unlisted value into mp3 before the extension is chosen.
    fmt = format(fmt);
    String outext = extFor(fmt);
    String base = stripExt(name);
    if (base.length() == 0) base = "mix";
    String outn = uniqueName(base + "." + outext);
    File outf = new File(outDir, outn);
    List<String> args = new ArrayList<String>();
    args.addAll(Arrays.asList("-y", "-loglevel", "error", "-i", tmp.getAbsolutePath()));
    addCodecArgs(args, fmt, bitrate, sr, ch);
    args.addAll(Arrays.asList("-map_metadata", "-1", outf.getAbsolutePath()));
    Ff.Result r = Ff.run(ctx, args, 900);
    tmp.delete();
    done(os, outf, outn, fmt, r);
  }

  // ===== 截取/转码 ======================================================
  private void apiExtract(JSONObject b, OutputStream os) throws Exception {
    // Cuts and converts a source, optionally through an ops filter chain. The output name adds
    // "_提取_" and an HHmmss stamp, e.g. "talk_提取_140509.mp3". Start and end are placed before -i
    // along with the other leading options.
    File src = resolve(b.optString("ref", ""));
    String fmt = format(b.optString("format", "mp3"));
    String ext = extFor(fmt);
    String base = stripExt(safeName(b.optString("name", "audio")));
    String out = uniqueName(base + "_提取_" + stamp() + "." + ext);
    File outf = new File(outDir, out);
    List<String> args = new ArrayList<String>();
    args.addAll(Arrays.asList("-y", "-loglevel", "error"));
    // A bound counts only when the key exists, is not null and is non-empty as text, so "" or null
    // means the file's own edge.
    boolean hasStart = b.has("start") && !b.isNull("start") && b.optString("start").length() > 0;
    boolean hasEnd = b.has("end") && !b.isNull("end") && b.optString("end").length() > 0;
    if (hasStart) args.addAll(Arrays.asList("-ss", String.valueOf(b.optDouble("start", 0))));
    if (hasEnd) args.addAll(Arrays.asList("-to", String.valueOf(b.optDouble("end", 0))));
    args.addAll(Arrays.asList("-i", src.getAbsolutePath(), "-vn"));
    JSONArray ops = b.optJSONArray("ops");
    if (ops != null && ops.length() > 0) {
      for (int i = 0; i < ops.length(); i++) {
        JSONObject o = ops.getJSONObject(i);
        if ("fade".equals(o.optString("type")) && !o.has("dur")) {
          // analyze() runs once for every fade op that lacks a dur value, each time on the whole
          // source.
          JSONObject st = analyze(src);
          // 截取后的时长：淡出从片段末尾往前算
          double full = st.optDouble("duration", 0);
          // The fade window equals the cut length: a 120 s source with start 10 and end 50 gives
          // dur 40; with end 200, min() caps it at 120, giving 110; with no end it is 120 - 10.
          o.put("dur", (hasEnd ? Math.min(b.optDouble("end", 0), full) : full) - (hasStart ? b.optDouble("start", 0) : 0));
        }
      }
      String af = buildFilter(ops);
      if (af.length() > 0) args.addAll(Arrays.asList("-af", af));
    }
    addCodecArgs(args, fmt, b.optString("bitrate", "192"), b.optString("samplerate", "44100"),
        b.optString("channels", "2"));
    args.addAll(Arrays.asList("-map_metadata", "-1", outf.getAbsolutePath()));
    Ff.Result r = Ff.run(ctx, args, 1800);
    done(os, outf, out, fmt, r);
  }

  // ===== 处理台（无截取，按 ops 处理） =====================================
  private void apiProcess(JSONObject b, OutputStream os) throws Exception {
    // Same pipeline as apiExtract but on the whole source, so a fade without dur gets the full
    // source duration. With no ops the filter chain is just the trailing resample step from
    // buildFilter.
    File src = resolve(b.optString("ref", ""));
    String fmt = format(b.optString("format", "mp3"));
    String ext = extFor(fmt);
    String base = stripExt(safeName(b.optString("name", "processed")));
    String out = uniqueName(base + "_处理_" + stamp() + "." + ext);
    File outf = new File(outDir, out);
    JSONArray ops = b.optJSONArray("ops");
    if (ops == null) ops = new JSONArray();
    // 把 fade.out 的 dur 补上（需要时长）
    for (int i = 0; i < ops.length(); i++) {
      JSONObject o = ops.getJSONObject(i);
      if ("fade".equals(o.optString("type")) && !o.has("dur")) {
        JSONObject st = analyze(src);
        o.put("dur", st.optDouble("duration", 0));
      }
    }
    List<String> args = new ArrayList<String>();
    args.addAll(Arrays.asList("-y", "-loglevel", "error", "-i", src.getAbsolutePath(), "-vn"));
    String af = buildFilter(ops);
    if (af.length() > 0) args.addAll(Arrays.asList("-af", af));
    addCodecArgs(args, fmt, b.optString("bitrate", "192"), b.optString("samplerate", "44100"),
        b.optString("channels", "2"));
    args.addAll(Arrays.asList("-map_metadata", "-1", outf.getAbsolutePath()));
    Ff.Result r = Ff.run(ctx, args, 1800);
    done(os, outf, out, fmt, r);
  }

  /**
   * Cuts without filters: start is always passed, defaulting to 0, while end is passed only when
   * present and not null.
   */
  private void apiTrim(JSONObject b, OutputStream os) throws Exception {
    File src = resolve(b.optString("ref", ""));
    String fmt = format(b.optString("format", "mp3"));
    String ext = extFor(fmt);
    String base = stripExt(safeName(b.optString("name", "clip")));
    String out = uniqueName(base + "_剪切_" + stamp() + "." + ext);
    File outf = new File(outDir, out);
    List<String> args = new ArrayList<String>();
    args.addAll(Arrays.asList("-y", "-loglevel", "error", "-ss", String.valueOf(b.optDouble("start", 0))));
    if (b.has("end") && !b.isNull("end"))
      args.addAll(Arrays.asList("-to", String.valueOf(b.optDouble("end", 0))));
    args.addAll(Arrays.asList("-i", src.getAbsolutePath(), "-vn"));
    addCodecArgs(args, fmt, b.optString("bitrate", "192"), b.optString("samplerate", "44100"),
        b.optString("channels", "2"));
    args.addAll(Arrays.asList("-map_metadata", "-1", outf.getAbsolutePath()));
    Ff.Result r = Ff.run(ctx, args, 900);
    done(os, outf, out, fmt, r);
  }

  /**
   * Deletes only a direct child of outDir by base name; an empty name, a missing file or a failed
   * delete all answer 404.
   */
  private void apiDelete(JSONObject b, OutputStream os) throws Exception {
    String name = safeBase(b.optString("name", ""));
    File f = new File(outDir, name);
    if (name.length() > 0 && f.exists() && f.delete()) json(os, 200, "{\"ok\":true}");
    else json(os, 404, "{\"ok\":false,\"error\":\"文件不存在\"}");
  }

  /** 转码完成后：校验文件是否真的生成，返回给前端 JSON。 */
  private void done(OutputStream os, File f, String name, String fmt, Ff.Result r) throws Exception {
    // The output counts as failed on a non-zero r.code, a missing file or an empty one; any
    // partial file is deleted before the 500. On success the reply carries links, sizes and a
    // duration measured by analyze() on the output itself.
    if (r.code != 0 || !f.exists() || f.length() == 0) {
      if (f.exists()) f.delete();
      json(os, 500, "{\"ok\":false,\"error\":" + quoteJson("转码失败: " + r.lastErr()) + "}");
      return;
    }
    JSONObject rep = new JSONObject();
    rep.put("ok", true);
    rep.put("name", name);
    // Names are percent-encoded with %20 for spaces so the link decodes back to the same name in
    // handle().
    rep.put("url", "/files/" + urlEncode(name));
    rep.put("download", "/download/" + urlEncode(name));
    rep.put("size", f.length());
    rep.put("size_h", hsize(f.length()));
    rep.put("duration", analyze(f).optDouble("duration", 0));
    rep.put("format", fmt);
    json(os, 200, rep.toString());
  }

  // ===== 库 =============================================================
  private JSONObject library() throws Exception {
    // Lists outDir newest first by modification time. Only the first 200 entries are examined, and
    // folders and names starting with "_" are skipped within them, so fewer than 200 items can
    // come back.
    JSONObject o = new JSONObject();
    JSONArray a = new JSONArray();
    o.put("ok", true);
    File[] fs = outDir.listFiles();
    if (fs != null) {
      Arrays.sort(
          fs,
          new Comparator<File>() {
            public int compare(File x, File y) {
              return Long.compare(y.lastModified(), x.lastModified());
            }
          });
      for (int i = 0; i < fs.length && i < 200; i++) {
        File f = fs[i];
        if (!f.isFile() || f.getName().startsWith("_")) continue;
        JSONObject it = new JSONObject();
        it.put("name", f.getName());
        it.put("size", f.length());
        it.put("size_h", hsize(f.length()));
        it.put("mtime", f.lastModified() / 1000);
        // A fresh SimpleDateFormat per entry keeps this formatter unshared between the pool's
        // threads.
        it.put("time", new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(f.lastModified())));
        it.put("url", "/files/" + urlEncode(f.getName()));
        it.put("ext", extOf(f.getName()).replace(".", ""));
        a.put(it);
      }
    }
    o.put("items", a);
    return o;
  }

  // ===== 分析（ffmpeg -i 解析 Stream 行） ===============================
  public JSONObject analyze(File f) {
    // Passes "-i" with the file to Ff.run and parses the combined err and out text. It fills
    // duration in seconds, the first container name, and the first audio and first video stream
    // when found. Callers treat a missing "audio" key as no audio stream. Any exception keeps
    // whatever was already set and forces duration to 0.
    JSONObject o = new JSONObject();
    try {
      Ff.Result r = Ff.run(ctx, Arrays.asList("-i", f.getAbsolutePath()), 60);
      String txt = r.err + r.out;
      double dur = 0;
      Matcher mm = P_DUR.matcher(txt);
      if (mm.find()) {
        // For "Duration: 00:03:25.48" this gives 0*3600 + 3*60 + 25.48 = 205.48 seconds.
        dur =
            Integer.parseInt(mm.group(1)) * 3600
                + Integer.parseInt(mm.group(2)) * 60
                + Double.parseDouble(mm.group(3));
      }
      o.put("duration", dur);
      Matcher im = P_IN.matcher(txt);
      o.put("container", im.find() ? im.group(1).trim() : "");
      Matcher am = P_AUD.matcher(txt);
      if (am.find()) {
        JSONObject au = new JSONObject();
        au.put("codec", am.group(1).trim());
        au.put("sample_rate", Integer.parseInt(am.group(3)));
        String lay = am.group(4).trim();
        // A digit count followed by "ch" wins, as in "6 ch"; otherwise "mono" gives 1 and every
        // other layout, such as "stereo", gives 2.
        Matcher cm = Pattern.compile("(\\d+)\\s*ch").matcher(lay);
        au.put("channels", cm.find() ? Integer.parseInt(cm.group(1)) : (lay.contains("mono") ? 1 : 2));
        au.put("layout", lay);
        o.put("audio", au);
      }
      Matcher vm = P_VID.matcher(txt);
      if (vm.find()) {
        JSONObject v = new JSONObject();
        v.put("codec", vm.group(1).trim());
        v.put("size", vm.group(2));
        o.put("video", v);
      }
    } catch (Exception e) {
      try {
        o.put("duration", 0);
      } catch (Exception ignore) {
      }
    }
    return o;
  }

  private static final Pattern P_DUR = Pattern.compile("Duration:\\s*(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
  /**
   * Group 1 is the codec up to the first comma, the optional group 2 skips one extra field, group
   * 3 is the sample rate before "Hz" and group 4 the layout. "Stream #0:0: Audio: mp3, 44100 Hz,
   * stereo, fltp" gives mp3, 44100 and stereo.
   */
  private static final Pattern P_AUD =
      Pattern.compile("Stream #\\d+:\\d+.*?Audio:\\s*([^,]+)(?:,\\s*([^,]+))?,\\s*(\\d+)\\s*Hz,\\s*([^,]+)");
  /**
   * Group 2 is the first WxH size of two to five digits on each side that follows "Video:".
   */
  private static final Pattern P_VID =
      Pattern.compile("Stream #\\d+:\\d+.*?Video:\\s*([^,]+),.*?(\\d{2,5}x\\d{2,5})");
  /**
   * Only the first comma-separated name is kept, so "Input #0, wav, from" yields "wav".
   */
  private static final Pattern P_IN = Pattern.compile("Input #0,\\s*([^,]+),");

  // ===== 编码参数 ==========================================================
  private static String format(String f) {
    // Lowercases the request and keeps it only if it is one of the eight supported formats; null
    // or anything else, such as "mp4", becomes "mp3".
    if (f == null) return "mp3";
    f = f.toLowerCase(Locale.US);
    if (f.equals("m4a") || f.equals("aac") || f.equals("ogg") || f.equals("opus") || f.equals("flac")
        || f.equals("wav") || f.equals("wma") || f.equals("mp3")) return f;
    return "mp3";
  }

  /**
   * The output extension equals the format name for all eight formats.
   */
  private static String extFor(String f) {
    if (f.equals("aac")) return "aac";
    return f;
  }

  /**
   * Numbers are parsed as doubles and truncated, so "192.5" gives 192; blank or unparsable values
   * keep 0, 44100 and 2. A bitrate of 0 means the codec default: 192k, or 128k for opus. For wav
   * the bitrate field picks the sample width: with the default "192" it is pcm_s24le, and only
   * values below 24, such as 16, give pcm_s16le.
   */
  private static void addCodecArgs(List<String> a, String fmt, String bitrateS, String srS, String chS)
      throws Exception {
    int bitrate = 0, sr = 44100, ch = 2;
    try {
      bitrate = (int) Double.parseDouble(bitrateS == null || bitrateS.length() == 0 ? "192" : bitrateS);
    } catch (Exception ignore) {
    }
    try {
      sr = (int) Double.parseDouble(srS == null || srS.length() == 0 ? "44100" : srS);
    } catch (Exception ignore) {
    }
    try {
      ch = (int) Double.parseDouble(chS == null || chS.length() == 0 ? "2" : chS);
    } catch (Exception ignore) {
    }
    // opus always gets 48000 regardless of the requested rate.
    if (fmt.equals("opus")) sr = 48000;
    if (fmt.equals("mp3")) a.addAll(Arrays.asList("-c:a", "libmp3lame", "-b:a", (bitrate == 0 ? 192 : bitrate) + "k"));
    else if (fmt.equals("m4a")) {
      a.addAll(Arrays.asList("-c:a", "aac", "-b:a", (bitrate == 0 ? 192 : bitrate) + "k", "-movflags", "+faststart"));
    } else if (fmt.equals("aac")) {
      a.addAll(Arrays.asList("-c:a", "aac", "-b:a", (bitrate == 0 ? 192 : bitrate) + "k", "-f", "adts"));
    } else if (fmt.equals("ogg")) a.addAll(Arrays.asList("-c:a", "libvorbis", "-q:a", "6"));
    else if (fmt.equals("opus")) a.addAll(Arrays.asList("-c:a", "libopus", "-b:a", (bitrate == 0 ? 128 : bitrate) + "k"));
    else if (fmt.equals("flac")) a.addAll(Arrays.asList("-c:a", "flac", "-compression_level", "8"));
    else if (fmt.equals("wav")) a.addAll(Arrays.asList("-c:a", bitrate >= 24 ? "pcm_s24le" : "pcm_s16le"));
    else if (fmt.equals("wma")) a.addAll(Arrays.asList("-c:a", "wmav2", "-b:a", (bitrate == 0 ? 192 : bitrate) + "k"));
    else a.addAll(Arrays.asList("-c:a", "libmp3lame", "-b:a", "192k"));
    // Rate and channel options are added last, after the codec options, for every format.
    a.addAll(Arrays.asList("-ar", String.valueOf(sr), "-ac", String.valueOf(ch)));
  }

  // ===== 处理台 ops → 滤镜链 ==============================================
  private String buildFilter(JSONArray ops) {
    // Turns ops into one comma-joined filter chain in array order, skipping non-object entries,
    // unknown types and ops that produce nothing. The chain always ends with aresample=44100, so
    // the result is never empty.
    StringBuilder sb = new StringBuilder();
    // Holds the product of every speed rate seen so far; only fades after a speed op are divided
    // by it, so speed 2 before a fade on a 60 s source puts a 3 s fade out at 27 s.
    double tempo = 1; // 之前的变速：后面的淡出按变速后的时长算
    for (int i = 0; i < ops.length(); i++) {
      JSONObject o;
      try {
        o = ops.getJSONObject(i);
      } catch (Exception e) {
        continue;
      }
      String kind = o.optString("type"), f = null;
      if (kind.equals("gain")) f = "volume=" + (float) o.optDouble("db", 0) + "dB";
      else if (kind.equals("speed")) {
        // The rate is clamped to 0.25..4 before it is split into stages.
        double r = Math.max(0.25, Math.min(4.0, o.optDouble("rate", 1.0)));
        tempo *= r;
        StringBuilder ch = new StringBuilder();
        double rr = r;
        // Each stage stays within 0.5..2: rate 3 gives "atempo=2.0,atempo=1.5000", rate 0.3 gives
        // "atempo=0.5,atempo=0.6000", and rate 1 emits nothing.
        while (rr > 2.0) {
          ch.append("atempo=2.0,");
          rr /= 2.0;
        }
        while (rr < 0.5) {
          ch.append("atempo=0.5,");
          rr /= 0.5;
        }
        if (Math.abs(rr - 1) > 0.001) ch.append(String.format(Locale.US, "atempo=%.4f", rr));
        f = ch.toString();
        // A leftover factor within 0.001 of 1 is dropped, leaving a trailing comma to strip; rate
        // 2.001 ends as "atempo=2.0".
        if (f.endsWith(",")) f = f.substring(0, f.length() - 1);
      } else if (kind.equals("pitch")) {
        double s = o.optDouble("semitones", 0);
        // The ratio is 2^(s/12): +12 semitones gives 2.0, -12 gives 0.5, and shifts of 0.01 or
        // less add nothing.
        if (Math.abs(s) > 0.01) f = String.format(Locale.US, "rubberband=pitch=%.5f", Math.pow(2.0, s / 12.0));
      } else if (kind.equals("fade")) {
        // dur is the clip length after earlier speed changes; the fade in always starts at 0.
        double a = o.optDouble("in", 0), b = o.optDouble("out", 0), dur = o.optDouble("dur", 0) / tempo;
        StringBuilder pc = new StringBuilder();
        if (a > 0) pc.append(String.format(Locale.US, "afade=t=in:st=0:d=%.3f", a));
        // A fade out is added only when the clip outlasts it by more than 0.01 s; with dur 40 and
        // out 3 it becomes st=37.000:d=3.000.
        if (b > 0 && dur > b + 0.01) {
          if (pc.length() > 0) pc.append(",");
          pc.append(String.format(Locale.US, "afade=t=out:st=%.3f:d=%.3f", dur - b, b));
        }
        f = pc.toString();
      } else if (kind.equals("reverse")) f = "areverse";
      else if (kind.equals("denoise")) f = String.format(Locale.US, "afftdn=nf=%.1f", o.optDouble("nf", -25.0));
      else if (kind.equals("reverb")) {
        // Three taps at 60, 140 and 260 with decays scaled from mix; mix 1.0 gives 0.70|0.45|0.25.
        double m = o.optDouble("mix", 0.35);
        f =
            String.format(
                Locale.US, "aecho=0.8:0.85:60|140|260:%.2f|%.2f|%.2f", m * 0.7, m * 0.45, m * 0.25);
      } else if (kind.equals("eq")) {
        JSONArray bands = o.optJSONArray("bands");
        StringBuilder ch = new StringBuilder();
        if (bands != null) {
          for (int j = 0; j < bands.length(); j++) {
            JSONObject bnd = bands.optJSONObject(j);
            if (bnd == null) continue;
            // Band frequency is clamped to 20..20000 Hz and bands with gain of 0.01 dB or less are
            // dropped; if all drop, the eq op adds nothing.
            double fr = Math.max(20, Math.min(20000, bnd.optDouble("f", 1000.0)));
            double g = bnd.optDouble("g", 0.0), q = bnd.optDouble("q", 1.0);
            if (Math.abs(g) > 0.01) {
              if (ch.length() > 0) ch.append(",");
              ch.append(String.format(Locale.US, "equalizer=f=%.0f:t=q:w=%.2f:g=%.2f", fr, q, g));
            }
          }
        }
        f = ch.toString();
      } else if (kind.equals("lowcut")) f = String.format(Locale.US, "highpass=f=%.0f", o.optDouble("hz", 80.0));
      else if (kind.equals("highcut")) f = String.format(Locale.US, "lowpass=f=%.0f", o.optDouble("hz", 12000.0));
      else if (kind.equals("compress")) {
        f =
            String.format(
                Locale.US,
                "acompressor=threshold=%.3f:ratio=%.2f:attack=%.0f:release=%.0f",
                o.optDouble("threshold", 0.125),
                o.optDouble("ratio", 4.0),
                o.optDouble("attack", 10.0),
                o.optDouble("release", 200.0));
      } else if (kind.equals("normalize")) f = "loudnorm=I=-14:TP=-1.5:LRA=11";
      else if (kind.equals("mono")) f = "pan=mono|c0=0.5*c0+0.5*c1";
      else if (kind.equals("chorus")) f = "chorus=0.6:0.9:50|60:0.4|0.32:0.25|0.3:2|2.3";
      else if (kind.equals("tremolo")) f = String.format(Locale.US, "tremolo=f=%.2f:d=%.2f", o.optDouble("hz", 5.0), o.optDouble("depth", 0.4));
      else if (kind.equals("vibrato")) f = String.format(Locale.US, "vibrato=f=%.2f:d=%.2f", o.optDouble("hz", 5.0), o.optDouble("depth", 0.5));
      else if (kind.equals("silence_trim")) {
        // Trims leading and trailing stretches below -45dB.
        f = "silenceremove=start_periods=1:start_duration=0.05:start_threshold=-45dB:stop_periods=-1:stop_duration=0.25:stop_threshold=-45dB";
      }
      // Skipping null and empty strings keeps ops that produce nothing, like speed 1 or pitch 0,
      // from leaving empty slots between commas.
      if (f != null && f.length() > 0) {
        if (sb.length() > 0) sb.append(",");
        sb.append(f);
      }
    }
    if (sb.length() > 0) sb.append(",");
    sb.append("aresample=44100");
    return sb.toString();
  }

  // ===== 引用解析 =========================================================
  private File resolve(String ref) throws Exception {
    // A ref of 12 digits plus 4 lowercase letters or digits, the shape ridNew() produces, names an
    // upload folder and resolves to its file whose name starts with "original". Any other ref is
    // reduced to a base name inside outDir, e.g. "song.mp3" resolves to out/song.mp3. Failures
    // throw, and handle() turns the message into a 500 JSON reply.
    if (ref == null || ref.length() == 0) throw new Exception("缺少来源");
    if (ref.matches("\\d{12}[a-z0-9]{4}")) {
      File d = new File(mediaDir, ref);
      if (!d.isDirectory()) throw new Exception("找不到这个媒体");
      File[] fs = d.listFiles();
      if (fs != null) {
        for (File f : fs) if (f.getName().startsWith("original")) return f;
      }
      throw new Exception("媒体文件缺失");
    }
    File f = new File(outDir, safeBase(ref));
    if (f.isFile()) return f;
    throw new Exception("找不到文件 " + ref);
  }

  // ===== 文件 / 响应 ======================================================
  private void asset(OutputStream os, String name, String mime) throws IOException {
    // The asset is read fully into memory first so its exact length can be sent as Content-Length;
    // a missing asset answers 404 JSON.
    AssetManager am = ctx.getAssets();
    InputStream is;
    try {
      is = am.open(name);
    } catch (IOException e) {
      json(os, 404, "{\"ok\":false,\"error\":\"not found\"}");
      return;
    }
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[32768];
    int n;
    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
    is.close();
    byte[] data = bo.toByteArray();
    sendHead(os, 200, mime, data.length, null);
    os.write(data);
  }

  /**
   * Sends a file, honouring a single byte Range. For a 1000-byte file, "bytes=0-499" sends 0..499,
   * "bytes=500-" sends 500..999 and "bytes=-200" sends 800..999. Any Range header gets status 206,
   * even one that doesn't match the pattern, which then sends the whole file. An empty file gives
   * end = -1 and zero bytes.
   */
  private void file(OutputStream os, File f, String forceMime, Map<String, String> hdr) throws IOException {
    if (!f.isFile()) {
      json(os, 404, "{\"ok\":false,\"error\":\"文件不存在\"}");
      return;
    }
    String mime = forceMime != null ? forceMime : mime(f.getName());
    long len = f.length(), start = 0, end = len - 1;
    String range = hdr.get("range");
    if (range != null) {
      Matcher mm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
      if (mm.find()) {
        if (mm.group(1).length() == 0 && mm.group(2).length() > 0) start = Math.max(0, len - Long.parseLong(mm.group(2)));
        else {
          if (mm.group(1).length() > 0) start = Long.parseLong(mm.group(1));
          if (mm.group(2).length() > 0) end = Math.min(Long.parseLong(mm.group(2)), len - 1);
        }
      }
    }
    long bytes = Math.max(0, end - start + 1);
    Map<String, String> extra = new HashMap<String, String>();
    extra.put("Accept-Ranges", "bytes");
    extra.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
    sendHead(os, range != null ? 206 : 200, mime, bytes, extra);
    FileInputStream fis = new FileInputStream(f);
    try {
      long s = start;
      // skip() may move fewer bytes than asked, so it repeats until the offset is reached or it
      // stops making progress.
      while (s > 0) {
        long sk = fis.skip(s);
        if (sk <= 0) break;
        s -= sk;
      }
      byte[] buf = new byte[65536];
      long remaining = bytes;
      // Sends at most the promised byte count and stops early if the file ends first.
      while (remaining > 0) {
        int want = (int) Math.min(buf.length, remaining);
        int n = fis.read(buf, 0, want);
        if (n <= 0) break;
        os.write(buf, 0, n);
        remaining -= n;
      }
    } finally {
      Ff.close(fis);
    }
  }

  private void json(OutputStream os, int code, String body) throws IOException {
    // Content-Length is the UTF-8 byte count, not the char count, since Chinese error text takes
    // three bytes per character.
    byte[] b = body.getBytes("UTF-8");
    sendHead(os, code, "application/json; charset=utf-8", b.length, null);
    os.write(b);
  }

  private void sendHead(OutputStream os, int code, String mime, long len, Map<String, String> extra)
      throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
    sb.append("Content-Type: ").append(mime).append("\r\n");
    sb.append("Content-Length: ").append(len).append("\r\n");
    sb.append("Access-Control-Allow-Origin: *\r\n");
    sb.append("Cache-Control: no-store\r\n");
    sb.append("Connection: close\r\n");
    if (extra != null) for (Map.Entry<String, String> e : extra.entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
    sb.append("\r\n");
    os.write(sb.toString().getBytes("ISO-8859-1"));
  }

  private static String reason(int c) {
    // Only the status codes this class sends are named; any other code is labelled "OK".
    if (c == 200) return "OK";
    if (c == 204) return "No Content";
    if (c == 206) return "Partial Content";
    if (c == 400) return "Bad Request";
    if (c == 403) return "Forbidden";
    if (c == 404) return "Not Found";
    if (c == 500) return "Internal Server Error";
    return "OK";
  }

  private static String mime(String n) {
    // Case-insensitive by extension; .ogg and .opus both map to audio/ogg and unknown types to
    // octet-stream.
    String e = extOf(n).toLowerCase(Locale.US);
    if (e.equals(".mp3")) return "audio/mpeg";
    if (e.equals(".m4a")) return "audio/mp4";
    if (e.equals(".aac")) return "audio/aac";
    if (e.equals(".wav")) return "audio/wav";
    if (e.equals(".flac")) return "audio/flac";
    if (e.equals(".ogg") || e.equals(".opus")) return "audio/ogg";
    if (e.equals(".wma")) return "audio/x-ms-wma";
    return "application/octet-stream";
  }

  // ===== 工具 =============================================================
  private static String ridNew() {
    // 12 digits of yyMMddHHmmss followed by 4 random chars from 36 choices, which is exactly the
    // shape resolve() tests for; uploads within the same second differ only by that suffix.
    StringBuilder sb = new StringBuilder();
    Random r = new Random();
    sb.append(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
    String CH = "abcdefghijklmnopqrstuvwxyz0123456789";
    for (int i = 0; i < 4; i++) sb.append(CH.charAt(r.nextInt(CH.length())));
    return sb.toString();
  }

  private static String stamp() {
    // Time of day only, e.g. 14:05:09 gives "140509", so names can repeat across days and
    // uniqueName() settles clashes.
    return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
  }

  private String uniqueName(String name) {
    // Tries the name itself, then base(2)...base(998) before the extension, e.g. "a.mp3" then
    // "a(2).mp3"; after that it falls back to base_<millis>.
    if (!new File(outDir, name).exists()) return name;
    String base = stripExt(name), ext = extOf(name);
    for (int i = 2; i < 999; i++) {
      String c = base + "(" + i + ")" + ext;
      if (!new File(outDir, c).exists()) return c;
    }
    return base + "_" + System.currentTimeMillis() + ext;
  }

  private static String extOf(String n) {
    // Includes the dot and needs a dot after the first char, so "a.b.mp3" gives ".mp3" while
    // ".hidden" and "noext" give "".
    int i = n.lastIndexOf('.');
    return i > 0 ? n.substring(i) : "";
  }

  private static String stripExt(String n) {
    // Same rule as extOf(), so ".hidden" is returned whole.
    int i = n.lastIndexOf('.');
    return i > 0 ? n.substring(0, i) : n;
  }

  private static String safeBase(String n) {
    // Backslashes become slashes and only the text after the last slash is kept; "a\\b/../c.mp3"
    // gives "c.mp3", "dir/" gives "" and ".." gives "". Null becomes "".
    if (n == null) return "";
    n = n.replace("\\", "/");
    int i = n.lastIndexOf('/');
    if (i >= 0) n = n.substring(i + 1);
    return n.equals("..") ? "" : n;
  }

  private static String safeName(String n) {
    // Removes control chars and <>:"|?* then trims; an empty result becomes "audio". Names over
    // 100 chars keep their first 90 plus the extension, so a 120-char "....mp3" becomes 94 chars.
    n = safeBase(n).replaceAll("[\\x00-\\x1f<>:\"|?*]", "").trim();
    if (n.length() == 0) n = "audio";
    if (n.length() > 100) {
      String e = extOf(n);
      n = n.substring(0, 90) + e;
    }
    return n;
  }

  private static void copy(InputStream is, long len, File dst) throws IOException {
    // Writes at most len bytes and stops early at end of stream, so a short body leaves a short
    // file that the callers' size checks catch; len 0 creates an empty file.
    FileOutputStream fos = new FileOutputStream(dst);
    try {
      byte[] buf = new byte[65536];
      long remaining = len;
      while (remaining > 0) {
        int want = (int) Math.min(buf.length, remaining);
        int n = is.read(buf, 0, want);
        if (n <= 0) break;
        fos.write(buf, 0, n);
        remaining -= n;
      }
    } finally {
      Ff.close(fos);
    }
  }

  private static void writeText(File f, String s) throws IOException {
    // Replaces any existing file with the string's UTF-8 bytes.
    FileOutputStream os = new FileOutputStream(f);
    try {
      os.write(s.getBytes("UTF-8"));
    } finally {
      Ff.close(os);
    }
  }

  private static void deleteTree(File f) {
    // Children are removed before their folder because delete() fails on a non-empty directory.
    if (f == null) return;
    File[] c = f.listFiles();
    if (c != null) for (File x : c) deleteTree(x);
    f.delete();
  }

  private static String urlDecode(String s) {
    // A malformed escape returns the input unchanged instead of throwing.
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  private static String urlEncode(String s) {
    try {
      // URLEncoder writes spaces as '+', which is turned into %20 here.
      return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      return s;
    }
  }

  private static String quoteJson(String s) {
    // Wraps s in quotes, escaping quote and backslash and turning CR, LF and tab into spaces; null
    // becomes "".
    if (s == null) s = "";
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"') sb.append("\\\"");
      else if (c == '\\') sb.append("\\\\");
      else if (c == '\n') sb.append(' ');
      else if (c == '\r') sb.append(' ');
      else if (c == '\t') sb.append(' ');
      else sb.append(c);
    }
    return sb.append('"').toString();
  }

  private static String hsize(long n) {
    // Powers of 1024 with one decimal below a gigabyte: 1536 gives "1.5KB", 5242880 gives "5.0MB",
    // and gigabytes get two decimals.
    if (n < 1024) return n + "B";
    if (n < 1024 * 1024) return String.format(Locale.US, "%.1fKB", n / 1024.0);
    if (n < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fMB", n / (1024.0 * 1024));
    return String.format(Locale.US, "%.2fGB", n / (1024.0 * 1024 * 1024));
  }

}
