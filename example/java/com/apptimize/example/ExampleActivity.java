/*
 * Builds the host screen: in onCreate it shows the welcome_text variable's value in a single
 * TextView, then sets the customer user id and tracks two events.
 */
package com.apptimize.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeVar;

/** The host app's screen: tracks two events, shows a dynamic variable and sets the user id. */
public class ExampleActivity extends Activity {
    /**
     * Has no dictionary key; "Welcome!" is shown while no configuration sets the variable or while
     * the SDK refuses calls.
     */
    static final ApptimizeVar<String> WELCOME = new ApptimizeVar<String>("welcome_text", String.class, null, "Welcome!");

    TextView welcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        welcome = new TextView(this);
        welcome.setText(Apptimize.getValue(WELCOME));
        setContentView(welcome);
        Apptimize.setCustomerUserId("user-42");
        Apptimize.track("screen_opened");
        Apptimize.track("welcome_shown");
    }
}
