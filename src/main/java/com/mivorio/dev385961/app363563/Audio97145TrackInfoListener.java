/*
 * Receives the tags read for one item and fills the Audio97145 screen's track-info fields from the
 * item and the tags. It then clears the pending item and loader, removes the progress dialog and
 * opens the track-info dialog.
 */
package com.mivorio.dev385961.app363563;

final class Audio97145TrackInfoListener implements TrackInfoCallback {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145TrackInfoListener(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(Audio97145.DIALOG_TRACK_INFO_PROGRESS);
		outer.pendingTrackItem = null;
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
		outer.trackInfoLoader = null;
		outer.showDialog(Audio97145.DIALOG_TRACK_INFO);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
