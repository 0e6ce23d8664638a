/*
 * Serves media files to remote renderers over HTTP. A request to /s looks up a file path in
 * DmsResourceStore by its id parameter, and /r maps an id and type to a file through MediaStore or
 * fixed paths on external storage; any other path gets 400. Each later check fills result only
 * while it is still null, so the first failure wins. A file that passes every check is sent whole
 * with an ETag or as a byte range, and every response carries Accept-Ranges: bytes.
 */
package app.dlna;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import app.cast.search.HttpResponse;
import app.cast.search.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class DlnaRequestHandler implements HttpServer.RequestHandler {
    public Context context;

    public DlnaRequestHandler(Context contt) {
        context = contt;
    }

    public HttpResponse serve(String uri, String method, Properties header, Properties parms,
                              Properties files) {
        File file = null;
        String fileUri = null;
        String resID = null;
        HttpResponse result = null;

        Log.i("DlanRequest_TAG", "GET uri " + uri);

        // Sets 400 early; fileUri then stays null, and because result is already filled the later
        // 404 does not replace it.
        if (!uri.equals("/s") && !uri.equals("/r")) {
            result = new HttpResponse("400 Bad Request",
                    "text/plain", "BADREQUEST: " + uri + " .");
        }

        if (uri.equals("/s")) {
            DmsResourceStore store = null;
            try {
                store = DmsResourceStore.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null store also leaves fileUri null, so this 500 is the response that gets sent.
            if (store == null) {
                result = new HttpResponse("500 Internal Server Error",
                        "text/plain", "FORBIDDEN: db error.");
            }
            resID = parms.getProperty("id");
            fileUri = store == null ? null : store.getResFilePath(resID);
            Log.i("DlanRequest_TAG", "get file " + fileUri + " by param " + resID);
        }
        // Resource requested by the remote renderer
        else if (uri.equals("/r") && context != null) {
            resID = parms.getProperty("id");
            String type = parms.getProperty("type");
            Log.i("totem", "---------------tittle = " + resID + "---type = " + type);

            if (type != null && resID != null && type.equals("image")) {
                if (resID.endsWith(".png")) {
                    resID = resID.substring(0, resID.length() - 4);
                }
                try {
                    // Java's remainder keeps the dividend's sign, so only zero and negative ids
                    // pick a fixed file: -5 % 4 = -1 gives image_2.jpg, -6 gives image_3.jpg,
                    // while a positive id with a non-zero remainder, such as 7, picks none. A
                    // non-numeric id throws here and leaves fileUri unset.
                    Long resId = (Long.parseLong(resID) % 4);
                    if (resId == 0) {
                        fileUri = Environment.getExternalStorageDirectory().toString() + "/image_1.jpg";
                    } else if (resId == -1) {
                        fileUri = Environment.getExternalStorageDirectory().toString() + "/image_2.jpg";
                    } else if (resId == -2) {
                        fileUri = Environment.getExternalStorageDirectory().toString() + "/image_3.jpg";
                    } else if (resId == -3) {
                        fileUri = Environment.getExternalStorageDirectory().toString() + "/image_4.jpg";
                    }
                } catch (NumberFormatException e) {
                }

                // The id -998 first maps to image_3.jpg above (-998 % 4 = -2) and is then
                // overridden with share.jpg; any other id queries MediaStore, and a matching row
                // replaces any fixed path chosen above.
                if (resID.equals("-998")) {
                    fileUri = Environment.getExternalStorageDirectory().toString() + "/share.jpg";
                } else {

                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA},
                            "_id = ?", new String[]{resID}, null);

                    if (cursor != null) {
                        if (cursor.moveToNext()) {
                            fileUri = new String(cursor.getString(0));
                        }
                        cursor.close();
                    }
                }
            } else if (type != null && resID != null && type.equals("audio")) {

                // Audio and video ids are looked up the same way, by MediaStore _id in the
                // matching collection; an unknown type or a missing parameter leaves fileUri null.
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA},
                        "_id = ?", new String[]{resID}, null);

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        fileUri = new String(cursor.getString(0));
                    }
                    cursor.close();
                }
            } else if (type != null && resID != null && type.equals("video")) {
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.DATA},
                        "_id = ?", new String[]{resID}, null);

                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        fileUri = new String(cursor.getString(0));
                    }
                    cursor.close();
                }
            }
            Log.i("DlanRequest_TAG",
                    "get renderer res by id = " + resID + ", type = " + type + ", value = " + fileUri);
        }

        // Sets 404 only if nothing earlier failed, so a 400 or 500 already chosen is kept.
        if (fileUri == null) {
            if (result == null) result = new HttpResponse("404 Not Found", "text/plain", "Error 404, file not found.");
        } else {
            file = new File(fileUri);
        }

        if (result == null) {
            // Converts the platform separator to / and rejects a request path that starts or ends
            // with .. or contains ../.
            String uri_sub = uri.trim().replace(File.separatorChar, '/');
            if (uri_sub.startsWith("..") || uri_sub.endsWith("..") || uri_sub.indexOf("../") >= 0) {
                result = new HttpResponse("403 Forbidden",
                        "text/plain", "FORBIDDEN: Won't serve ../ for security reasons.");
            }
        }

        if (result == null && (file == null || !file.exists() || file.isDirectory())) {
            result = new HttpResponse("404 Not Found",
                    "text/plain", "Error 404, file not found.");
        }

        if (result == null) {
            try {

                // The MIME type comes from the text after the last dot of the canonical path,
                // lowercased, looked up in HttpServer.MIME_TYPES; no dot or an unknown extension
                // falls back to application/octet-stream.
                int mime_dot = file.getCanonicalPath().lastIndexOf('.');
                String mime = null;
                if (mime_dot >= 0) {
                    mime = (String) HttpServer.MIME_TYPES.get(file.getCanonicalPath().substring(mime_dot + 1).toLowerCase());
                }
                if (mime == null) {
                    mime = "application/octet-stream";
                }

                // Support (simple) skipping:
                long startFrom = 0;
                long endAt = -1;
                String range = header.getProperty("range");
                // Parses bytes=start-end: bytes=100-199 gives 100 and 199. For bytes=100- the
                // start is stored before parsing the empty end throws, so endAt stays -1 and means
                // end of file; a suffix form like bytes=-500 has its dash at index 0 and stays 0
                // to -1.
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                // Calculate etag
                String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

                // Change return code and add Content-Range header when skipping is requested
                long fileLen = file.length();
                // Any Range header, even one not in the bytes= form, takes this branch. With a
                // 1000-byte file, a start of 1000 or more gets 416 with Content-Range bytes
                // 0-0/1000, while bytes=100-199 gives 206 with 100 bytes and Content-Range bytes
                // 100-199/1000.
                if (range != null && startFrom >= 0) {
                    if (startFrom >= fileLen) {
                        result = new HttpResponse("416 Requested Range Not Satisfiable", "text/plain", "");
                        result.headers.put("Content-Range", "bytes 0-0/" + fileLen);
                        result.headers.put("ETag", etag);
                    } else {
                        // A missing or too large end is clamped to the last byte: bytes=900-5000
                        // on 1000 bytes becomes 900-999, which is 100 bytes.
                        if (endAt < 0 || endAt >= fileLen) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        final long dataLen = newLen;
                        // The stream opens at offset 0 and is skipped to startFrom; its
                        // available() reports dataLen, the byte count the range asks for.
                        FileInputStream fis = new LimitedFileInputStream(this, file, dataLen);
                        fis.skip(startFrom);

                        result = new HttpResponse("206 Partial Content", mime, fis);
                        result.headers.put("Content-Length", "" + dataLen);
                        result.headers.put("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        result.headers.put("ETag", etag);
                    }
                } else {
                    // For a full request, an If-None-Match equal to the ETag (hex of the hash of
                    // path, modification time and length) returns 304 with no body.
                    if (etag.equals(header.getProperty("if-none-match"))) {
                        result = new HttpResponse("304 Not Modified", mime, "");
                    } else {
                        result = new HttpResponse("200 OK", mime, new FileInputStream(file));
                        result.headers.put("Content-Length", "" + fileLen);
                        result.headers.put("ETag", etag);
                    }
                }
            } catch (IOException ioe) {
                result = new HttpResponse("403 Forbidden",
                        "text/plain", "FORBIDDEN: Reading file failed.");
            }
        }

        // result is non-null here because every earlier branch assigns it, whether the checks pass
        // or fail.
        result.headers.put("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requestes
        return result;
    }
}
