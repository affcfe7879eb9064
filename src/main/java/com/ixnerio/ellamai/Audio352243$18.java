package com.ixnerio.ellamai;

// compiler-synthesized inner class of Audio352243
final class Audio352243$18 implements Runnable {

    // creates a handler for showing the track info dialog without metadata
    Audio352243$18(Audio352243 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    private final Audio352243 outer;
    private final AudioItem item;

    @Override
    public final void run() {
        // This follows the no-info path of the listener, except that prepareTrackInfoDialog runs
        // before the fields are set rather than after.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
