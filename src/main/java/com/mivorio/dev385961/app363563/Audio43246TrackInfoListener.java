/*
 * Receives the tags read for one item and fills the Audio43246 screen's track-info fields from the
 * item and the tags. It then clears the pending-load fields and opens dialog 2.
 */
package com.mivorio.dev385961.app363563;

final class Audio43246TrackInfoListener implements TrackInfoCallback {
	
	private final Audio43246 outer;
	private final AudioItem item;
	Audio43246TrackInfoListener(Audio43246 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		// Null tags, as a failed read gives, leave artist, album and year empty rather than null.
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
		// The scroll offset resets so the dialog opens at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoTask = null;
		outer.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
