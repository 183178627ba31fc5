package com.mivorio.dev385961.app363563;

final class Audio97145Closure16 implements HtmlFetchTask.ResultListener {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145Closure16(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item; 
	}
	@Override
	public final void onResult(StreamInfo streamInfo) {
		Audio97145.access$3300(outer, item, streamInfo);
	}
	
	@Override
	public final void onError(String htmlSnapshot, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			outer.lastBadHtml = htmlSnapshot;
		}
	}
}
