// Stand-in for TourGuide's ToolTip (tourguide is not served): a small working replacement holding
// what TourGuide.playOn shows in its tooltip box: title, description, colours, gravity (where the
// box sits around the target view) and shadow.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

public class ToolTip {

    String title;
    String description;
    int backgroundColor = Color.parseColor("#3498db");
    int textColor = Color.WHITE;
    int gravity = Gravity.CENTER;
    boolean shadow = true;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }
}
