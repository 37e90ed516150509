/*
 * Builds a full-screen update overlay: a dark backdrop with a centered card holding a title, a
 * small spinner, a status line, a gold horizontal progress bar and a detail line. The constructor
 * creates every child view once, and callers then change them only through updateState, which can
 * replace any of the three texts and switch the bar between indeterminate and percentage modes.
 * Sizes are given in dp and turned into pixels by dp(), which reads the display metrics stored
 * first in the constructor.
 */
package com.calsavo.conquest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class UpdateOverlayView extends FrameLayout {
    private final ProgressBar progressBar;
    private final ProgressBar spinnerBar;
    private final TextView titleView;
    private final TextView statusView;
    private final TextView detailView;
    private final DisplayMetrics metrics;

    UpdateOverlayView(Context context) {
        super(context);
        // This must be assigned before the first dp() call below, because dp() reads it.
        metrics = context.getResources().getDisplayMetrics();
        setBackgroundColor(Color.parseColor("#0B1018"));
        // Because it is clickable and focusable, touches on the backdrop are consumed and do not
        // reach views underneath the overlay.
        setClickable(true);
        setFocusable(true);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(26), dp(22), dp(26), dp(22));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(Color.parseColor("#131C2A"));
        cardBg.setCornerRadius(dp(12));
        cardBg.setStroke(dp(1), Color.parseColor("#B6923A"));
        card.setBackground(cardBg);

        // Clamp card width to [260dp, 430dp] with a 24dp screen margin on each side
        int screenWidth = metrics.widthPixels;
        // For example, a 360dp-wide screen at density 2 gives 720 - 96 = 624px, which stays
        // between 520px and 860px. A 280dp screen (560px) gives 464px, which is raised to 520px
        // and leaves less than 24dp of margin.
        int cardWidth = Math.min(dp(430), Math.max(dp(260), screenWidth - dp(48)));
        LayoutParams cardParams = new LayoutParams(
            cardWidth,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        );
        addView(card, cardParams);

        titleView = new TextView(context);
        titleView.setText("CONQUEST MOBILE");
        titleView.setTextColor(Color.parseColor("#F3D678"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        titleView.setTypeface(Typeface.SERIF, Typeface.BOLD);
        titleView.setLetterSpacing(0.08f);
        titleView.setGravity(Gravity.CENTER);
        card.addView(titleView);

        // This spinner starts out visible, and updateState shows it only while the bar is
        // indeterminate.
        spinnerBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        spinnerBar.setIndeterminate(true);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        spinnerParams.topMargin = dp(12);
        card.addView(spinnerBar, spinnerParams);

        statusView = new TextView(context);
        statusView.setText("Checking for updates...");
        statusView.setTextColor(Color.parseColor("#EEF3FA"));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        statusView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        statusView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        statusParams.topMargin = dp(12);
        card.addView(statusView, statusParams);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, the progress value passed to updateState reads as a percentage.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setIndeterminate(true);
        // The layered drawable set here is used once the bar leaves indeterminate mode and shows a
        // determinate fill.
        progressBar.setProgressDrawable(createGoldProgressDrawable());
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(8)
        );
        progressParams.topMargin = dp(14);
        card.addView(progressBar, progressParams);

        detailView = new TextView(context);
        detailView.setText("Preparing client...");
        detailView.setTextColor(Color.parseColor("#9FB0C7"));
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        detailView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        detailParams.topMargin = dp(8);
        card.addView(detailView, detailParams);
    }

    /**
     * A null text argument leaves that view's current text unchanged. When indeterminate is true,
     * progress is ignored and the bar keeps its last determinate value.
     */
    void updateState(String newTitle, String newStatus, String newDetail, int progress, boolean indeterminate) {
        if (newTitle != null) {
            titleView.setText(newTitle);
        }
        if (newStatus != null) {
            statusView.setText(newStatus);
        }
        if (newDetail != null) {
            detailView.setText(newDetail);
        }
        progressBar.setIndeterminate(indeterminate);
        spinnerBar.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
        if (!indeterminate) {
            // Out-of-range values are clamped, not rejected: -5 becomes 0 and 150 becomes 100.
            int clamped = Math.max(0, Math.min(100, progress));
            progressBar.setProgress(clamped);
        }
    }

    private Drawable createGoldProgressDrawable() {
        GradientDrawable track = new GradientDrawable();
        track.setColor(Color.parseColor("#1E2A3B"));
        track.setCornerRadius(dp(4));

        GradientDrawable fill = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{ Color.parseColor("#B88B28"), Color.parseColor("#F2D27A") }
        );
        fill.setCornerRadius(dp(4));

        // ProgressBar sets this clip's level from the progress value, so the fill is revealed from
        // the start edge in proportion to it. A progress of 40 shows 40% of the width.
        ClipDrawable clip = new ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layered = new LayerDrawable(new Drawable[]{ track, clip });
        // ProgressBar looks up these ids to find the track and the clipped fill layer. Without
        // them, the clip would not follow progress.
        layered.setId(0, android.R.id.background);
        layered.setId(1, android.R.id.progress);
        return layered;
    }

    private int dp(int value) {
        // The value is rounded to the nearest pixel. For example, 26dp at density 2.625 is 68.25,
        // which becomes 68px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics));
    }
}
