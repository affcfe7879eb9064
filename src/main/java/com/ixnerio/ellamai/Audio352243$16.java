package com.ixnerio.ellamai;

// compiler-synthesized inner class of Audio352243
final class Audio352243$16 implements MetadataFetchTask.Callback {

    // creates a callback that receives stream metadata for the track info dialog
    Audio352243$16(Audio352243 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Both fields are fixed at construction, so each callback always reports for the one item it
     * was created with.
     */
    private final Audio352243 outer;
    private final AudioItem item;

    // implements MetadataFetchTask.Callback.
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // show the track info dialog with the received metadata
        outer.showTrackInfo(item, metadata);
    }

    // implements MetadataFetchTask.Callback.
    @Override
    public final void onError(String html, int resultCode) {
        // keep the response only for result codes -3 and -1
        if (resultCode == -3 || resultCode == -1) {
            // Other result codes leave the previously stored response in place, and no error path
            // shows the track info dialog.
            outer.trackInfoLastHtml = html;
        }
    }

}
