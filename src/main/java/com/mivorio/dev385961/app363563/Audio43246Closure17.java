package com.mivorio.dev385961.app363563;

final class Audio43246Closure17 implements TrackInfoCallback {
	
	private final Audio43246 outer;
	private final AudioItem item;
	Audio43246Closure17(Audio43246 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		Audio43246.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			outer.trackInfoArtist = trackMetadata.artist;
			outer.trackInfoAlbum = trackMetadata.album;
			outer.trackInfoYear = trackMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio43246.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio43246.access$5500(outer);
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
