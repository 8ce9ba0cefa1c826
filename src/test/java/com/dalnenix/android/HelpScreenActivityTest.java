/*
 * Starts the help screen under Robolectric, with and without a page extra, and checks both text
 * views and the back button. start points the given intent at the activity and runs it through
 * setup before the assertions read its views.
 */
package com.dalnenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpScreenActivityTest extends AppTestCase {

    private HelpScreenActivity start(Intent intent) {
        // Sends the caller's intent, extras included, to the help screen before Robolectric builds
        // the activity around it.
        intent.setClass(RuntimeEnvironment.getApplication(), HelpScreenActivity.class);
        // setup drives the activity through create, start and resume, so its views are filled
        // before get returns.
        return Robolectric.buildActivity(HelpScreenActivity.class, intent).setup().get();
    }

    @Test
    public void showsGeneralHelpAndNamedPageAndBackCloses() {
        HelpScreenActivity activity = start(new Intent().putExtra("help_page", R.string.help_main_shopping_list_screen));

        assertEquals(activity.getString(R.string.general_help), text(activity, R.id.helpScreenGeneralHelpTextView));
        assertEquals(activity.getString(R.string.help_main_shopping_list_screen), text(activity, R.id.helpScreenContextHelpTextView));
        activity.findViewById(R.id.helpScreenBackButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPageExtraContextTextStaysEmpty() {
        HelpScreenActivity activity = start(new Intent());

        assertEquals(activity.getString(R.string.general_help), text(activity, R.id.helpScreenGeneralHelpTextView));
        // With no help_page extra the context view gets no text, so it reads as the empty string.
        assertEquals("", text(activity, R.id.helpScreenContextHelpTextView));
    }
}
