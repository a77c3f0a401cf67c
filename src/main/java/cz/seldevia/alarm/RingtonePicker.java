/*
 * Lets the user pick an alarm sound from the system's alarm ringtones and returns its URI as the
 * activity result. onCreate copies the RingtoneManager cursor into a list of URI and title pairs,
 * adds a header row and hands the list to an adapter whose rows each carry a click listener. A
 * first click on a row checks it and previews its sound, and a click on the row that is already
 * checked confirms and finishes. The result is set in returnSelection, which back, pause and the
 * confirming click all call.
 */
package cz.seldevia.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RingtonePicker extends Activity {
    ListView ringtoneList;

    RingtoneManager ringtoneManager;
    Cursor cursor;

    ArrayList<Pair<Uri, String>> ringtones;

    /**
     * Stops any preview first, then maps the checked list position to the ringtone list: position
     * 3 gives index 2, while the header at 0, or -1 for no check, gives a null URI.
     */
    private void returnSelection() {
        ringtoneManager.stopPreviousRingtone();
        Intent intent = new Intent();
        // list position 0 is the header, so ringtones are shifted by one
        Uri selection =
          ringtoneList.getCheckedItemPosition()-1 >= 0?
            ringtones.get(ringtoneList.getCheckedItemPosition()-1).first :
            null;
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, selection);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_ringtone_picker);
        ringtoneList = (ListView) findViewById(R.id.ringtoneSelect);


        ringtoneManager = new RingtoneManager(getApplicationContext());

        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        // With this set, each getRingtone call stops the ringtone the manager returned before it.
        ringtoneManager.setStopPreviousRingtone(true);
        cursor = ringtoneManager.getCursor();

        ringtoneList.setItemsCanFocus(true);

        ringtones = new ArrayList<Pair<Uri, String>>();
        // Cursor positions line up with list indices, so manager.getRingtone(position) in the
        // click listener plays the same entry that its row shows.
        while(cursor.moveToNext()) ringtones.add(
                new Pair<Uri, String>(
                        ringtoneManager.getRingtoneUri(cursor.getPosition()),
                        cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)));

        ringtoneList.addHeaderView(getLayoutInflater().inflate(R.layout.ringtone_picker_header, ringtoneList, false));
        ringtoneList.setAdapter(new RingtoneAdapter(RingtonePicker.this, R.id.ringtoneItem, ringtones, ringtoneManager));
        ringtoneList.setItemsCanFocus(true);

        // Volume keys change the alarm stream while the picker is shown, matching the stream used
        // for previews.
        setVolumeControlStream(AudioManager.STREAM_ALARM);

    }

    @Override
    public void onBackPressed() {
        // The back key finishes before onPause, and finish hands on the result set by then.
        returnSelection();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The result is set on every pause, and on back before it, so leaving the screen in any
        // way keeps the current choice.
        returnSelection();
        cursor.deactivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cursor.requery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is built on the application context, so the activity closes its cursor.
        cursor.close();
    }

    private class ItemClickListener implements View.OnClickListener {
        /**
         * Position among the ringtones, not counting the header row.
         */
        private final int position;
        private final RingtoneManager manager;


        public ItemClickListener(int position, RingtoneManager manager) {
            this.position = position;
            this.manager = manager;
        }

        @Override
        public void onClick(View v) {


            Log.d("BIGALARM","clicked");
            if(v == null) return;
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

            // a second click on the selected item confirms the choice
            if(((RingtoneItem) v).isChecked()) {
                returnSelection();
                finish();
            }
            else ringtoneList.setItemChecked(position + 1, true); //Note: +1 for header

            // The preview plays on the alarm stream, set as a stream type below Lollipop and as
            // alarm audio attributes from Lollipop on, so it sounds at alarm volume.
            Ringtone ringtone = manager.getRingtone(position);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                );
            manager.stopPreviousRingtone();
            ringtone.play();

        }

    }

    private class RingtoneAdapter extends ArrayAdapter<Pair<Uri,String>> {
        ArrayList<Pair<Uri,String>> items;
        Uri defaultUri;

        public RingtoneAdapter(Context context, int textViewResourceId, ArrayList<Pair<Uri,String>> objects, RingtoneManager manager) {
            super(context, textViewResourceId, objects);
            items = objects;
            defaultUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The parent list is set to full width on every row request.
            ViewGroup.LayoutParams params = parent.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            parent.setLayoutParams(params);

            // A new row is inflated on each call and convertView is not reused, so a row never
            // keeps the default icon from another ringtone.
            View row = getLayoutInflater().inflate(R.layout.ringtone_list_item, parent, false);
            ViewGroup.LayoutParams rowParms = row.getLayoutParams();
            rowParms.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            row.setLayoutParams(rowParms);

            row.setOnClickListener(new ItemClickListener(position, ringtoneManager));

            TextView tv = (TextView) row.findViewById(R.id.ringtoneTitle);
            Pair<Uri,String> item = items.get(position);
            tv.setText(item.second);

            // The check icon marks the ringtone that is the system's default alarm sound, read
            // once when the adapter is built.
            if(item.first.equals(defaultUri)) ((ImageView) row.findViewById(R.id.ringtoneDefault)).setImageResource(R.drawable.ic_ok);

            return row;
        }
   }

}
