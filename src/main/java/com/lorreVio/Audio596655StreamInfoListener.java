/*
 * Relays one stream item's MetadataTask results to Audio596655: a loaded result goes to
 * fetchTrackInfo together with the item, and HTML reported with status -3 or -1 is stored in
 * lastBadHtml.
 */
package com.lorreVio;

final class Audio596655StreamInfoListener implements MetadataTask.Listener
{
    final Audio596655 outer;
    final AudioItem item;

    Audio596655StreamInfoListener( Audio596655 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo result)
    {
        this.outer.fetchTrackInfo( this.item, result );
    }

    public final void onStatus( String html, int status)
    {
        if (status == -3 || (status == -1))
        {
            this.outer.lastBadHtml = html;
        }
    }
}
