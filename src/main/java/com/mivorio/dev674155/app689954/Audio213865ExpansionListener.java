package com.mivorio.dev674155.app689954;

final class Audio213865ExpansionListener implements ExpansionHost.ExpansionCallback {

    final Audio213865 this$0;
    final AudioItem val$a;

    Audio213865ExpansionListener(Audio213865 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$a = item;
    }

    @Override
    public final void onResult(TrackInfo expansionResult) {
        // Passes the item captured at construction, so the result is applied to that item and not
        // to whichever item is current.
        this.this$0.showTrackInfo(this.val$a, expansionResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            case -2:
            case 0:
            default:
                break;
        }
    }
}
