/*
 * Shows the general help text plus one context-specific text, whose string resource id the caller
 * passes as the help_page extra. The layout is rebuilt on create and again on restart, and the
 * back button only closes the screen.
 */
package com.dalnenix.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalnenix.android.shoppinglistplus.Logger;

public class HelpScreenActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.help_screen));

        refreshDisplay();
    }

    @Override
    protected void onRestart() {
        refreshDisplay();

        super.onRestart();
    }

    private void refreshDisplay() {
        setContentView(R.layout.help_screen);

        final TextView generalHelpText = findViewById(R.id.helpScreenGeneralHelpTextView);
        generalHelpText.setText(getString(R.string.general_help));

        final TextView contextHelpText = findViewById(R.id.helpScreenContextHelpTextView);

        // -1 stands for a missing extra; in that case the context text keeps whatever the layout
        // defines, and only an error is logged.
        int helpId = this.getIntent().getIntExtra("help_page", -1);
        if (helpId != -1) {
            contextHelpText.setText(getString(helpId));
        } else {
            error("Failed to retrieve context help for id of " + helpId);
        }

        final Button backButton = findViewById(R.id.helpScreenBackButton);
        backButton.setOnClickListener(getBackOnClickListener());
    }

    private View.OnClickListener getBackOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    private void error(final String message) {
        Logger.error(message);
    }
}
