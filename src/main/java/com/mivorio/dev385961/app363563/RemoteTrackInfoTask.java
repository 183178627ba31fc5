package com.mivorio.dev385961.app363563;

import android.net.Uri;

/**
 * Reads a Shoutcast stream's figures from the 7.html page of its server.
 */
class RemoteTrackInfoTask extends HtmlFetchTask implements TrackInfoLoader {

    RemoteTrackInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    String getPageUrl(String url) {
        Uri streamUri = Uri.parse(url);
        return streamUri.getScheme() + "://" + streamUri.getEncodedAuthority() + "/7.html";
    }

    @Override
    StreamInfo parse(String html) {
        return StreamInfo.parse(html);
    }
}
