package com.mivorio.dev137436.app382229;

/**
 * Fallback that shows the track-info dialog with only the item's title and description when no
 * metadata is used.
 */
final class Podcast8919$17 implements Runnable
{
    final AudioItem item;
    final Podcast8919 podcast;

    Podcast8919$17(Podcast8919 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoRequest();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
