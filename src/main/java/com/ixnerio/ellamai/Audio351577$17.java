package com.ixnerio.ellamai;

final class Audio351577$17 implements TrackInfoCallback
{
	final Audio351577 owner;
	final AudioItem localItem;

	Audio351577$17(Audio351577 _rcvr, AudioItem _localItem)
	{
		owner = _rcvr;
		localItem = _localItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = localItem.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = localItem.description;
		owner.notifyTrackInfoChanged();
		owner.showingTrackInfo = true;
		owner.dismissTrackInfoDialog();
		owner.showDialog(2);
	}
}
