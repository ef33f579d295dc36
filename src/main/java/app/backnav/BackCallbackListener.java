/*
 * Four back-gesture hooks that the registrars and BackAnimationAdapter forward to; the two hooks
 * that take an event receive a BackEventCompat.
 */
package app.backnav;

import androidx.activity.BackEventCompat;

public interface BackCallbackListener {
    void onBackCancelled2();

    void onBackInvoked2();

    void onBackProgressed2(BackEventCompat backEventCompat);

    void onBackStarted2(BackEventCompat backEventCompat);
}
