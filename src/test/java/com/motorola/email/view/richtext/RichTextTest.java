/*
 * Robolectric tests for the RichText editor and its ToolbarView. getHtmlText writes the spans
 * added through addFormat, and setHtmlText reads that HTML back into spans that write the same
 * HTML again. The tests also cover copy and paste through the context menu, bold and smiley
 * insertion from the toolbar and its popup grid, and Xhtml.toSpanned on HTML not written by the
 * editor. setUp sets ro.carrier to vzw before anything is built. The last-but-one test shows that
 * with another value the editor is a plain EditText and the toolbar stays hidden.
 */
package com.motorola.email.view.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.widget.GridView;

import com.android.mail.R;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.edit.Xhtml;
import com.motorola.email.view.richtext.format.FormatBold;
import com.motorola.email.view.richtext.format.FormatBullet;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatItalic;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatUnderline;
import com.motorola.email.view.richtext.toolbar.ToolbarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RichTextTest {
    /**
     * The wrapper getHtmlText puts around all content. White is what it shows when no background
     * colour was set.
     */
    private static final String BG = "<div style=\"background-color:#FFFFFF\">";
    private Activity mActivity;

    @Before
    public void setUp() {
        // Set before the activity and any editor or toolbar exist, since the carrier value decides
        // whether formatting is offered at all.
        ShadowSystemProperties.override("ro.carrier", "vzw");
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Inserts at the cursor through the Editable as typing would, so a style chosen at a bare
     * cursor applies to the inserted text.
     */
    private static void type(RichText richText, String text) {
        richText.getText().insert(richText.getSelectionStart(), text);
    }

    @Test
    public void formatsGoOutAsHtmlAndComeBackAsTheSameSpans() {
        RichText richText = new RichText(mActivity);
        // In "Hello world\nitem", offsets 0–5 are Hello, 6–11 are world, the item line runs 12–16,
        // and 16 is the end.
        type(richText, "Hello world\nitem");
        richText.setSelection(0, 5);
        richText.addFormat(new FormatBold());
        richText.setSelection(6, 11);
        richText.addFormat(new FormatItalic());
        richText.addFormat(new FormatUnderline());
        richText.addFormat(new FormatFgColor("#FF0000"));
        richText.addFormat(new FormatFontSize(1.5f));
        richText.addFormat(new FormatFontKind("serif"));
        // A bullet added at a bare cursor (13) covers the whole line it sits in, item, which comes
        // out as ul/li. Offset 14 below has the bullet and offset 2 does not.
        richText.setSelection(13);
        richText.addFormat(new FormatBullet());
        // A style picked at a bare cursor goes on the text typed next.
        richText.setSelection(16);
        richText.addFormat(new FormatBold());
        type(richText, "!");
        // 0xFFFFFF00 is opaque yellow. It comes out as #FFFF00 with the alpha byte dropped, and it
        // reads back as the same int.
        richText.setBackgroundColor(0xFFFFFF00);

        String html = richText.getHtmlText();
        // From outside in, the nesting is italic, underline, size, colour, family. That differs
        // from the order the formats were added (colour before size), so the writer fixes the
        // order. The bold "!" typed after the bullet stays inside the li.
        assertEquals("<div style=\"background-color:#FFFF00\"><div><b>Hello</b> <i><u>"
                + "<font style=\"font-size:1.5em\"><font style=\"color:#FF0000\">"
                + "<font style=\"font-family:serif\">world</font></font></font></u></i></div>"
                + "<ul><li>item<b>!</b></li></ul></div>", html);

        RichText copy = new RichText(mActivity);
        copy.setHtmlText(html);
        // The two lines come back joined by one newline, even though the HTML holds them in a div
        // and a ul.
        assertEquals("Hello world\nitem!", copy.getPlainText());
        assertEquals(html, copy.getHtmlText());
        Editable text = copy.getText();
        // Offset 8 is inside world. #FF0000 is parsed back to the ARGB int 0xFFFF0000.
        assertEquals(0xFFFF0000, text.getSpans(8, 9, FormatFgColor.class)[0].getForegroundColor());
        assertEquals(1, text.getSpans(14, 15, FormatBullet.class).length);
        assertEquals(0, text.getSpans(2, 3, FormatBullet.class).length);
        assertEquals(0xFFFFFF00, ((ColorDrawable) copy.getBackground()).getColor());
    }

    @Test
    public void copyAndPasteKeepTheFormats() {
        RichText richText = new RichText(mActivity);
        richText.setHtmlText(BG + "<div><b>ab</b>c</div></div>");
        richText.setSelection(0, 2);
        // Copy and paste go through onTextContextMenuItem, which returns true when handled.
        // Pasting at 3, the end of abc, appends a bold ab, so the span crosses the clipboard.
        assertTrue(richText.onTextContextMenuItem(android.R.id.copy));
        richText.setSelection(3);
        assertTrue(richText.onTextContextMenuItem(android.R.id.paste));
        assertEquals("abcab", richText.getPlainText());
        assertEquals(BG + "<div><b>ab</b>c<b>ab</b></div></div>", richText.getHtmlText());
    }

    @Test
    public void toolbarTogglesStylesAndInsertsThePickedSmiley() {
        mActivity.setContentView(R.layout.rich_text_editor);
        RichText richText = mActivity.findViewById(R.id.rich_text);
        ToolbarView toolbar = mActivity.findViewById(R.id.format_toolbar);
        // initView ties the toolbar to the editor. ALWAYS_VISIBLE then shows it here, while the
        // att test gets GONE from the same call.
        toolbar.initView(richText);
        toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Child 0 is bold and the last child opens the smiley popup. Bold turned on at an empty
        // cursor makes the typed Hi bold.
        View bold = toolbar.getChildAt(0);
        bold.performClick();
        assertTrue(bold.isSelected());
        type(richText, "Hi");
        toolbar.getChildAt(toolbar.getChildCount() - 1).performClick();
        // The grid is the android.R.id.list view in the latest popup window's content, and it
        // offers 18 items.
        GridView grid = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(android.R.id.list);
        assertEquals(18, grid.getAdapter().getCount());
        // Item 2 inserts " ;-) " after Hi, making the text seven characters long. The FormatSmiley
        // span over it reports getPosition() 2.
        grid.performItemClick(null, 2, 2);

        assertEquals("Hi ;-) ", richText.getPlainText());
        FormatSmiley smiley = richText.getText().getSpans(0, 7, FormatSmiley.class)[0];
        assertEquals(2, smiley.getPosition());
        String html = richText.getHtmlText();
        // The smiley goes out as an img whose alt is the padded text, wrapped in its own b because
        // bold was still on. Reading this HTML into a new editor writes it out identically.
        assertEquals(BG + "<div><b>Hi</b><b><img src=\"" + smiley.getUri(null)
                + "\" alt=\" ;-) \"/></b></div></div>", html);
        RichText copy = new RichText(mActivity);
        copy.setHtmlText(html);
        assertEquals(html, copy.getHtmlText());
    }

    @Test
    public void withoutTheCarrierItIsAPlainEditText() {
        // Overrides setUp's vzw before the layout is inflated, so this editor and toolbar see att.
        ShadowSystemProperties.override("ro.carrier", "att");
        mActivity.setContentView(R.layout.rich_text_editor);
        RichText richText = mActivity.findViewById(R.id.rich_text);
        ToolbarView toolbar = mActivity.findViewById(R.id.format_toolbar);
        toolbar.initView(richText);
        toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
        // Without the carrier value, ALWAYS_VISIBLE still leaves the toolbar GONE, and the plain
        // text equals the raw Editable text.
        assertEquals(View.GONE, toolbar.getVisibility());
        type(richText, "ab");
        assertEquals("ab", richText.getText().toString());
        assertEquals("ab", richText.getPlainText());
    }

    @Test
    public void foreignHtmlKeepsItsTagsAndLastCharacter() {
        // The parser was not namespace aware, so every tag was ignored, and the last character
        // of text that had no closing newline was taken for the hidden one.
        Editable text = Xhtml.toSpanned(mActivity, "<div><b>x</b>y</div>");
        assertEquals("xy", text.toString());
        assertEquals(1, text.getSpans(0, 1, FormatBold.class).length);
        // Even a lone inline element, with no block and no trailing newline, keeps its single
        // character.
        assertEquals("x", Xhtml.toSpanned(mActivity, "<b>x</b>").toString());
        // A list that starts inside a line bullets that whole line.
        text = Xhtml.toSpanned(mActivity, "<div>a<ul><li>b</li></ul>c</div>");
        assertEquals("ab\nc", text.toString());
        // The bullet span starts at 0, the start of the a line, and not where the list itself
        // begins.
        assertEquals(0, text.getSpanStart(text.getSpans(0, 1, FormatBullet.class)[0]));
    }

    @Test
    public void deleteOnAnEmptyBulletedLineDropsTheBullet() {
        RichText richText = new RichText(mActivity);
        type(richText, "a\n");
        // After typing "a\n" the cursor is at 2, on the empty second line, so the bullet makes
        // that line an empty li.
        richText.addFormat(new FormatBullet());
        assertTrue(richText.getHtmlText().contains("<ul><li></li></ul>"));
        // DEL at the start of an empty bulleted line removes only the bullet. The line stays as an
        // empty div instead of being joined to the line above.
        richText.onKeyDown(android.view.KeyEvent.KEYCODE_DEL,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                        android.view.KeyEvent.KEYCODE_DEL));
        assertEquals(BG + "<div>a</div><div></div></div>", richText.getHtmlText());
    }
}
