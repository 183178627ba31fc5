package com.mivorio.dev385961.app363563;

final class Audio97145Closure17 implements TrackInfoCallback {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145Closure17(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		Audio97145.access$5300(outer);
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
		Audio97145.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio97145.access$5500(outer);
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
