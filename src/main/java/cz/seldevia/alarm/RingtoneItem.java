/*
 * List row that keeps a checked flag so a ListView choice mode can mark it, showing the selected
 * background when checked and the plain one otherwise.
 */
package cz.seldevia.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class RingtoneItem extends LinearLayout implements Checkable {
    private boolean checked = false;

    public RingtoneItem(Context context) {
        super(context);
    }

    public RingtoneItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setBackgroundResource(checked ? R.drawable.bg_ringtone_selected : R.drawable.bg_light);
    }

    @Override
    public void toggle() {
        // toggle flips the flag without changing the background.
        checked = !checked;
    }
}
