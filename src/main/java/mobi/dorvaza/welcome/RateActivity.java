/*
 * Shows the rate screen and, when a view calls sendEmail, opens a chooser for an email to the
 * feedback address with a difficulties subject, then closes whether or not a mail app was found.
 */
package mobi.dorvaza.welcome;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import mobi.dorvaza.ru.R;

public class RateActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_rate);
    }

    public void sendEmail(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.rate_email) });
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.rate_difficulties));
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.rate_send_via)));
        } catch (ActivityNotFoundException ex) {
            // No app could take the intent, so a toast reports it and the screen still closes
            // below.
            Toast.makeText(this,getString(R.string.rate_no_mail_clients), Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
