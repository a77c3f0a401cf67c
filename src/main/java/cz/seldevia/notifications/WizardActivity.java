package cz.seldevia.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Sends the user to the system screen that lets this app modify system settings, and returns
 * RESULT_OK once the app may write them.
 */
@TargetApi(23)
public class WizardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation, so a recreated activity does not open the settings screen a
        // second time.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + getPackageName())), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system screen returns no result of its own, so the grant is checked here.
        setResult(Settings.System.canWrite(this) ? RESULT_OK : RESULT_CANCELED);
        // Finishing right after setResult hands the result back to the caller.
        finish();
    }
}
