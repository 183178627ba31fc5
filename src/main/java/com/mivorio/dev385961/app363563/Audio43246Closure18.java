package com.mivorio.dev385961.app363563;

final class Audio43246Closure18 implements Runnable {
	
	private final Audio43246 outer;
	private final AudioItem item;
	Audio43246Closure18(Audio43246 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio43246.access$5300(outer);
		Audio43246.access$5500(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio43246.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
