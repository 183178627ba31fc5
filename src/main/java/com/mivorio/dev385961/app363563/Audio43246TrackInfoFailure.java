/*
 * A runnable that removes dialog 3 from the Audio43246 screen and shows a long toast saying the
 * track info couldn't be got.
 */
package com.mivorio.dev385961.app363563;

import android.widget.Toast;

final class Audio43246TrackInfoFailure implements Runnable {
	private final Audio43246 outer;
	Audio43246TrackInfoFailure(Audio43246 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
