/*
 * Runs the app's HTTP API end to end against the server that MainActivity starts, with a fresh
 * Host for each test. Media made by ffmpeg is uploaded, and the rid or preview path from the JSON
 * answer feeds the next request. Results are fetched back and checked by status, content type,
 * length, JSON fields or the loudness of PCM samples. The tests cover upload analysis, rendering,
 * extract, process, trim, and the library with ranged reads, download and delete. They also cover
 * the error answers to empty or unusable input, missing or unknown references, and bad or unknown
 * paths.
 */
package com.melrotec.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** LabServer's HTTP jobs, through the server that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class LabServerTest {
  private Host host;

  @Before
  public void start() throws Exception {
    host = Host.start();
  }

  /**
   * Sends the raw file bytes with the name in X-Filename; on any status other than 200 the
   * assertion message is the server's reply text.
   */
  private JSONObject upload(File f) throws Exception {
    Host.Res r = host.http("POST", "/api/upload", Files.readAllBytes(f.toPath()), "X-Filename", f.getName());
    assertEquals(r.text(), 200, r.code);
    return r.json();
  }

  /**
   * Checks a job's answer: ok is true, format matches, name ends in "." + format, and duration is
   * within 0.12 s, so an expected 0.6 s passes from 0.48 to 0.72.
   */
  private JSONObject ok(JSONObject answer, String format, double duration) throws Exception {
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    assertEquals(format, answer.getString("format"));
    assertTrue(answer.getString("name"), answer.getString("name").endsWith("." + format));
    assertEquals(answer.toString(), duration, answer.getDouble("duration"), 0.12);
    return answer;
  }

  @Test
  public void startServesThePageAndHealth() throws Exception {
    Host.Res page = host.http("GET", "/", null);
    assertEquals(200, page.code);
    assertTrue(page.type.startsWith("text/html"));
    assertTrue(page.text().contains("AudioLab"));
    JSONObject h = host.http("GET", "/api/health", null).json();
    assertTrue(h.getBoolean("ok"));
    assertTrue(h.getString("ffmpeg").endsWith("libffmpeg.so"));
    assertTrue(h.getString("version"), h.getString("version").matches("\\d.*"));
    // Ties the page's address to the port that the health answer reports.
    assertEquals(host.url, "http://127.0.0.1:" + h.getInt("port") + "/");
  }

  @Test
  public void uploadAnalysesAndServesThePreviewWithRange() throws Exception {
    JSONObject a = upload(Host.tone());
    assertEquals(2.0, a.getDouble("duration"), 0.05);
    assertEquals("wav", a.getString("container"));
    assertEquals(44100, a.getJSONObject("audio").getInt("sample_rate"));
    assertEquals(1, a.getJSONObject("audio").getInt("channels"));
    assertEquals("tone.wav", a.getString("name"));
    // The range 0-99 is inclusive, so the server must answer 206 with exactly 100 bytes and a
    // Content-Range starting "bytes 0-99/", followed by the total size.
    Host.Res part = host.http("GET", a.getString("preview"), null, "Range", "bytes=0-99");
    assertEquals(206, part.code);
    assertEquals("audio/wav", part.type);
    assertEquals(100, part.body.length);
    assertTrue(part.contentRange.startsWith("bytes 0-99/"));
    // A WAV file's first four bytes are the RIFF tag, so a correct range starts at the file's
    // beginning.
    assertEquals("RIFF", new String(part.body, 0, 4, StandardCharsets.US_ASCII));

    JSONObject v = upload(Host.video());
    // The codec field can carry more words after the codec name, so only its first word is
    // compared.
    assertEquals("mpeg4", v.getJSONObject("video").getString("codec").split(" ")[0]);
    assertEquals("160x120", v.getJSONObject("video").getString("size"));
    assertTrue(v.getJSONObject("audio").getString("codec").startsWith("aac"));
  }

  @Test
  public void renderEncodesTheBrowsersMix() throws Exception {
    // The preview WAV plays the part of the mix the browser would send. The name goes in
    // percent-encoded, and the answer "mix 1.ogg" shows it is decoded and its extension replaced
    // by the format.
    byte[] wav = host.http("GET", upload(Host.tone()).getString("preview"), null).body;
    Host.Res r = host.http("POST", "/api/render", wav, "X-Filename", "mix%201.wav", "X-Format", "ogg",
        "X-Bitrate", "128", "X-Samplerate", "48000", "X-Channels", "1");
    JSONObject out = ok(r.json(), "ogg", 2.0);
    assertEquals("mix 1.ogg", out.getString("name"));
    assertEquals("audio/ogg", host.http("GET", out.getString("url"), null).type);
  }

  @Test
  public void extractCutsAVideosAudioWithAFade() throws Exception {
    String rid = upload(Host.video()).getString("rid");
    // Cutting from 0.2 to 0.8 leaves 0.6 s, which ok expects, with a 0.1 s fade at each end.
    JSONObject out = ok(host.post("/api/extract", "{\"ref\":\"" + rid + "\",\"start\":0.2,\"end\":0.8,\"format\":\"wav\","
        + "\"bitrate\":\"16\",\"channels\":\"1\",\"name\":\"clip.mp4\",\"ops\":[{\"type\":\"fade\",\"in\":0.1,\"out\":0.1}]}"),
        "wav", 0.6);
    // The output name starts with the source's base name "clip" followed by a fixed marker, and
    // the extension is not kept.
    assertTrue(out.getString("name").startsWith("clip_提取_"));
    byte[] pcm = host.http("GET", out.getString("url"), null).body;
    // The middle peak comes from 2000 bytes (1000 samples) from the midpoint. Both edges must stay
    // under a tenth of it, because the fades quieten them.
    int middle = peak(pcm, pcm.length / 2, pcm.length / 2 + 2000);
    assertTrue(peak(pcm, pcm.length - 100, pcm.length) * 10 < middle);
    assertTrue(peak(pcm, 100, 200) * 10 < middle);
  }

  /** The largest 16-bit sample in a stretch of a PCM WAV file. */
  private static int peak(byte[] wav, int from, int to) {
    int max = 0;
    // from & ~1 rounds down to an even offset so that reads stay on 2-byte sample boundaries. The
    // low byte is masked and the high byte keeps its sign; for example bytes 0x00, 0x80 give
    // -32768, which counts as 32768.
    for (int i = from & ~1; i + 1 < to; i += 2) max = Math.max(max, Math.abs((short) ((wav[i] & 0xff) | (wav[i + 1] << 8))));
    return max;
  }

  @Test
  public void processRunsAChainOfOps() throws Exception {
    String rid = upload(Host.tone()).getString("rid");
    String ops = "[{\"type\":\"gain\",\"db\":-3},{\"type\":\"speed\",\"rate\":2},{\"type\":\"fade\",\"in\":0.2,\"out\":0.2},"
        + "{\"type\":\"eq\",\"bands\":[{\"f\":1000,\"g\":4,\"q\":1}]},{\"type\":\"lowcut\"},{\"type\":\"compress\"},"
        + "{\"type\":\"tremolo\"},{\"type\":\"mono\"}]";
    // The speed op with rate 2 halves the 2 s tone, hence the expected duration of 1.0.
    JSONObject out = ok(host.post("/api/process", "{\"ref\":\"" + rid + "\",\"ops\":" + ops
        + ",\"format\":\"wav\",\"bitrate\":\"16\",\"channels\":\"1\"}"), "wav", 1.0);
    byte[] pcm = host.http("GET", out.getString("url"), null).body;
    // The 0.2 s fade-out must leave the last samples under a tenth of the middle peak.
    assertTrue(peak(pcm, pcm.length - 100, pcm.length) * 10 < peak(pcm, pcm.length / 2, pcm.length / 2 + 2000));
  }

  @Test
  public void trimCutsAnOutputByName() throws Exception {
    String rid = upload(Host.tone()).getString("rid");
    // The first trim, with no start or end, keeps the full 2 s. Its output name is then passed as
    // ref, so a ref may name an output as well as an upload; cutting 0.5 to 1.5 gives 1.0 s.
    String wav = ok(host.post("/api/trim", "{\"ref\":\"" + rid + "\",\"format\":\"wav\"}"), "wav", 2.0).getString("name");
    ok(host.post("/api/trim", "{\"ref\":\"" + wav + "\",\"start\":0.5,\"end\":1.5,\"format\":\"flac\"}"), "flac", 1.0);
  }

  @Test
  public void libraryFilesDownloadAndDelete() throws Exception {
    String rid = upload(Host.tone()).getString("rid");
    String first = host.post("/api/trim", "{\"ref\":\"" + rid + "\",\"end\":1,\"format\":\"mp3\"}").getString("name");
    // More than a second between the two jobs keeps the outputs apart in time; the order checks
    // below expect the later one first.
    Thread.sleep(1100);
    String second = host.post("/api/trim", "{\"ref\":\"" + rid + "\",\"end\":1,\"format\":\"wma\"}").getString("name");
    JSONArray items = host.http("GET", "/api/library", null).json().getJSONArray("items");
    assertEquals(2, items.length());
    assertEquals(second, items.getJSONObject(0).getString("name"));
    assertEquals("wma", items.getJSONObject(0).getString("ext"));
    assertEquals(first, items.getJSONObject(1).getString("name"));

    String url = items.getJSONObject(1).getString("url");
    Host.Res whole = host.http("GET", url, null);
    assertEquals(200, whole.code);
    assertEquals("audio/mpeg", whole.type);
    assertEquals(items.getJSONObject(1).getLong("size"), whole.body.length);
    // bytes=5-14 is inclusive, so it yields 10 bytes.
    assertEquals(10, host.http("GET", url, null, "Range", "bytes=5-14").body.length);
    // /download/ must return the same number of bytes as /files/ for the same name.
    Host.Res dl = host.http("GET", url.replace("/files/", "/download/"), null);
    assertEquals(200, dl.code);
    assertEquals(whole.body.length, dl.body.length);

    assertTrue(host.post("/api/delete", "{\"name\":\"" + first + "\"}").getBoolean("ok"));
    assertEquals(1, host.http("GET", "/api/library", null).json().getJSONArray("items").length());
    assertEquals(404, host.http("GET", url, null).code);
    // A second delete of the same name answers 404 instead of ok.
    assertEquals(404, host.http("POST", "/api/delete", ("{\"name\":\"" + first + "\"}").getBytes(StandardCharsets.UTF_8)).code);
  }

  @Test
  public void uploadAndRenderRefuseWhatCannotBeUsed() throws Exception {
    // Each unusable upload gets 400 with its own error text: an empty body, text with no audio
    // track, and a video with no audio stream. A render of 43 zero bytes is refused with ok false.
    Host.Res empty = host.http("POST", "/api/upload", new byte[0], "X-Filename", "a.wav");
    assertEquals(400, empty.code);
    assertEquals("空文件", empty.json().getString("error"));
    Host.Res text = host.http("POST", "/api/upload", "not audio".getBytes(StandardCharsets.UTF_8), "X-Filename", "a.txt");
    assertEquals(400, text.code);
    assertTrue(text.text(), text.json().getString("error").contains("没找到音轨"));
    File silent = Host.media("silent.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:d=1", "-c:v", "mpeg4");
    Host.Res noAudio = host.http("POST", "/api/upload", Files.readAllBytes(silent.toPath()), "X-Filename", "v.mp4");
    assertEquals(400, noAudio.code);
    assertTrue(noAudio.text(), noAudio.json().getString("error").startsWith("无法解码"));
    Host.Res render = host.http("POST", "/api/render", new byte[43], "X-Format", "mp3");
    assertEquals(400, render.code);
    assertFalse(render.json().getBoolean("ok"));
  }

  @Test
  public void jobsOnAMissingOrUnknownRefAnswerWithAnError() throws Exception {
    // A job with no ref answers 500. An unknown media id and an unknown output name each give an
    // error text naming the problem.
    Host.Res missing = host.http("POST", "/api/trim", "{\"format\":\"mp3\"}".getBytes(StandardCharsets.UTF_8));
    assertEquals(500, missing.code);
    assertTrue(missing.text().contains("缺少来源"));
    Host.Res media = host.http("POST", "/api/process", "{\"ref\":\"261216000000abcd\"}".getBytes(StandardCharsets.UTF_8));
    assertTrue(media.text().contains("找不到这个媒体"));
    Host.Res output = host.http("POST", "/api/extract", "{\"ref\":\"nope.mp3\"}".getBytes(StandardCharsets.UTF_8));
    assertEquals(500, output.code);
    assertTrue(output.text().contains("找不到文件 nope.mp3"));
  }

  @Test
  public void routingAnswersBadPathsUnknownPathsAndOptions() throws Exception {
    // A ".." under /static is refused with 403, while a missing static file gets 404.
    assertEquals(403, host.http("GET", "/static/../index.html", null).code);
    assertEquals(404, host.http("GET", "/static/none.js", null).code);
    Host.Res unknown = host.http("GET", "/nope", null);
    assertEquals(404, unknown.code);
    assertFalse(unknown.json().getBoolean("ok"));
    assertEquals(404, host.http("POST", "/api/nope", "{}".getBytes(StandardCharsets.UTF_8)).code);
    assertEquals(404, host.http("GET", "/files/none.mp3", null).code);
    // A real file is written in the files dir first, so the 404 for "/api/media/../private.txt"
    // shows that the escape is refused, not that the file is absent.
    Files.writeString(new File(host.activity.getFilesDir(), "private.txt").toPath(), "private");
    assertEquals(404, host.http("GET", "/api/media/../private.txt", null).code);
    // OPTIONS is answered with 204.
    assertEquals(204, host.http("OPTIONS", "/api/upload", null).code);
  }
}
