/*
 * Shows one item's track info on the Audio43246 screen when no tags could be read. It removes
 * dialog 3, clears the pending load, takes the item's title and description with empty tags, and
 * opens dialog 2.
 */
package com.mivorio.dev385961.app363563;

final class Audio43246TrackInfoWithoutTags implements Runnable {
	
	private final Audio43246 outer;
	private final AudioItem item;
	Audio43246TrackInfoWithoutTags(Audio43246 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.gettingTrackItem = null;
		outer.trackInfoTask = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// The analytics label tells this path apart from the tagged one.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
