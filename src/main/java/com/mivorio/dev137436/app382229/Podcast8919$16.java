package com.mivorio.dev137436.app382229;

final class Podcast8919$16 implements MetadataCallback
{
    final AudioItem item;
    final Podcast8919 podcast;

    Podcast8919$16(Podcast8919 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    /**
     * Fills the track-info fields and shows dialog 2 after dialog 3 is removed. A null metadata
     * result still shows the dialog, with empty artist, album and year.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            podcast.trackInfoArtist = trackmetadata.artist;
            podcast.trackInfoAlbum = trackmetadata.album;
            podcast.trackInfoYear = trackmetadata.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Track metadata has no Shoutcast text, so that field is always cleared.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        // The dialog is prepared after updateTrackInfoViews here, while Podcast8919$17 prepares it
        // before filling the fields.
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
