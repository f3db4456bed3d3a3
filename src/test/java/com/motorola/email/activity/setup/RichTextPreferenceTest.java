/*
 * Checks that a rich-text preference saves what is typed in its dialog into the default shared
 * preferences. With the formatting toolbar on, the value is saved as HTML; with the toolbar off,
 * it is saved as bare text. A small subclass opens the dialog the way a row click does and presses
 * its positive button. An empty preference fragment, attached to a live activity, provides the
 * preference manager through which both preferences persist.
 */
package com.motorola.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.FormatBold;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RichTextPreferenceTest {

    /** Opens its dialog as a click on the row does. */
    public static class Signature extends RichTextPreference {
        public Signature(Context context) {
            super(context);
        }

        /**
         * onClick shows the dialog, and the cast assumes its edit field is a RichText; each call
         * gives the editor that belongs to that dialog.
         */
        RichText open() {
            onClick();
            return (RichText) getEditText();
        }

        void ok() {
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the click posted, so the stored value is in
            // place before the test reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The least host of a preference: a fragment holding a screen. */
    public static class Host extends PreferenceFragment {
    }

    @Test
    public void signatureIsStoredAsHtmlOrAsPlainTextWithoutTheToolbar() {
        ShadowSystemProperties.override("ro.carrier", "vzw");
        Activity activity = Robolectric.setupActivity(Activity.class);
        Host fragment = new Host();
        // commitNow attaches the fragment at once, so its preference manager exists on the next
        // line.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        PreferenceScreen screen =
                fragment.getPreferenceManager().createPreferenceScreen(activity);
        // Preferences only persist once they sit on a screen owned by a preference manager, which
        // is why both are added below before use.
        fragment.setPreferenceScreen(screen);
        Signature rich = new Signature(activity);
        rich.setKey("signature");
        Signature plain = new Signature(activity);
        plain.setKey("plain_signature");
        // The toolbar is turned off before the dialog is ever opened, so this preference takes the
        // plain-text path.
        plain.enableToolbar(false);
        screen.addPreference(rich);
        screen.addPreference(plain);

        RichText editor = rich.open();
        // The bold format is set before any text exists, so "Sig" is typed bold and comes out
        // wrapped in b tags.
        editor.addFormat(new FormatBold());
        editor.getText().insert(0, "Sig");
        rich.ok();
        String html = "<div style=\"background-color:#FFFFFF\"><div><b>Sig</b></div></div>";
        assertEquals(html, PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("signature", null));
        // Reopening the dialog loads the stored HTML back into the editor, and reading it out
        // gives the same string unchanged.
        assertEquals(html, rich.open().getHtmlText());

        plain.open().getText().insert(0, "Plain");
        plain.ok();
        assertEquals("Plain", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("plain_signature", null));
    }
}
