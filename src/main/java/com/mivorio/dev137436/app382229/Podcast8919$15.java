package com.mivorio.dev137436.app382229;

/**
 * Playlist callback holding the podcast screen and the item whose Shoutcast info was requested.
 */
final class Podcast8919$15 implements ShoutcastInfoLoader.PlaylistCallback
{
    final AudioItem item;
    final Podcast8919 podcast;

    Podcast8919$15(Podcast8919 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        podcast.showShoutcastInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text as lastBadHtml; every other code is ignored.
        switch (i)
        {
            case 0:
            default:
                break;

            case -1: 
            case -3: 
                podcast.lastBadHtml = s;
                break;
        }
    }
}
