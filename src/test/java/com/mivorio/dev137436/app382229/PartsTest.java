/*
 * Tests small pieces of the app, each on its own. It covers store links for the two store builds
 * and the Glide module in the manifest. It also covers custom views' drawing, focus and nested
 * scrolling, animation start, audio focus callbacks, asset metadata loading, and the interstitial
 * helper's order of show and action. Each test builds its own activity or view; the one shared
 * state is the static MarketLinks.amazonMarket flag, which the @After method resets.
 */
package com.mivorio.dev137436.app382229;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The small self-contained parts: store links, Glide module, views, focus, asset tags. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * The Robolectric application, used where no activity is needed.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void playStoreBuild() {
        // Put back after every test because the flag is static, and a failing test could otherwise
        // leave it set for the next.
        MarketLinks.amazonMarket = false;
    }

    @Test
    public void storeLinksFollowTheStoreOfTheBuild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Market207264().runIntent(activity);
        assertEquals("market://developer?id=Mivorio", shadowOf(activity).getNextStartedActivity().getDataString());

        MarketLinks.amazonMarket = true;
        new Market41426().runIntent(activity);
        assertEquals("amzn://apps/android?p=com.mivorio.dev137436.app41426", shadowOf(activity).getNextStartedActivity().getDataString());
        // a developer page has no Amazon form: the user is told instead
        new Market207264().runIntent(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void glideFindsTheAppsModuleInTheManifest() {
        // Reads the Glide modules declared in the app's manifest; there must be exactly one, the
        // app's GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void scrimInsetsLayoutsDrawOnlyWithAScrimOnceInsetsArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout withScrim = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        // Even with a scrim colour set, the layout skips drawing until it has insets to paint.
        assertTrue(withScrim.willNotDraw());
        // Insets of 24 at the top and 48 at the bottom arrive here, after which the layout draws.
        withScrim.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertFalse(withScrim.willNotDraw());

        // No insetForeground attribute, so insets alone don't turn drawing on.
        ScrimInsetsLinearLayout plain = new ScrimInsetsLinearLayout(activity, Robolectric.buildAttributeSet().build());
        plain.fitSystemWindows(new Rect(0, 24, 0, 48));
        assertTrue(plain.willNotDraw());
    }

    @Test
    public void webViewHandsOverscrollToItsNestedScrollingParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> scrolls = new ArrayList<String>();
        // Accepts every nested scroll and records dyConsumed/dyUnconsumed for each call.
        FrameLayout parent = new FrameLayout(activity) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                scrolls.add(dyConsumed + "/" + dyUnconsumed);
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(activity, null);
        parent.addView(webView);
        // Touch down at y = 100 starts the gesture.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // dragging down at the top of the page: nothing for the page to scroll, all for the parent
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 130, 0));
        // Moving to y = 130 gives a scroll of 100 − 130 = −30; the page consumes none of it, so
        // all of it is passed on as unconsumed.
        assertEquals("[0/-30]", scrolls.toString());
    }

    @Test
    public void scrollingTextKeepsFocusForItsMarquee() {
        ScrollingTextView text = new ScrollingTextView(context);
        // Even after the window loses focus, the view still reports itself focused.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void animationStartsOnlyOnAViewThatIsNotGone() {
        View shown = new View(context);
        View gone = new View(context);
        gone.setVisibility(View.GONE);
        // Both starters run at once, on the test thread.
        new AnimationStarter(shown, new AlphaAnimation(0, 1)).run();
        new AnimationStarter(gone, new AlphaAnimation(0, 1)).run();
        assertTrue(shown.getAnimation() != null);
        // A GONE view is given no animation.
        assertNull(gone.getAnimation());
    }

    @Test
    public void maxTextureLayoutDrawsOnceAndStops() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(layout.willNotDraw());
        // One draw call on a bare Canvas is enough to switch drawing off.
        layout.onDraw(new android.graphics.Canvas());
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void focusChangesReachTheListener() {
        final List<String> told = new ArrayList<String>();
        AudioFocusHelper helper = new AudioFocusHelper(context, new FocusListener() {
            @Override
            public void onFocusGained() {
                told.add("gained");
            }

            @Override
            public void onFocusLost(boolean canDuck) {
                told.add(canDuck ? "duck" : "lost");
            }
        });
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // Each focus code maps to one callback: a can-duck loss gives onFocusLost(true), a
        // transient loss gives onFocusLost(false), and a gain gives onFocusGained.
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("[duck, lost, gained]", told.toString());
    }

    @Test
    public void metadataLoaderReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor asset = context.getAssets().openFd("Radio84291/radio_playlist_382229_137436_84291/jingle.wav");
        // The shadow retriever finds metadata by data source, so the source is built from the same
        // descriptor, start offset and length that the asset gives the loader.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Runs the AsyncTask's background work inline when execute is called; Host.idle then
        // delivers the callback on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A one-element array lets the anonymous callback hand its result out.
        final TrackMetadata[] read = new TrackMetadata[1];
        new MetadataLoader(new MetadataCallback() {
            @Override
            public void onMetadataReady(TrackMetadata metadata) {
                read[0] = metadata;
            }
        }).execute(asset);
        Host.idle();
        assertEquals("Jingle", read[0].title);
        assertEquals("Mivorio", read[0].artist);
        assertEquals("2026", read[0].year);
    }

    @Test
    public void readyInterstitialIsShownAndItsActionWaitsForTheClose() {
        final List<String> calls = new ArrayList<String>();
        // A stub whose ad is always ready and reports the closed state; tryShow and tryLoad record
        // their call and return true.
        InterstitialHelperBase ad = new InterstitialHelperBase() {
            protected int getAdState() { return InterstitialState.ON_CLOSED; }
            protected boolean tryShow(Activity activity) { return calls.add("show"); }
            protected boolean isReady() { return true; }
            protected boolean tryLoad(Activity activity) { return calls.add("load"); }
            protected void reset() { }
        };
        // show with a ready ad calls tryShow and returns true, but holds the action back; no load
        // is tried.
        assertTrue(ad.show(null, () -> calls.add("action")));
        assertEquals("[show]", calls.toString());
        // Closing the ad is what runs the held action.
        ad.onClosed();
        assertEquals("[show, action]", calls.toString());
    }
}
