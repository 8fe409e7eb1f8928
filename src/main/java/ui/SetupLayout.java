/*
 * Full-screen overlay built in code: a vertical column of title, version line, status line and a
 * row of four buttons, each running the Runnable passed in. Child order matters to callers: index
 * 2 is the status text and index 3 the button row. Buttons draw their focus state for D-pad use,
 * and setStatus is the only way the status text changes after construction.
 */
package ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Setup overlay drawn over the video: app name, version, receiver status and four buttons.
 */
public final class SetupLayout extends LinearLayout {
    /**
     * State arrays shared by every button's background and text colours.
     */
    private static final int[] FOCUSED = {android.R.attr.state_focused};
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private final TextView status;

    public SetupLayout(Context context, String version, Runnable macHelp, Runnable checkUpdates,
            Runnable about, Runnable restart) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xE0101418);
        addView(text("garsaNo", 40, Color.WHITE));
        addView(text("Versione " + version, 16, 0xFFB0BEC5));
        // Starts empty; setStatus fills it.
        status = text("", 22, Color.WHITE);
        status.setPadding(0, 32, 0, 32);
        addView(status);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button("Dal Mac alla TV", macHelp));
        buttons.addView(button("Aggiornamenti", checkUpdates));
        buttons.addView(button("Informazioni", about));
        buttons.addView(button("Riavvia", restart));
        addView(buttons);
        // The D-pad starts on the first button.
        buttons.getChildAt(0).requestFocus();
    }

    /** ready shows the message as the ready state, failed as an error; neither shows the start. */
    public void setStatus(boolean ready, boolean failed, String message) {
        // ready wins when both flags are true.
        if (ready) {
            status.setText("● " + message);
            status.setTextColor(0xFF66BB6A);
        } else if (failed) {
            status.setText("⚠ " + message);
            status.setTextColor(0xFFFF8A80);
        } else {
            // With neither flag the message is ignored and a fixed starting text shows.
            status.setText("Avvio del ricevitore…");
            status.setTextColor(0xFFB0BEC5);
        }
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        // setTextSize(float) takes scaled pixels, so sizes follow the user's font scale.
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        // Focusable so the D-pad can reach and move between the buttons.
        button.setFocusable(true);
        // Focused: white with dark text; pressed: light grey; otherwise dark grey with white text.
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first matching state, so focused before pressed makes a
        // focused, pressed button look focused; the empty set matches all and must be last.
        background.addState(FOCUSED, new ColorDrawable(Color.WHITE));
        background.addState(PRESSED, new ColorDrawable(0xFFCFD8DC));
        background.addState(new int[0], new ColorDrawable(0xFF37474F));
        button.setBackground(background);
        // The colour list follows the same first-match order as the background.
        button.setTextColor(new ColorStateList(new int[][] {FOCUSED, PRESSED, new int[0]},
                new int[] {0xFF101418, 0xFF101418, Color.WHITE}));
        button.setOnClickListener(view -> action.run());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels: 16 on each side between buttons.
        params.setMargins(16, 0, 16, 0);
        button.setLayoutParams(params);
        return button;
    }
}
