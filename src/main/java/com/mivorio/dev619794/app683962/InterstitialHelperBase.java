/*
 * Base class for interstitial ads that runs a caller's pending action at a point chosen by the
 * subclass's getState() timing. The point is before showing, after showing, on finish or on
 * dismiss. show stores the action and may run it around the subclass's showAd. finishAd and
 * dismissAd are protected for subclasses to call, and each reports to AdManager. A single static
 * broadcast receiver listens for STATE_CHANGED broadcasts and, on a Paused state, fills the shared
 * static currentItem while awaitingItem is set.
 */
package com.mivorio.dev619794.app683962;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

   protected abstract int getState();

   static boolean stateChanged;
   static AudioItem currentItem;
   static boolean awaitingItem;
   static Context context;
   private Runnable pendingAction;
   private static AudioServiceReceiver stateReceiver = null;
   /**
    * The static null check keeps repeated calls from registering a second receiver;
    * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
    */
   static void registerReceiver(Context context) {
      if (stateReceiver == null) {
         final IntentFilter filter = new IntentFilter("com.mivorio.dev619794.app683962.broadcast.STATE_CHANGED");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         stateReceiver = new AudioServiceReceiver();
         context.registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      }
   }

   static void unregisterReceiver(Context context) {
      if (stateReceiver != null) {
         // unregisterReceiver throws IllegalArgumentException if this receiver is not registered
         // with the given context; the field is cleared either way so a later register creates a
         // fresh receiver.
         try {
            context.unregisterReceiver(stateReceiver);
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         }
         stateReceiver = null;
      }
   }

   protected abstract boolean canShow(Activity activity);

   private void runPendingAction() {
      // Clearing the field after running makes any later call a no-op, so an action runs at most
      // once per show.
      if(pendingAction != null) {
         pendingAction.run();
         pendingAction = null;
      }
   }

   boolean enabled = true;
   public final boolean show(final Activity activity, final Runnable pendingAction) {
      final boolean ret;
      this.pendingAction = pendingAction;
      if (getState() == ActionTiming.BEFORE_SHOW) {
         runPendingAction();
         AdManager.onInterstitialHandled();
      }

      ret = showAd(activity);

      // A failed showAd runs the action immediately, since no finish or dismiss will follow; with
      // BEFORE_SHOW it was already cleared, so only AdManager is notified again.
      if(!ret || getState() == ActionTiming.AFTER_SHOW) {
         runPendingAction();
         AdManager.onInterstitialHandled();
      }
      return ret;
   }

   protected abstract boolean isLoaded();

   protected abstract boolean showAd(Activity activity);

   protected final void finishAd() {
      if (getState() == ActionTiming.ON_FINISH) {
         runPendingAction();
      }
      // AdManager is notified whatever the timing; the action runs only for ON_FINISH.
      AdManager.onInterstitialHandled();
   }

   protected void onAdStarted(Activity activity) {
   }

   protected final void dismissAd() {
      if (getState() == ActionTiming.ON_DISMISS) {
         runPendingAction();
      }
      AdManager.onInterstitialHandled();
   }

   @SuppressWarnings("UnusedDeclaration")
   public static class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action;
         if (intent != null && (action = intent.getAction()) != null && action.equals("com.mivorio.dev619794.app683962.broadcast.STATE_CHANGED")) {
            final String stateString = intent.getStringExtra("com.mivorio.dev619794.app683962.extra.STATE");
            final AudioService.State state = AudioService.State.valueOf(stateString);
            switch (state) {
            case Paused:
               // Only the first Paused broadcast after awaitingItem is set stores its item,
               // because the flag is cleared at once.
               if (awaitingItem) {
                  currentItem = intent.getParcelableExtra("com.mivorio.dev619794.app683962.extra.CURRENT_ITEM");
                  awaitingItem = false;
               }
               break;
            }
         }
      }
   }
}
