// Stands in for xUtils' HttpUtils (com.lidroid.xutils): multipart POST and file download over HttpURLConnection on a background thread, callbacks on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpUtils {

    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename\\s*=\\s*\"?([^\";]+)\"?");

    private final int timeout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpUtils() {
        this(15000);
    }

    /** timeout: connect and read timeout in milliseconds. */
    public HttpUtils(int timeout) {
        this.timeout = timeout;
    }

    /** Sends params as a multipart/form-data body; the response body is the result. */
    public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
                     final RequestCallBack<String> callBack) {
        postStart(callBack);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
                    List<Object[]> parts = params.getBodyParts();
                    List<byte[]> heads = new ArrayList<byte[]>();
                    long total = 0;
                    for (Object[] part : parts) {
                        byte[] head = partHead(boundary, (String) part[0], part[1]);
                        heads.add(head);
                        total += head.length + bodyLength(part[1]) + 2;
                    }
                    byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
                    total += tail.length;

                    HttpURLConnection conn = open(url);
                    conn.setRequestMethod(method.name());
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setFixedLengthStreamingMode(total);
                    Progress progress = new Progress(callBack, total, 0, true);
                    OutputStream out = conn.getOutputStream();
                    for (int i = 0; i < parts.size(); i++) {
                        out.write(heads.get(i));
                        progress.add(heads.get(i).length);
                        Object value = parts.get(i)[1];
                        if (value instanceof File) {
                            InputStream in = new FileInputStream((File) value);
                            try {
                                copy(in, out, progress);
                            } finally {
                                in.close();
                            }
                        } else {
                            byte[] text = ((String) value).getBytes("UTF-8");
                            out.write(text);
                            progress.add(text.length);
                        }
                        out.write("\r\n".getBytes("UTF-8"));
                        progress.add(2);
                    }
                    out.write(tail);
                    progress.add(tail.length);
                    out.close();
                    progress.finish();

                    int code = conn.getResponseCode();
                    if (code >= 300) {
                        postFailure(callBack, code + " " + conn.getResponseMessage(), null);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try {
                        copy(in, body, null);
                    } finally {
                        in.close();
                    }
                    conn.disconnect();
                    postSuccess(callBack, new ResponseInfo<String>(body.toString("UTF-8")));
                } catch (IOException e) {
                    postFailure(callBack, String.valueOf(e.getMessage()), e);
                }
            }
        }).start();
    }

    /**
     * Saves url's body to target. autoResume: a file already at target is continued with a Range
     * request when the server answers 206 (otherwise it is written anew). autoRename: the saved file
     * takes the name the response's Content-Disposition gives, in the same folder.
     */
    public void download(final String url, final String target, final boolean autoResume,
                         final boolean autoRename, final RequestCallBack<File> callBack) {
        postStart(callBack);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(target);
                    long have = autoResume && file.isFile() ? file.length() : 0;
                    HttpURLConnection conn = open(url);
                    if (have > 0) {
                        conn.setRequestProperty("Range", "bytes=" + have + "-");
                    }
                    int code = conn.getResponseCode();
                    if (code == 416 && have > 0) {
                        // Nothing after the bytes already there: the file is whole.
                        conn.disconnect();
                        postSuccess(callBack, new ResponseInfo<File>(file));
                        return;
                    }
                    if (code >= 300) {
                        postFailure(callBack, code + " " + conn.getResponseMessage(), null);
                        return;
                    }
                    long start = code == 206 ? have : 0;
                    long length = conn.getContentLengthLong();
                    Progress progress = new Progress(callBack, length < 0 ? -1 : start + length, start, false);
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, start > 0);
                    try {
                        copy(in, out, progress);
                    } finally {
                        in.close();
                        out.close();
                    }
                    progress.finish();
                    if (autoRename) {
                        String disposition = conn.getHeaderField("Content-Disposition");
                        Matcher m = disposition == null ? null : FILE_NAME.matcher(disposition);
                        if (m != null && m.find()) {
                            File renamed = new File(file.getParentFile(), new File(m.group(1).trim()).getName());
                            if (file.renameTo(renamed)) {
                                file = renamed;
                            }
                        }
                    }
                    conn.disconnect();
                    postSuccess(callBack, new ResponseInfo<File>(file));
                } catch (IOException e) {
                    postFailure(callBack, String.valueOf(e.getMessage()), e);
                }
            }
        }).start();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        return conn;
    }

    private static byte[] partHead(String boundary, String name, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append("\r\n");
        if (value instanceof File) {
            File file = (File) value;
            String type = URLConnection.guessContentTypeFromName(file.getName());
            sb.append("Content-Disposition: form-data; name=\"").append(name)
                    .append("\"; filename=\"").append(file.getName()).append("\"\r\n");
            sb.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append("\r\n");
        } else {
            sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
            sb.append("Content-Type: text/plain; charset=UTF-8\r\n");
        }
        sb.append("\r\n");
        return sb.toString().getBytes("UTF-8");
    }

    private static long bodyLength(Object value) throws IOException {
        if (value instanceof File) {
            return ((File) value).length();
        }
        return ((String) value).getBytes("UTF-8").length;
    }

    private static void copy(InputStream in, OutputStream out, Progress progress) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            if (progress != null) {
                progress.add(n);
            }
        }
    }

    private <T> void postStart(final RequestCallBack<T> callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
    }

    private <T> void postSuccess(final RequestCallBack<T> callBack, final ResponseInfo<T> info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(info);
            }
        });
    }

    private <T> void postFailure(final RequestCallBack<T> callBack, final String msg, Throwable cause) {
        final HttpException error = new HttpException(msg, cause);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }

    /** Counts bytes and hands onLoading to the main thread at most every 100 ms, and once at the end. */
    private class Progress {
        private final RequestCallBack<?> callBack;
        private final long total;
        private final boolean uploading;
        private long current;
        private long lastPost = Long.MIN_VALUE / 2;

        Progress(RequestCallBack<?> callBack, long total, long current, boolean uploading) {
            this.callBack = callBack;
            this.total = total;
            this.current = current;
            this.uploading = uploading;
        }

        void add(long n) {
            current += n;
            long now = System.nanoTime() / 1000000;
            if (now - lastPost >= 100) {
                lastPost = now;
                post();
            }
        }

        void finish() {
            post();
        }

        private void post() {
            final long c = current;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onLoading(total, c, uploading);
                }
            });
        }
    }
}
