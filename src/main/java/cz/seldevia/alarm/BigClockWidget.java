/*
 * Shows the current time in a large resizing text view with an AM/PM label, or a fixed time when
 * marked static. A live widget starts a self-reposting tick on attach that refreshes the format
 * and text on each whole second. A content observer on system settings re-reads the 12/24-hour
 * mode. Both the tick and the observer are stopped on detach. During measuring, the time view is
 * shrunk at most once so the two views fit the parent's height.
 */
package cz.seldevia.alarm;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Widget that attempts to display as much out of the screen area as possible.
 */
public class BigClockWidget extends LinearLayout {

    private Handler handler;

    /**
     * Time shown in static mode, in epoch milliseconds; 0 when the attribute is missing or not a
     * number.
     */
    private long staticTime = 0;

    private TimeChangeObserver settingsObserver;
    private Runnable tickRunnable;

    private ResizeTextView timeView;
    private TextView formatView;

    String timeFormat;
    String shortTimeFormat;
    private boolean isStatic = false;

    /**
     * Set on detach so a tick already running or posted does nothing and does not repost.
     */
    private boolean detached = false;

    public static final int COLOR_ACTIVE   = Color.parseColor("#ffffff");
    public static final int COLOR_INACTIVE = Color.parseColor("#737373");

    /**
     * Shared by setTime, updateFormat and the content description, so the AM/PM marker reflects
     * whatever time the calendar last held.
     */
    Calendar calendar;

    /**
     * One-shot: after the first shrink it stays false, so later measure passes never shrink again
     * and the recursive measure call cannot loop.
     */
    private boolean resizeAllowed = true;
    /**
     * Worked example at density 2: overlap 20 px, time 300 px, AM/PM 80 px and parent 320 px give
     * 360 > 320, so the time view is set to 260 px. On small screens the height is left alone, but
     * the flag is still cleared and measuring is repeated.
     */
    private void fitHeight(int parentHeight, int widthMeasureSpec, int heightMeasureSpec) {
        // The time and AM/PM views may overlap by 10dp
        int overlap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, (float)10.0, getResources().getDisplayMetrics());
        if (timeView.getMeasuredHeight() + formatView.getMeasuredHeight() - overlap > parentHeight
                && resizeAllowed && timeView.getMeasuredHeight() != 0 && parentHeight != 0) {
            if ( ! AlarmHome.isSmallScreen(getContext())) {
                int difference = timeView.getMeasuredHeight() + formatView.getMeasuredHeight() - overlap - parentHeight;
                timeView.setHeight(timeView.getMeasuredHeight() - difference);
            }
            resizeAllowed = false;
            measure(widthMeasureSpec, heightMeasureSpec);
        }

        invalidate();
    }

    /**
     * In 24-hour mode the AM/PM view is removed from layout. In 12-hour mode its text is taken
     * from the calendar's current time.
     */
    private void updateFormat() {
        if (get24HourMode()) {
            timeFormat = "k:mm:ss";
            shortTimeFormat = "k:mm";
            formatView.setVisibility(GONE);
        } else {
            timeFormat = "h:mm:ss";
            shortTimeFormat = "h:mm";
            formatView.setVisibility(VISIBLE);
            formatView.setText( android.text.format.DateFormat.format("aa", calendar).toString().toUpperCase());
        }
    }

    public BigClockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.BigClockWidget);
        isStatic = attr.getBoolean(R.styleable.BigClockWidget_isStatic, false);
        try {
            // Long.valueOf on a missing attribute (null) throws NumberFormatException, which falls
            // back to 0.
            staticTime = Long.valueOf(attr.getString(R.styleable.BigClockWidget_staticTime));
        } catch (NumberFormatException ex) {
            staticTime = 0;
        }
        attr.recycle();

        initView(context);
    }

    public BigClockWidget(Context context) {
        super(context);
        isStatic = false;

        initView(context);
    }

    private class TimeChangeObserver extends ContentObserver {
        public TimeChangeObserver() {
            // The handler binds to the looper of the thread building the widget, so onChange runs
            // on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
        }
    }

    private void initView(Context context) {
        getContext().getResources();

        if(calendar == null) {
            calendar = Calendar.getInstance();
        }

        settingsObserver = new TimeChangeObserver();

        LinearLayout.inflate(getContext(), R.layout.widget_bigclock, this);

        timeView = (ResizeTextView) findViewById(R.id.bc_time);
        formatView = (TextView) findViewById(R.id.bc_format);
        updateFormat();

    }

    private boolean get24HourMode() {
        return android.text.format.DateFormat.is24HourFormat(getContext());
    }

    public void setTime(long millis, String format) {
        calendar.setTimeInMillis(millis);
        timeView.setText( android.text.format.DateFormat.format(format, calendar) );
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if( timeView != null ) {
            timeView.invalidate();
        }
        if( formatView != null ) {
            formatView.invalidate();
        }
        if(getParent() instanceof View) {
            ((View)getParent()).invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;

        super.onAttachedToWindow();

        // The second argument is true, so changes under any child URI of system settings also
        // notify the observer. It is let go on detach.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true, settingsObserver);

        // Static widgets show staticTime with the short format and never tick.
        if(! isStatic ) {
            // A fresh handler is made per attach. A tick left from a previous attach was removed
            // on detach.
            handler = new Handler();

            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    if(detached)
                        return;

                    updateFormat();
                    setTime(System.currentTimeMillis(), timeFormat);
                    // Gives accessibility text such as "7, 05PM" in 12-hour mode or "19, 05" in
                    // 24-hour mode.
                    setContentDescription(android.text.format.DateFormat.format(
                            (get24HourMode() ? "k, mm" : "h, mm" ), calendar) +
                            (get24HourMode() ? "" : (String) android.text.format.DateFormat.format("aa", calendar)));

                    invalidate();

                    /** Run the Runnable again on the next whole second. */
                    long now = SystemClock.uptimeMillis();
                    // Rounds up to the next whole second of uptime: now 12345 gives 13000, and an
                    // exact 13000 gives 14000, a full second later.
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(tickRunnable, next);
                }
            };
            // Runs the Runnable for the first time to get the ball rolling
            tickRunnable.run();
        } else {
            updateFormat();
            setTime(staticTime, shortTimeFormat);
            setContentDescription(android.text.format.DateFormat.format(
                    (get24HourMode() ? "k, mm" : "h, mm" ), calendar) +
                    (get24HourMode() ? "" : (String) android.text.format.DateFormat.format("aa", calendar)));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending tick is removed, and the flag keeps it from posting again.
        detached = true;
        // handler is null when the widget is static, since only the live branch creates it.
        if (handler != null) handler.removeCallbacks(tickRunnable);
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measures once as a layout, then lets fitHeight shrink the time view and re-measure if
        // needed.
        fitHeight(super.getMeasuredHeight(), widthMeasureSpec, heightMeasureSpec);
    }

    public void setActive(boolean active){
        if(active) {
            timeView.setTextColor(COLOR_ACTIVE);
            formatView.setTextColor(COLOR_ACTIVE);
        } else {
            timeView.setTextColor(COLOR_INACTIVE);
            formatView.setTextColor(COLOR_INACTIVE);
        }
    }

    /**
     * Moves the calendar to the static time before refreshing the format, so the AM/PM text is
     * that of the time shown.
     */
    public void setStaticTime(long time) {
        // isStatic is unchanged, so on a live widget the next tick replaces this time within a
        // second.
        staticTime = time;
        calendar.setTimeInMillis(time);
        updateFormat();
        setTime(staticTime, shortTimeFormat);
    }
}
