/*
 * Passes one item's stream-info fetch result to its Audio97145 screen to show as track info. A
 * failed fetch only records the stream URL.
 */
package com.mivorio.dev385961.app363563;

final class Audio97145StreamInfoListener implements HtmlFetchTask.ResultListener {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145StreamInfoListener(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item; 
	}
	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String streamUrl, int resultCode) {
		// Only HTTP-status and bad-HTML errors record the URL; any other code is dropped.
		if (resultCode == HtmlFetchTask.ERROR_HTTP_STATUS || resultCode == HtmlFetchTask.ERROR_BAD_HTML) {
			outer.lastBadHtmlStreamUrl = streamUrl;
		}
	}
}
