/*
 * Removes the owner's dialog 3 and shows a long toast saying track information could not be
 * fetched.
 */
package com.ixtato.harmonizeunonov;

import android.widget.Toast;

final class Audio612099ErrorRunnable implements Runnable {

	private final Audio612099 owner;
	
	Audio612099ErrorRunnable(Audio612099 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
