/*
 * Quiets other apps by requesting media audio focus with one request object, which is built on
 * first use and reused until release abandons it. Guard and Session call now before bringing the
 * launcher forward, and MainActivity calls release when it pauses.
 */
package space.obsatix.launcher;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** We never start playback: requesting audio focus only makes other playing
 *  apps pause or go quiet. */
final class Hush {

   private static AudioFocusRequest held;

   private Hush() {}

   static synchronized void now(Context ctx) {
      AudioManager am = ctx.getApplicationContext().getSystemService(AudioManager.class);
      if (am == null) return;
      // The empty listener ignores focus changes, so losing focus to another app needs no handling
      // here.
      if (held == null) held = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_MEDIA)
                  .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setOnAudioFocusChangeListener(f -> {})
            .build();
      am.requestAudioFocus(held);
   }

   static synchronized void release(Context ctx) {
      if (held == null) return;
      AudioManager am = ctx.getApplicationContext().getSystemService(AudioManager.class);
      if (am != null) am.abandonAudioFocusRequest(held);
      held = null;
   }
}
