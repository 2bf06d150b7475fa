package com.sybemex.bsalerts.bsalerts;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (surefire leaves it out unless asked for): runs the alerts service
 * stand-in and AlertsContainerActivity on Robolectric, then prints the texts that the screen
 * shows. -Dstart.login=true turns alerts on with the settings switch first, and
 * -Dstart.removeInbox=true launches with the removeInbox extra.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        TestSupport.startService();
        try
        {
            if (Boolean.getBoolean("start.login"))
                TestSupport.logIn();
            Intent intent = new Intent().putExtra("removeInbox", Boolean.getBoolean("start.removeInbox"));
            AlertsContainerActivity activity = Robolectric.buildActivity(AlertsContainerActivity.class, intent).setup().get();
            TestSupport.waitFor(() -> true);
            System.out.println("=== Screen of " + activity.getClass().getSimpleName() + " ===");
            print(activity.getWindow().getDecorView(), "");
        }
        finally
        {
            TestSupport.service.stop();
        }
    }

    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            TextView textView = (TextView) view;
            String text = view instanceof EditText && textView.length() == 0 ? "(" + textView.getHint() + ")" : textView.getText().toString();
            if (view instanceof CompoundButton)
                text += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text + (view.isSelected() ? "  <selected>" : ""));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + (view.getId() == android.R.id.tabs ? "  tab " : ""));
    }
}
