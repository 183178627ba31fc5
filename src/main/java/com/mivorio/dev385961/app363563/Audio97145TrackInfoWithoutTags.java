/*
 * Shows one item's track info on the Audio97145 screen when no tags could be read. It removes the
 * progress dialog, clears the pending item and loader, takes the item's title and description with
 * empty tags, and opens the track-info dialog.
 */
package com.mivorio.dev385961.app363563;

final class Audio97145TrackInfoWithoutTags implements Runnable {
	
	private final Audio97145 outer;
	private final AudioItem item;
	Audio97145TrackInfoWithoutTags(Audio97145 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(Audio97145.DIALOG_TRACK_INFO_PROGRESS);
		outer.pendingTrackItem = null;
		outer.trackInfoLoader = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio97145.DIALOG_TRACK_INFO);
		// The analytics label tells this path apart from the tagged one.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
