package com.mivorio.dev137436.app382229;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Podcast8919$18 implements Runnable
{
    final Podcast8919 podcast;

    Podcast8919$18(Podcast8919 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
