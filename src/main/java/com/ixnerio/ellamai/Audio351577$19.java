package com.ixnerio.ellamai;

import android.widget.Toast;

final class Audio351577$19 implements Runnable
{
	final Audio351577 owner;

	Audio351577$19(Audio351577 _rcvr)
	{
		owner = _rcvr;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast appears.
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
