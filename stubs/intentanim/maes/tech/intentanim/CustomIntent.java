// Stand-in for the IntentAnimation library (maes.tech.intentanim), which no registry here serves:
// only the call the app makes. It sets the activity transition for the named animation.
package maes.tech.intentanim;

import android.app.Activity;
import android.content.Context;

public class CustomIntent {
    public static void customType(Context context, String animationType) {
        if (!(context instanceof Activity)) {
            return;
        }
        // Other types just fade here, unlike the library's per-type animations.
        if ("left-to-right".equals(animationType)) {
            ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
