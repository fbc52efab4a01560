/*
 * Robolectric tests of several small parts of the app: market links, interstitial action timing,
 * the receiver that records the paused item, the preferences fragment, Glide options and the
 * application's startup. Some tests change static state (the market, the current item, the
 * awaiting flag), so the @After method and the start of some tests put those values back where
 * later checks need them.
 */
package com.mivorio.dev619794.app683962;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    private static final String PACKAGE = "com.mivorio.dev619794.app683962";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A real activity driven through setup, so the activities it starts and the toasts it shows
     * are recorded by its shadow.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * MarketUtils.market is static, so a test that changes it would otherwise carry its choice
     * into later tests.
     */
    @After
    public void backToGooglePlay() {
        MarketUtils.market = MarketUtils.GOOGLE_PLAY;
    }

    /**
     * Each call takes the next recorded started activity off the shadow's queue, so every
     * runIntent is paired with exactly one call.
     */
    private String opened() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** The activity, in a build whose market sublink is the one given. */
    private Context withSublink(String sublink) {
        // A Resources whose getString answers the market sublink id with the given value and
        // passes every other id to the real lookup, sharing the app's implementation.
        Resources resources = new Resources(getClass().getClassLoader()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market147075_sublink ? sublink : super.getString(id);
            }
        };
        resources.setImpl(app.getResources().getImpl());
        // Only getApplicationContext is redirected, so the sublink is replaced just for lookups
        // made through the application context.
        return new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
    }

    @Test
    public void theMarketLinkOpensTheMarketTheBuildIsFor() {
        new Market147075().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, opened());

        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "market.app";
        market.activityInfo.name = "Market";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)), market);
        new Market147075().runIntent(activity);
        assertEquals("market://details?id=" + PACKAGE, opened());

        MarketUtils.market = MarketUtils.AMAZON;
        new Market147075().runIntent(activity);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, opened());
        // With the AMAZON market and a sublink holding a developer query, the test expects a toast
        // reporting that the link could not be opened.
        new Market147075().runIntent(withSublink("developer?id=Mivorio"));
        assertEquals("Unable to open the market link", ShadowToast.getTextOfLatestToast());

        // Any other market value is used as a base url, followed by "details?id=" and the package.
        MarketUtils.market = "https://apps.example.com/";
        new Market147075().runIntent(activity);
        assertEquals("https://apps.example.com/details?id=" + PACKAGE, opened());
    }

    /** An interstitial whose ad shows, or not, and that records the order things happen in. */
    private static final class Interstitial extends InterstitialHelperBase {
        final List<String> events = new ArrayList<>();
        final int timing;
        final boolean shows;

        /**
         * timing is what getState returns; shows drives canShow, isLoaded and the result of showAd
         * alike.
         */
        Interstitial(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected boolean showAd(Activity activity) {
            events.add("ad");
            return shows;
        }

        List<String> show(Activity activity) {
            // The action only records "action", so the events list shows its order relative to
            // showAd.
            show(activity, () -> events.add("action"));
            return events;
        }
    }

    @Test
    public void anInterstitialRunsItsActionWhenItsTimingSays() {
        assertEquals(List.of("action", "ad"), new Interstitial(ActionTiming.BEFORE_SHOW, true).show(activity));
        assertEquals(List.of("ad", "action"), new Interstitial(ActionTiming.AFTER_SHOW, true).show(activity));
        // When the ad cannot show, an ON_FINISH action still runs, after the attempt to show.
        assertEquals(List.of("ad", "action"), new Interstitial(ActionTiming.ON_FINISH, false).show(activity));

        Interstitial onFinish = new Interstitial(ActionTiming.ON_FINISH, true);
        assertEquals(List.of("ad"), onFinish.show(activity));
        // Under ON_FINISH, dismissing does not run the action; the first finishAd does, and a
        // second finishAd does not run it again.
        onFinish.dismissAd();
        assertEquals(List.of("ad"), onFinish.events);
        onFinish.finishAd();
        onFinish.finishAd();
        assertEquals(List.of("ad", "action"), onFinish.events);

        Interstitial onDismiss = new Interstitial(ActionTiming.ON_DISMISS, true);
        onDismiss.show(activity);
        int handled = AdManager.interstitialsHandled;
        // Under ON_DISMISS it is the other way round: finishing does nothing and dismissing runs
        // the action.
        onDismiss.finishAd();
        assertEquals(List.of("ad"), onDismiss.events);
        onDismiss.dismissAd();
        assertEquals(List.of("ad", "action"), onDismiss.events);
        // finishAd and dismissAd each count one handled interstitial, whichever of them ran the
        // action.
        assertEquals(handled + 2, AdManager.interstitialsHandled);
    }

    @Test
    public void theInterstitialsReceiverRecordsTheItemOfTheFirstPause() {
        InterstitialHelperBase.currentItem = null;
        AudioItem first = new AudioItem("a.ogg", AudioItem.Type.ASSET, "A", "", "", "", "");
        Intent paused = new Intent("com.mivorio.dev619794.app683962.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev619794.app683962.extra.STATE", "Paused");
        InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
        receiver.onReceive(app, new Intent(paused).putExtra("com.mivorio.dev619794.app683962.extra.CURRENT_ITEM", first));
        // While awaitingItem is false, pause broadcasts leave currentItem untouched.
        assertNull(InterstitialHelperBase.currentItem);

        InterstitialHelperBase.awaitingItem = true;
        receiver.onReceive(app, new Intent(paused).putExtra("com.mivorio.dev619794.app683962.extra.CURRENT_ITEM", first));
        receiver.onReceive(app, new Intent(paused).putExtra("com.mivorio.dev619794.app683962.extra.CURRENT_ITEM",
                new AudioItem("b.ogg", AudioItem.Type.ASSET, "B", "", "", "", "")));
        // Once awaiting, the first paused item is kept and a later pause does not replace it.
        assertSame(first, InterstitialHelperBase.currentItem);
    }

    @Test
    public void thePreferencesFragmentOpensAsAnEmptyScreen() {
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow attaches the fragment at once, so its view and preference screen can be
        // checked on the next lines.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getView());
        assertEquals(0, fragment.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void theGlideModuleAsksForFullColour() {
        List<DecodeFormat> asked = new ArrayList<>();
        // Records every decode format the module sets while still applying it.
        GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                asked.add(format);
                return super.setDecodeFormat(format);
            }
        };
        new GlideConfiguration().applyOptions(app, builder);
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), asked);
    }

    @Test
    public void theApplicationStartsItsPartsAndSharesItsContext() {
        // Robolectric builds the app's own Application class, so these checks see its real
        // startup.
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.getAppContext());
        assertSame(app.getResources(), MivorioApplication.getAppResources());
        assertNotNull(ServiceLocator.InstanceHolder.INSTANCE);
        assertNotNull(SessionManager.InstanceHolder.INSTANCE);
        // The ad helper's static context must be the application itself, not an activity.
        assertSame(app, InterstitialHelperBase.context);
    }
}
