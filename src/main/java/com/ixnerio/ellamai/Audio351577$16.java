package com.ixnerio.ellamai;

final class Audio351577$16 implements MetadataFetchTask.Listener
{
	final Audio351577 owner;
	final AudioItem localItem;

	Audio351577$16(Audio351577 _rcvr, AudioItem _localItem)
	{
		owner = _rcvr;
		localItem = _localItem;
	}

	@Override
	public final void onMetadataFetched(final StreamMetadata metadata)
	{
		owner.showTrackInfo(localItem, metadata);
	}

	@Override
	public final void onFetchError(String badHtml, int responseCode)
	{
		// Only response codes -3 and -1 store the HTML on the owner, and other errors are dropped.
		if ((responseCode != -3) && (responseCode != -1))
		{
			return;
		}
		owner.lastBadHtml = badHtml;
	}
}
