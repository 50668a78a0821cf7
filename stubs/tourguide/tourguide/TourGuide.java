// Stand-in for TourGuide (tourguide is not served): a small working replacement. playOn(view) adds
// to the activity's content frame an optional dimmed overlay, an optional pointer dot on the view
// and a tooltip box with the title and description placed next to the view (ToolTip gravity);
// clicking the overlay runs its listener (or cleanUp), clicking the box runs cleanUp. cleanUp
// removes them.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique {
        /**
         * Only Click exists here, while the library's Technique also offers horizontal and
         * vertical swipe gestures.
         */
        Click
    }

    private final Activity activity;
    private Technique technique = Technique.Click;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;

    private FrameLayout frame;
    private View overlayView;
    private View pointerView;
    private TextView toolTipView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        // The technique is stored but never read, so with() has no effect in this stub, while in
        // the library it chooses the gesture the animated pointer acts out.
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(final View target) {
        cleanUp();
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof FrameLayout)) {
            return this;
        }
        frame = (FrameLayout) content;
        ViewGroup.LayoutParams full = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (overlay != null) {
            // The overlay is one flat dimmed view over the whole content frame with no hole around
            // the target, unlike the library, which cuts a circle or rectangle out of its overlay
            // so the target shows through.
            overlayView = new View(activity);
            overlayView.setBackgroundColor(overlay.backgroundColor);
            overlayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (overlay.onClickListener != null) {
                        overlay.onClickListener.onClick(v);
                    } else {
                        cleanUp();
                    }
                }
            });
            frame.addView(overlayView, full);
            if (overlay.enterAnimation != null) {
                overlayView.startAnimation(overlay.enterAnimation);
            }
        }

        if (pointer != null && target != null) {
            // The pointer is a still dot placed once, while the library's pointer is animated.
            pointerView = new View(activity);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(pointer.color);
            pointerView.setBackground(dot);
            int size = dp(16);
            frame.addView(pointerView, new FrameLayout.LayoutParams(size, size));
        }

        if (toolTip != null) {
            toolTipView = new TextView(activity);
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (toolTip.title != null) {
                text.append(toolTip.title);
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (toolTip.description != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(toolTip.description);
            }
            toolTipView.setText(text);
            toolTipView.setTextColor(toolTip.textColor);
            toolTipView.setBackgroundColor(toolTip.backgroundColor);
            toolTipView.setPadding(dp(12), dp(8), dp(12), dp(8));
            toolTipView.setMaxWidth(dp(280));
            if (toolTip.shadow) {
                toolTipView.setElevation(dp(4));
            }
            toolTipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cleanUp();
                }
            });
            frame.addView(toolTipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        frame.post(new Runnable() {
            @Override
            public void run() {
                place(target);
            }
        });
        return this;
    }

    public void cleanUp() {
        if (frame == null) {
            return;
        }
        final FrameLayout parent = frame;
        if (overlayView != null && overlay != null && overlay.exitAnimation != null) {
            final View leaving = overlayView;
            Animation exit = overlay.exitAnimation;
            exit.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    parent.endViewTransition(leaving);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            parent.startViewTransition(leaving);
            leaving.startAnimation(exit);
        }
        for (View v : new View[]{overlayView, pointerView, toolTipView}) {
            if (v != null) {
                parent.removeView(v);
            }
        }
        overlayView = null;
        pointerView = null;
        toolTipView = null;
        frame = null;
    }

    /** Puts the pointer on the target's centre and the tooltip beside the target. */
    private void place(View target) {
        if (frame == null) {
            return;
        }
        int[] frameAt = new int[2];
        frame.getLocationInWindow(frameAt);
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        if (target != null) {
            int[] at = new int[2];
            target.getLocationInWindow(at);
            x = at[0] - frameAt[0];
            y = at[1] - frameAt[1];
            w = target.getWidth();
            h = target.getHeight();
        }
        if (pointerView != null) {
            int size = pointerView.getLayoutParams().width;
            pointerView.setX(x + w / 2f - size / 2f);
            pointerView.setY(y + h / 2f - size / 2f);
        }
        if (toolTipView != null) {
            int frameW = frame.getWidth();
            int frameH = frame.getHeight();
            toolTipView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(frameW, dp(280)), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int tw = toolTipView.getMeasuredWidth();
            int th = toolTipView.getMeasuredHeight();
            int gravity = toolTip.gravity;
            int hg = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            float tx;
            if (hg == Gravity.LEFT) {
                tx = x + w / 2f - tw;
            } else if (hg == Gravity.RIGHT) {
                tx = x + w / 2f;
            } else {
                tx = x + w / 2f - tw / 2f;
            }
            float ty;
            if (vg == Gravity.TOP) {
                ty = y - th;
            } else if (vg == Gravity.BOTTOM) {
                ty = y + h;
            } else {
                ty = y + h / 2f - th / 2f;
            }
            if (frameW > 0) {
                tx = Math.max(0, Math.min(tx, frameW - tw));
            }
            if (frameH > 0) {
                ty = Math.max(0, Math.min(ty, frameH - th));
            }
            toolTipView.setX(tx);
            toolTipView.setY(ty);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, activity.getResources().getDisplayMetrics());
    }
}
