/*
 * Starts DLNAService and fetches media from its HTTP server on local port 9999. The nested Media
 * provider stands in for MediaStore queries, answering from a static map, so /r?id=…&type=…
 * requests resolve to files written into the service's files dir. /s?id=… requests resolve through
 * rows inserted into the tb_resource table of DmsResourceStore. The tests check headers, byte
 * ranges, ETag conditional requests and error status codes.
 */
package com.selvaro.icastsdk.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.dlna.DmsResourceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DLNAServiceTest {

    /** MediaStore rows: content uri + id -> file path. */
    public static class Media extends ContentProvider {
        /**
         * Keys are a content URI with the id appended, and values are absolute file paths. The map
         * is static and is cleared in setUp.
         */
        static final Map<String, String> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Looks up the URI plus "/" plus the first selection argument, so the lookup succeeds only
         * when the id is passed as args[0]. The path fills the first projected column, and an
         * empty cursor means the id is unknown.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = rows.get(uri + "/" + args[0]);
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ServiceController<DLNAService> controller;
    private final byte[] content = "0123456789".getBytes();

    @Before
    public void setUp() {
        Media.rows.clear();
        // Registering under the "media" authority routes the service's MediaStore queries to this
        // provider.
        Robolectric.setupContentProvider(Media.class, "media");
        // The tests connect right after create, so the HTTP server is already listening after
        // onCreate.
        controller = Robolectric.buildService(DLNAService.class).create();
    }

    @After
    public void tearDown() {
        // Destroying the service frees port 9999 for the next test.
        controller.destroy();
    }

    /**
     * Writes the 10-byte content, so every served body and Content-Length is checked against 10.
     */
    private String file(String name) throws IOException {
        File f = new File(controller.get().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        return f.getAbsolutePath();
    }

    /**
     * Calling getResponseCode sends the request, so callers can read headers at once. The 5 s
     * timeouts keep a hung server from blocking the test.
     */
    private static HttpURLConnection get(String path, String header, String value) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999" + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (header != null) c.setRequestProperty(header, value);
        c.getResponseCode();
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws IOException {
        // Bodies of statuses 400 and above come from the error stream, and a missing stream yields
        // an empty array.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    @Test
    public void servesMediaStoreAndRegisteredFiles() throws Exception {
        Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        String[] types = {"image", "audio", "video"};
        for (int i = 0; i < 3; i++) {
            // Every file is named .jpg, so image/jpeg is expected even for the audio and video
            // types, because the content type follows the file name rather than the type
            // parameter.
            Media.rows.put(ContentUris.withAppendedId(uris[i], 7).toString(), file(types[i] + ".jpg"));
            HttpURLConnection c = get("/r?id=7&type=" + types[i], null, null);
            assertEquals(200, c.getResponseCode());
            assertEquals("10", c.getHeaderField("Content-Length"));
            assertEquals("bytes", c.getHeaderField("Accept-Ranges"));
            assertEquals("image/jpeg", c.getContentType());
            assertNotNull(c.getHeaderField("ETag"));
            assertArrayEquals(content, body(c));
        }

        ContentValues row = new ContentValues();
        row.put("string_id", "abc");
        row.put("local_file", file("shared.mp3"));
        // The row goes straight into the store's database, so /s finds it by string_id. The .mp3
        // name gives audio/mpeg.
        DmsResourceStore.database.insert("tb_resource", null, row);
        HttpURLConnection c = get("/s?id=abc", null, null);
        assertEquals(200, c.getResponseCode());
        assertEquals("audio/mpeg", c.getContentType());
        assertArrayEquals(content, body(c));

        // the shared picture's own id
        Files.write(new File(Environment.getExternalStorageDirectory(), "share.jpg").toPath(), content);
        c = get("/r?id=-998.png&type=image", null, null);
        assertEquals(200, c.getResponseCode());
        assertArrayEquals(content, body(c));
    }

    @Test
    public void rangeAndConditionalRequests() throws Exception {
        Media.rows.put(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3).toString(), file("v.mp4"));

        // The range 2-5 is inclusive, so it covers 4 bytes, indices 2 through 5, which is
        // copyOfRange(2, 6). The total after the slash is the file length.
        HttpURLConnection c = get("/r?id=3&type=video", "Range", "bytes=2-5");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 2, 6), body(c));

        // A start of 10 lies past the last index, 9, so the range cannot be satisfied.
        assertEquals(416, get("/r?id=3&type=video", "Range", "bytes=10-20").getResponseCode());

        String etag = get("/r?id=3&type=video", null, null).getHeaderField("ETag");
        // A matching ETag gives 304 with no body, and any other tag gives a full 200.
        assertEquals(304, get("/r?id=3&type=video", "If-None-Match", etag).getResponseCode());
        assertEquals(200, get("/r?id=3&type=video", "If-None-Match", "other").getResponseCode());
    }

    @Test
    public void unknownIdIs404AndOtherPathIs400() throws Exception {
        // An unknown id gives 404 on both routes, while an unknown path gives 400 before any
        // lookup.
        assertEquals(404, get("/r?id=5&type=audio", null, null).getResponseCode());
        assertEquals(404, get("/s?id=missing", null, null).getResponseCode());
        assertEquals(400, get("/other?id=5", null, null).getResponseCode());
    }
}
