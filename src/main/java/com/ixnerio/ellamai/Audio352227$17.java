package com.ixnerio.ellamai;

// compiler-synthesized inner class of Audio352227
final class Audio352227$17 implements TrackInfoListener {

    // creates a callback for showing the track info dialog
    Audio352227$17(Audio352227 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    private final Audio352227 outer;
    private final AudioItem item;

    // implements TrackInfoListener.
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before anything else, and dialog 2 is shown only after the fields
        // are filled and the views refreshed.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings
        // rather than left unset.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.date;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
