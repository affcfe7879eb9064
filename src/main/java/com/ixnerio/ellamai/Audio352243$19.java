package com.ixnerio.ellamai;

import android.widget.Toast;

// compiler-synthesized inner class of Audio352243
final class Audio352243$19 implements Runnable {

    Audio352243$19(Audio352243 outer) {
        super();
        this.outer = outer;
    }

    private final Audio352243 outer;

    @Override
    public final void run() {
        // Dialog 3 is dropped, and the failure is reported by a long toast instead of a dialog.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
