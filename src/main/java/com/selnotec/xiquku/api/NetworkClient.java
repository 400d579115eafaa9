/*
 * Sends HTTP requests through one shared OkHttpClient and turns the replies into text or JSON.
 * Each fetch or upload runs synchronously on the calling thread and accepts only successful status
 * codes. It gunzips the body with readBody and passes the text to DisplayUtil.decryptReply with
 * the application context. fetchJson also parses the decrypted text as a JSON object, which
 * contentOf and pagesOf then read. Both a non-success status and any exception make the request
 * methods return null.
 */
package com.selnotec.xiquku.api;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.Base64Util;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkClient {

    /**
     * Shared by every call: 5-second connect and 20-second read timeouts, and a proxy selector
     * that always returns NO_PROXY, so requests connect directly whatever the system proxy
     * settings are.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .proxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {

                }
            })
            .build();

    public static JsonObject fetchJson(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String encryptedBody = readBody(response);
                // The body must be unzipped before DisplayUtil.decryptReply runs, because
                // decoding works on the gzip-decompressed text.
                String plainBody = DisplayUtil.decryptReply(CoreApplication.appContext, encryptedBody);
                // Malformed text makes JsonParser throw, and a top-level array makes
                // getAsJsonObject throw; both are caught below, so the caller gets null.
                return new JsonParser().parse(plainBody).getAsJsonObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String fetchText(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String encryptedBody = readBody(response);
                return DisplayUtil.decryptReply(CoreApplication.appContext, encryptedBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String uploadFile(String url, File file) {
        try {
            // The "filename" field joins the plain name, "@@@@" and Base64Util.encodeString of the
            // name; the "file" part streams the file contents as application/octet-stream.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("filename", file.getName() + "@@@@"
                            + Base64Util.encodeString(file.getName()))
                    .addFormDataPart("file", file.getName()
                            , RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            Request request = new Request.Builder().url(url).post(body).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String encryptedBody = readBody(response);
                return DisplayUtil.decryptReply(CoreApplication.appContext, encryptedBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The reply's "content" array, or null when it has none, as in an error reply. */
    public static JsonArray contentOf(JsonObject reply) {
        JsonElement content = reply.get("content");
        return content != null && content.isJsonArray() ? content.getAsJsonArray() : null;
    }

    /** The reply's page count ("allpage"), or 1 when it has none, as in an error reply. */
    public static int pagesOf(JsonObject reply) {
        JsonElement pages = reply.get("allpage");
        try {
            // getAsInt throws a RuntimeException for non-numeric text, arrays, objects or JSON
            // null, and each of these falls back to 1.
            return pages != null ? pages.getAsInt() : 1;
        } catch (RuntimeException e) {
            return 1;
        }
    }

    // Reads the gzip-compressed response body as UTF-8 text
    public static String readBody(Response response) throws IOException {
        if (response.body() != null) {
            // The GZIPInputStream constructor reads the gzip header, so a body that is not gzip
            // throws an IOException here, which the request methods catch and turn into null.
            GZIPInputStream gzipInputStream = new GZIPInputStream(response.body().byteStream());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = gzipInputStream.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            byte[] result = os.toByteArray();
            os.close();
            gzipInputStream.close();
            // The bytes are decoded only after the whole stream has been collected, so a multibyte
            // UTF-8 character split across two 1024-byte reads is still decoded correctly.
            return new String(result, "UTF-8");
        }
        return null;
    }
}
