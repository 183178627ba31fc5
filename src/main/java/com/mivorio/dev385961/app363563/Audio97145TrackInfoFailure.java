/*
 * A runnable that removes the track-info progress dialog from the Audio97145 screen and shows a
 * long toast saying the track info couldn't be got.
 */
package com.mivorio.dev385961.app363563;

import android.widget.Toast;

final class Audio97145TrackInfoFailure implements Runnable {
	private final Audio97145 outer;
	Audio97145TrackInfoFailure(Audio97145 outer) {
		this.outer = outer;
	}
	@Override
	public final void run() {
		outer.removeDialog(Audio97145.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
