/*
 * Renders the alert's HTML message, fills the image view when the image callback fires, then
 * stores the alert with its read flag set. The share menu item sends a plain-text form of the same
 * message through a chooser.
 */
package com.sybemex.bsalerts.bsalerts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one alert, passed as the "alert" extra, with the image of its first location. Opening it
 * marks the alert read.
 */
public class AlertDetailsActivity extends ActionBarActivity
{
    private Alert alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_details);

        // The screen needs this extra; without it alert is null and the calls below throw.
        alert = (Alert) getIntent().getSerializableExtra("alert");

        TextView messageTextView = (TextView) findViewById(R.id.alert_message_text_view);
        // true asks for the HTML form shown on screen; the share action below asks for false.
        messageTextView.setText(Html.fromHtml(alert.getMessageText(this, true)));

        final ImageView imageView = (ImageView) findViewById(R.id.alert_image_view);
        // The image view is set only when the handler runs, so the screen can first appear without
        // the image.
        alert.getFirstLocationImage(this, new ImageCompletionHandler() {
            @Override
            public void handle(Bitmap image) {
                imageView.setImageBitmap(image);
            }
        });

        alert.setRead(true);
        // Writes the read flag back to storage, adding the alert if it is not stored yet.
        AlertStorageManager.getInstance(this).updateAlertOrAdd(alert);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alert_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, StringManager.getInstance(this).alertShareSubjectText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, alert.getMessageText(this, false));
            // The chooser lets the user pick the target app; returning true marks the menu event
            // handled.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            return true;
        }

        // Any other item, such as the home button, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
