package com.ixnerio.ellamai;

final class Audio351577$18 implements Runnable
{
	final Audio351577 owner;
	final AudioItem localItem;

	Audio351577$18(Audio351577 _rcvr, AudioItem _localItem)
	{
		owner = _rcvr;
		localItem = _localItem;
	}

	@Override
	public final void run()
	{
		// Opens dialog 2 from the item's own title and description, with every fetched field left
		// blank.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.dismissTrackInfoDialog();
		owner.trackInfoTitle = localItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = localItem.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
