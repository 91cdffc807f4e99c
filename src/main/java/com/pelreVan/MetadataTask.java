/*
 * Fetches the status page of a stream's server on a worker thread and turns its comma-separated
 * body into a LoadResult for the main thread. doInBackground builds the page URL from the stream's
 * protocol, host and port, reads at most a status page's worth of bytes in the advertised charset,
 * and parses seven fields; each failure leaves a code in errorCode and returns null. onPostExecute
 * then reads errorCode and streamUri, which doInBackground set, so one task serves one URI.
 */
package com.pelreVan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page: the SHOUTCAST v1 "7.html" at the root of the stream's server
 * ({@code http://host:port/7.html} for a stream {@code http://host:port/any/path}). Its body is
 * {@code <html><body>currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</body></html>}.
 * A failure calls {@link LoadListener#onError} with the stream URI and a code, then
 * {@link LoadListener#onResult} with {@link LoadResult#empty()}, so the dialog still shows the track.
 */
public class MetadataTask extends TrackInfoTask<String, LoadResult> {
    /** The server answered without a status page (an HTTP error), or the URI is not an http(s) one. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** No answer (unreachable, timed out); a later try may work. */
    static final int ERROR_CONNECTION = -2;
    /** The page is not a status page. */
    static final int ERROR_NOT_A_STATUS_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is a line; more than this is something else, such as the stream itself. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final LoadListener listener;
    private String streamUri;
    private int errorCode;

    public MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        // Kept in a field because onPostExecute reports it to the listener on error.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Keeps protocol, host and port but drops the path: a stream at port 8000 with path
            // /live gives /7.html on port 8000. getPort() is -1 when the URI names no port, which
            // this URL constructor takes as the protocol's default port.
            URLConnection opened = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
                    .openConnection();
            // A scheme that opens some other kind of connection has no HTTP status page to read.
            if (!(opened instanceof HttpURLConnection)) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST servers give the page to browsers only, and the stream to anyone else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 answer, for example 404, is taken as "no status page" rather than a
            // connection failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // readPage gives null for an oversized body, and parse turns null into null, so both
            // an oversized and an unparsable page end as ERROR_NOT_A_STATUS_PAGE.
            LoadResult result = parse(readPage(connection));
            if (result == null) {
                errorCode = ERROR_NOT_A_STATUS_PAGE;
            }
            return result;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so the connection is released
                // after each attempt.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // A null result always means doInBackground set errorCode first; the listener then gets
        // the error and still receives the empty result.
        if (result == null) {
            listener.onError(streamUri, errorCode);
            result = LoadResult.empty();
        }
        listener.onResult(result);
    }

    /** The page as text, or null when it is longer than a status page. */
    private static String readPage(HttpURLConnection connection) throws IOException {
        // getContentType() may be null; String.valueOf makes it the text "null", which has no
        // charset match, so the fallback charset is used.
        Matcher charset = CHARSET.matcher(String.valueOf(connection.getContentType()));
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = connection.getInputStream()) {
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
                // The size is checked after each write, so up to MAX_PAGE_BYTES plus one buffer
                // may be read before giving up on a body that keeps coming.
                if (page.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
        }
        try {
            // Uses the charset from the Content-Type header, else ISO-8859-1, which maps every
            // byte to a character and so never fails.
            return page.toString(charset.find() ? charset.group(1) : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // A charset named in the header but unknown to the platform falls back to ISO-8859-1
            // instead of failing the read.
            return page.toString("ISO-8859-1");
        }
    }

    /** The figures of a status page, or null when it is not one. */
    private static LoadResult parse(String page) {
        // A null page comes from readPage's size limit and is handled like a page without a body
        // element.
        Matcher body = page == null ? null : BODY.matcher(page);
        if (body == null || !body.find()) {
            return null;
        }
        // A limit of 7 keeps any commas of the song title in the last field:
        // "5,1,10,100,4,128,Song, Part 2" gives fields[6] = "Song, Part 2". Fewer than seven
        // fields is not a status page.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] figures = new int[6];
        try {
            // The first six fields must all be integers, and a single non-number rejects the whole
            // page.
            for (int i = 0; i < 6; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; is decoded last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
        String songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        return new LoadResult(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], songTitle);
    }
}
