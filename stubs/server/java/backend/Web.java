/*
 * Part of the backend stand-in (see BackendServer): the file and H5 hosts the app downloads from
 * and opens — game and update APKs (a small valid zip made in memory, 256 KB, sent in slices so
 * download progress shows), images (a solid PNG made in memory; "-WxH" at the end of the name
 * sets its size).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.BackendServer.send;

/**
 * Builds file bodies on their first request and caches them per path in a synchronized map. PNGs
 * are served under /files/img/ for any name ending in .png. APKs are served under /files/apk/ only
 * for paths that Catalog.apkPaths lists, and anything else gets 404. sendRange honours one
 * "bytes=a-[b]" Range with a 206 reply, or 416 when the start is past the end. It writes in 8 KB
 * slices, pausing 30 ms between APK slices. Each image is one colour picked from the name's hash,
 * 96 by 96 unless the name ends in "-WxH.png". Each APK is a zip padded toward 256 KB with seeded
 * random stored bytes.
 */
final class Web {

    static final int APK_BYTES = 256 * 1024;
    private static final long FIXED_TIME = 1717200000000L;
    private static final int SLICE = 8 * 1024;
    private static final int SLICE_PAUSE_MS = 30;
    private static final int[] COLORS = {0x3F7FBF, 0xE07B39, 0x4CAF50, 0x9C27B0, 0xE0B83A, 0x2BA5A5, 0xD64561, 0x5C6BC0};
    private static final Pattern SIZE = Pattern.compile("-(\\d{1,4})x(\\d{1,4})\\.png$");

    private final BackendServer server;
    private final Map<String, byte[]> made = new HashMap<>();

    Web(BackendServer server) {
        this.server = server;
    }

    void file(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("/files/img/") && name.endsWith(".png")) {
            body = made(path, () -> png(name));
            type = "image/png";
        } else if (path.startsWith("/files/apk/") && server.catalog.apkPaths().contains(path)) {
            body = made(path, () -> apk(name.substring(0, name.length() - 4)));
            type = "application/vnd.android.package-archive";
        }
        if (body == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        sendRange(ex, type, body, path.startsWith("/files/apk/"));
    }

    private synchronized byte[] made(String key, java.util.function.Supplier<byte[]> maker) {
        return made.computeIfAbsent(key, k -> maker.get());
    }

    /** Whole file, or the part a "Range: bytes=a-[b]" asks for; APKs go out in paced slices. */
    private static void sendRange(HttpExchange ex, String type, byte[] body, boolean paced) throws IOException {
        int from = 0;
        int to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            from = (int) Math.min(Long.parseLong(m.group(1)), body.length);
            if (!m.group(2).isEmpty()) {
                to = (int) Math.min(Long.parseLong(m.group(2)), to);
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (int off = from; off <= to; off += SLICE) {
                out.write(body, off, Math.min(SLICE, to - off + 1));
                out.flush();
                if (paced && off + SLICE <= to) {
                    try {
                        Thread.sleep(SLICE_PAUSE_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /** A solid-colour PNG; the colour follows the name. */
    static byte[] png(String name) {
        Matcher m = SIZE.matcher(name);
        boolean sized = m.find();
        int w = sized ? Integer.parseInt(m.group(1)) : 96;
        int h = sized ? Integer.parseInt(m.group(2)) : 96;
        int rgb = COLORS[Math.floorMod(name.hashCode(), COLORS.length)];
        byte[] row = new byte[1 + 3 * w];
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(9))) {
            for (int y = 0; y < h; y++) {
                z.write(row);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0)
                .put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A zip of exactly APK_BYTES: package.txt names the package, a stored filler makes up the size. */
    static byte[] apk(String packname) {
        byte[] text = ("package=" + packname + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] filler = new byte[0];
        for (int pass = 0; pass < 2; pass++) {
            byte[] zip = zip(text, filler);
            if (zip.length == APK_BYTES) {
                return zip;
            }
            filler = new byte[filler.length + APK_BYTES - zip.length];
            new Random(packname.hashCode()).nextBytes(filler);
        }
        return zip(text, filler);
    }

    private static byte[] zip(byte[] text, byte[] filler) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            ZipEntry t = new ZipEntry("package.txt");
            t.setTime(FIXED_TIME);
            z.putNextEntry(t);
            z.write(text);
            z.closeEntry();
            ZipEntry e = new ZipEntry("assets/filler.bin");
            e.setMethod(ZipEntry.STORED);
            e.setTime(FIXED_TIME);
            e.setSize(filler.length);
            CRC32 crc = new CRC32();
            crc.update(filler);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(filler);
            z.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
