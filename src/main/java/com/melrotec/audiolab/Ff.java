/*
 * Finds an ffmpeg executable and runs it as a child process. The executable comes from the app's
 * native library directory if it is there, else from a copy in filesDir, which is written out from
 * assets the first time it is needed. The resolved file is cached in a static field. run resolves
 * the binary itself, drains stdout and stderr on two background threads, and returns failures and
 * timeouts as Result codes rather than throwing.
 */
package com.melrotec.audiolab;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 解压 ffmpeg 二进制并 exec
 * - 解压到 filesDir 并 chmod +x
 * - run(ctx, args) 直接 ProcessBuilder 调用
 */
public class Ff {

    /**
     * Read and written only inside the synchronized bin. The exists() check means a file deleted
     * since the last call is resolved again.
     */
    private static File cached;

    public static synchronized File bin(Context ctx) {
        if (cached != null && cached.exists()) return cached;
        // 优先：随 APK 打包在 lib/ 下
        File nativeDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
        File lib = new File(nativeDir, "libffmpeg.so");
        if (lib.exists()) { cached = lib; return cached; }
        // 兜底：解压 assets
        File out = new File(ctx.getFilesDir(), "ffmpeg");
        // A copy of at least 1024 bytes counts as already extracted. A smaller one, such as a file
        // left over from an interrupted copy, is overwritten. Permissions are set again on each
        // call, and the false argument grants them to all users, not only the owner.
        if (out.exists() && out.length() >= 1024) {
            out.setReadable(true, false);
            out.setExecutable(true, false);
            cached = out;
            return cached;
        }
        InputStream in = null; FileOutputStream fos = null;
        // If the copy fails, the partial file is deleted and null is returned, which run reports
        // as code 127.
        try {
            in = ctx.getAssets().open("ffmpeg");
            fos = new FileOutputStream(out);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
        } catch (IOException e) { close(fos); out.delete(); return null; }
        finally { close(in); close(fos); }
        out.setReadable(true, false);
        out.setExecutable(true, false);
        cached = out;
        return cached;
    }

    public static class Result {
        public int code = -1;
        public String out = "";
        public String err = "";
        public String cmd = "";
        /**
         * Gets the last non-blank stderr line, trimmed. For example, err "a\nb\n  \n" gives "b".
         * If stderr is empty, it falls back to "rc=" plus the code, such as "rc=-1".
         */
        public String lastErr() {
            String[] t = err.trim().split("\n");
            for (int i=t.length-1; i>=0; i--) if (t[i].trim().length()>0) return t[i].trim();
            return "rc="+code;
        }
    }

    public static Result run(Context ctx, List<String> args) { return run(ctx, args, 600); }
    public static Result run(Context ctx, List<String> args, int timeoutSec) {
        Result r = new Result();
        File bin = bin(ctx);
        if (bin == null) { r.code=127; r.err="找不到 ffmpeg"; return r; }
        List<String> cmd = new ArrayList<>();
        cmd.add(bin.getAbsolutePath());
        // These two flags go before the caller's arguments. -nostdin stops ffmpeg from reading
        // standard input.
        cmd.add("-hide_banner");
        cmd.add("-nostdin");
        cmd.addAll(args);
        r.cmd = join(cmd);
        Process p = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(ctx.getFilesDir());
            pb.redirectErrorStream(false);
            p = pb.start();
            StringBuilder so = new StringBuilder();
            StringBuilder se = new StringBuilder();
            // Both pipes are read at the same time, so the child cannot stall on a full pipe
            // buffer while waitFor is waiting.
            Thread t1 = pump(p.getInputStream(), so);
            Thread t2 = pump(p.getErrorStream(), se);
            boolean done = p.waitFor(timeoutSec, TimeUnit.SECONDS);
            // On timeout any output already captured is discarded and code 124 is returned. The
            // finally block calls destroy again.
            if (!done) { p.destroy(); r.code=124; r.err="ffmpeg 超时"; return r; }
            // Each join waits at most 3 seconds for its reader to finish appending. A reader that
            // is still running can leave out or err cut short.
            t1.join(3000); t2.join(3000);
            r.code = p.exitValue();
            r.out = so.toString();
            r.err = se.toString();
        } catch (IOException e) {
            // An IOException here comes from starting the process or from a failed join, not from
            // stream reads, which the pump threads catch themselves.
            r.code = -1;
            r.err = "无法执行 ffmpeg："+e.getMessage();
        } catch (InterruptedException e) {
            r.code = -2; r.err = "被中断";
        } finally {
            if (p != null) try { p.destroy(); } catch (Exception ignore) {}
        }
        return r;
    }

    private static Thread pump(final InputStream in, final StringBuilder sb) {
        Thread t = new Thread(new Runnable() { public void run() {
            char[] buf = new char[8192]; int n;
            // Once the text passes 400000 chars, the oldest 200000 are dropped, so the tail with the
            // final errors stays.
            try { Reader rd = new InputStreamReader(in, "UTF-8");
                while ((n = rd.read(buf)) > 0) { sb.append(buf, 0, n); if (sb.length()>400000) sb.delete(0, 200000); } }
            catch (IOException ignore) {}
            finally { close(in); }
        }});
        // Daemon threads do not keep the process alive if a stream never closes.
        t.setDaemon(true); t.start(); return t;
    }

    private static String join(List<String> a) {
        StringBuilder sb = new StringBuilder();
        // Used only for Result.cmd. Arguments are not quoted, so an argument containing spaces
        // cannot be told apart from separate arguments.
        for (String s: a) { if (sb.length()>0) sb.append(' '); sb.append(s); }
        return sb.toString();
    }
    static void close(Closeable c) { if (c != null) try { c.close(); } catch (IOException ignore) {} }
    /**
     * Reads until end of stream and leaves the stream open, so the caller must close it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
