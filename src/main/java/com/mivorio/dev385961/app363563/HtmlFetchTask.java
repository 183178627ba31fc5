package com.mivorio.dev385961.app363563;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an HTML page in the background and hands what it reads from it to a listener.
 * On an error the listener is told the code and the URL, then given {@link StreamInfo#empty()}.
 */
abstract class HtmlFetchTask extends AsyncTask<String, Void, StreamInfo> {
    /** The page was fetched but could not be read. */
    static final int ERROR_BAD_HTML = -1;
    /** The page could not be fetched. */
    static final int ERROR_CONNECTION = -2;
    /** The server answered with another status than 200. */
    static final int ERROR_HTTP_STATUS = -3;

    interface ResultListener {
        void onResult(StreamInfo streamInfo);

        void onError(String streamUrl, int resultCode);
    }

    private final ResultListener listener;
    private String url;
    private int errorCode;

    HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    /** The address of the page to fetch for the given URL. */
    abstract String getPageUrl(String url);

    /** Reads the page, or returns null when it isn't as expected. */
    abstract StreamInfo parse(String html);

    @Override
    protected StreamInfo doInBackground(String... urls) {
        this.url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getPageUrl(this.url)).openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            StreamInfo info = parse(out.toString("UTF-8"));
            if (info == null) {
                this.errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (IOException e) {
            this.errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            this.listener.onError(this.url, this.errorCode);
            info = StreamInfo.empty();
        }
        this.listener.onResult(info);
    }
}
