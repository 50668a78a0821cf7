// Stand-in for TourGuide's Overlay (tourguide is not served): a small working replacement; the
// dimmed layer TourGuide.playOn lays over the screen, with its click listener and its enter/exit
// animations.
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

public class Overlay {

    int backgroundColor = 0x99000000;
    View.OnClickListener onClickListener;
    Animation enterAnimation;
    Animation exitAnimation;

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        this.exitAnimation = exitAnimation;
        return this;
    }
}
