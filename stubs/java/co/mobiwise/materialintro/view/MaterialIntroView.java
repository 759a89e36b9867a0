/*
 * Stand-in for MaterialIntroView (co.mobiwise.materialintro, served only on JitPack): a small
 * working replacement with only the members MainActivity calls. It dims the screen except a
 * circle over the focused view, shows the info text next to it, is dismissed by a touch, then
 * tells the listener; each usage id is shown once, remembered in SharedPreferences.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

public class MaterialIntroView extends FrameLayout {
    static final String PREFERENCES = "material_intro_preferences";

    private final Activity activity;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView infoView;
    private View target;
    private String usageId;
    private MaterialIntroListener listener;
    private Focus focus = Focus.ALL;
    private FocusGravity focusGravity = FocusGravity.CENTER;
    private boolean dismissOnTouch;
    private boolean performClick;
    private boolean fade;
    private long delayMillis;

    MaterialIntroView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) dismiss();
            }
        });
        maskPaint.setColor(0x70000000);
        infoView = new TextView(activity);
        infoView.setTextColor(Color.BLACK);
        infoView.setBackgroundColor(Color.WHITE);
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        infoView.setPadding(pad, pad, pad, pad);
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private float[] focusCircle() {
        int[] location = new int[2];
        int[] own = new int[2];
        target.getLocationInWindow(location);
        getLocationInWindow(own);
        float width = target.getWidth(), height = target.getHeight();
        float x = location[0] - own[0] + width / 2f, y = location[1] - own[1] + height / 2f;
        if (focusGravity == FocusGravity.LEFT) x = location[0] - own[0] + width / 4f;
        if (focusGravity == FocusGravity.RIGHT) x = location[0] - own[0] + width * 3f / 4f;
        float radius = (float) Math.hypot(width, height) / 2f;
        if (focus == Focus.MINIMUM) radius = Math.min(width, height) / 2f;
        if (focus == Focus.NORMAL) radius = (Math.min(width, height) / 2f + radius) / 2f;
        return new float[]{x, y, radius};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the text goes below the focus circle when it sits in the upper half, else above it
        float[] c = focusCircle();
        float below = c[1] + c[2], above = c[1] - c[2] - infoView.getHeight();
        infoView.setY(c[1] < getHeight() / 2f ? below : Math.max(0, above));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] c = focusCircle();
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mask.addCircle(c[0], c[1], c[2], Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float[] c = focusCircle();
            boolean onTarget = Math.hypot(event.getX() - c[0], event.getY() - c[1]) <= c[2];
            if (dismissOnTouch || onTarget) {
                dismiss();
                if (onTarget && performClick) target.performClick();
            }
        }
        return true;
    }


    /** Removes the intro, remembers its usage id and tells the listener. */
    public void dismiss() {
        if (getParent() == null) return;
        preferences(activity).edit().putBoolean(usageId, true).apply();
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onUserClicked(usageId);
    }

    private void show() {
        if (preferences(activity).getBoolean(usageId, false)) return;
        postOnMain(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || getParent() != null) return;
                ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                decor.addView(MaterialIntroView.this, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (fade) {
                    setAlpha(0f);
                    animate().alpha(1f).setDuration(300).start();
                }
            }
        });
    }

    private void postOnMain(Runnable runnable) {
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static class Builder {
        private final MaterialIntroView view;

        public Builder(Activity activity) {
            view = new MaterialIntroView(activity);
        }

        public Builder dismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** The pulsing dot is not drawn by this stand-in. */
        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            view.focusGravity = focusGravity;
            return this;
        }

        public Builder setFocusType(Focus focus) {
            view.focus = focus;
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            view.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean fade) {
            view.fade = fade;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoView.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public MaterialIntroView show() {
            view.show();
            return view;
        }
    }
}
