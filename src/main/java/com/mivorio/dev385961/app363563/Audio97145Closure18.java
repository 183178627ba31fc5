package com.mivorio.dev385961.app363563;

final class Audio97145Closure18 implements Runnable {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145Closure18(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio97145.access$5300(outer);
		Audio97145.access$5500(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio97145.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
