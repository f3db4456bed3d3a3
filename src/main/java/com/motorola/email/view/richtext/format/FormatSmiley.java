/*
 * Turns a fixed set of 18 emoticons into inline image spans and back. Each smiley is an index into
 * parallel arrays holding its picker icon, in-text icon, text form, source name and file name. A
 * position chosen in the picker therefore maps straight to the text drawable, the emoticon string
 * inserted into an Editable, and the PNG exposed through a URI or copied to private storage.
 * getSmileyFile extracts a drawable to a file once per name and caches it for later calls.
 */
package com.motorola.email.view.richtext.format;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.android.mail.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

public class FormatSmiley extends ImageSpan implements FormatInline {
    /**
     * Picker icons, listed in the same order as SMILEY_IN_TEXT_RES_IDS and the other per-smiley
     * arrays.
     */
    public static final int[] SMILEY_IN_PICKER_RES_IDS = new int[] {
        R.drawable.ic_control_happy,
        R.drawable.ic_control_sad,
        R.drawable.ic_control_winking,
        R.drawable.ic_control_big_grin,
        R.drawable.ic_control_confused,
        R.drawable.ic_control_embarrassed,
        R.drawable.ic_control_tongue_sticking,
        R.drawable.ic_control_kissing,
        R.drawable.ic_control_surprised,
        R.drawable.ic_control_angry,
        R.drawable.ic_control_cool,
        R.drawable.ic_control_crying,
        R.drawable.ic_control_laughing,
        R.drawable.ic_control_lips_sealed,
        R.drawable.ic_control_not_talking,
        R.drawable.ic_control_emo_im_angel,
        R.drawable.ic_control_emo_im_money_mouth,
        R.drawable.ic_control_emo_im_undecided,
    };

    public static final int[] SMILEY_IN_TEXT_RES_IDS = new int[] {
        R.drawable.ic_list_happy,
        R.drawable.ic_list_sad,
        R.drawable.ic_list_winking,
        R.drawable.ic_list_big_grin,
        R.drawable.ic_list_confused,
        R.drawable.ic_list_embarrassed,
        R.drawable.ic_list_tongue_sticking,
        R.drawable.ic_list_kissing,
        R.drawable.ic_list_surprised,
        R.drawable.ic_list_angry,
        R.drawable.ic_list_cool,
        R.drawable.ic_list_crying,
        R.drawable.ic_list_laughing,
        R.drawable.ic_list_lips_sealed,
        R.drawable.ic_list_not_talking,
        R.drawable.ic_list_angel,
        R.drawable.ic_list_money_mouth,
        R.drawable.ic_list_undecided,
    };

    /**
     * Each text form has a space on both sides, and lookups need the exact padded string: " :D "
     * is position 3, but ":D" is not found.
     */
    private static final String[] SMILEY_STRS = new String[] {
        " :-) ", " :-( ", " ;-) ", " :D ", " :-/ ", " :\"> ",
        " :-P ", " :-* ", " =-O ", " X( ", " B-) ",
        " :'( ", " :-D ", " :-X ", " :| ", " O:) ",
        " :-$ ", " :-\\ ",
    };

    /**
     * Resource names of the in-text icons; they serve as the span's source, the tail of the URI
     * and the key for getSmileyFile.
     */
    private static final String[] SMILEY_SRC = new String[] {
        "ic_list_happy",
        "ic_list_sad",
        "ic_list_winking",
        "ic_list_big_grin",
        "ic_list_confused",
        "ic_list_embarrassed",
        "ic_list_tongue_sticking",
        "ic_list_kissing",
        "ic_list_surprised",
        "ic_list_angry",
        "ic_list_cool",
        "ic_list_crying",
        "ic_list_laughing",
        "ic_list_lips_sealed",
        "ic_list_not_talking",
        "ic_list_angel",
        "ic_list_money_mouth",
        "ic_list_undecided",
    };

    private static final String[] SMILEY_FILE_NAME = new String[] {
        "ic_list_happy.png",
        "ic_list_sad.png",
        "ic_list_winking.png",
        "ic_list_big_grin.png",
        "ic_list_confused.png",
        "ic_list_embarrassed.png",
        "ic_list_tongue_sticking.png",
        "ic_list_kissing.png",
        "ic_list_surprised.png",
        "ic_list_angry.png",
        "ic_list_cool.png",
        "ic_list_crying.png",
        "ic_list_laughing.png",
        "ic_list_lips_sealed.png",
        "ic_list_not_talking.png",
        "ic_list_angel.png",
        "ic_list_money_mouth.png",
        "ic_list_undecided.png",
    };

    /**
     * Index into every parallel array; it is not range-checked, so a value outside 0..17 fails on
     * the first array access.
     */
    private final int mPosition;
    /**
     * Maps a smiley name to its extracted file; it is read and written only inside the
     * synchronized getSmileyFile.
     */
    private static final HashMap<String, File> sSmileyFiles = new HashMap<String, File>();
    private static final String pngImageExtension = ".png";

    public FormatSmiley(Context context, int position) {
        super(context, SMILEY_IN_TEXT_RES_IDS[position]);
        mPosition = position;
    }

    /**
     * Reuses an existing drawable instead of loading a resource; duplicate relies on this
     * constructor.
     */
    public FormatSmiley(Drawable drawable, int position) {
        super(drawable);
        mPosition = position;
    }

    public String getSmileyText() {
        return SMILEY_STRS[mPosition];
    }

    public String getFileName() {
        return SMILEY_FILE_NAME[mPosition];
    }

    public String getMimeType() {
        return "image/png";
    }

    /**
     * Appends the source name to a fixed content URI prefix.
     */
    public String getUri(Context context) {
        return "content://com.android.email.attachmentprovider/SMILEY/"
                + SMILEY_SRC[mPosition ];
    }

    @Override
    public String getSource() {
        return SMILEY_SRC[mPosition];
    }

    @Override
    public boolean match(Format span) {
        // Never matches, not even another smiley at the same position, so each smiley stays its
        // own span.
        return false;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public Format duplicate() {
        // The copy shares this span's drawable and position.
        return new FormatSmiley(getDrawable(), getPosition());
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_smiley;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.INLINE;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    public static int getSmileyResId(int idx) {
        return SMILEY_IN_TEXT_RES_IDS[idx];
    }

    public static int getSmileyStrsLength() {
        return SMILEY_STRS.length;
    }

    public static int getSmileyPosition(String text) {
        for (int i = 0; i < SMILEY_STRS.length; i++) {
            if (SMILEY_STRS[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public static String getSmileyText(int index) {
        return SMILEY_STRS[index];
    }

    /**
     * Inserts the padded text and spans exactly those characters; with start 5, " :-) " covers 5
     * to 10, and the exclusive edges keep text typed at either end outside the span.
     */
    public void insertSmiley(Editable sp, int start) {
        sp.insert(start, getSmileyText());
        sp.setSpan(this, start, start + getSmileyText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static int getSmileyResId(String smileyName) {
        for (int i = 0; i < SMILEY_SRC.length; i++) {
            if (SMILEY_SRC[i].equals(smileyName)) {
                return getSmileyResId(i);
            }
        }
        // 0 marks an unknown name, and getSmileyFile then skips extraction.
        return 0;
    }

    /**
     * Returns the cached file if there is one; otherwise it targets name + ".png" in the private
     * "smileys" directory. An unknown name yields that path without writing or caching it.
     */
    public static synchronized File getSmileyFile(Context context,String smileyName) {
        File file = sSmileyFiles.get(smileyName);
        if (file == null) {
            String filename = smileyName + pngImageExtension;
            file = new File(context.getDir("smileys", Context.MODE_PRIVATE), filename);
            int resID = getSmileyResId(smileyName);
            if (resID != 0) {
                InputStream is = null;
                OutputStream os = null;
                try {
                    is = context.getResources().openRawResource(resID);
                    // An existing file is read back and compared byte for byte with the resource,
                    // so it is rewritten only when its content differs.
                    if (file.exists()) {
                        // Rewrite the stored file only if it differs from the resource
                        ByteArrayOutputStream baos = new ByteArrayOutputStream(2 * 1024);
                        os = baos;
                        IOUtils.copy(is, os);
                        byte[] newContent = baos.toByteArray();
                        // Clears the buffer so the file's bytes are not appended after the
                        // resource's bytes.
                        baos.reset();
                        IOUtils.closeQuietly(is);
                        is = new FileInputStream(file);
                        IOUtils.copy(is, os);
                        byte[] oldContent = baos.toByteArray();
                        boolean isSame = Arrays.equals(newContent, oldContent);
                        if (!isSame) {
                            IOUtils.closeQuietly(is);
                            IOUtils.closeQuietly(os);
                            is = new ByteArrayInputStream(newContent);
                            os = null;
                        } else {
                            // Identical content means no write, but the finally block still caches
                            // the file.
                            return file;
                        }
                    }
                    // Reached for a new file or for differing content; FileOutputStream truncates
                    // the file before the copy.
                    if (os == null)
                        os = new FileOutputStream(file);
                    IOUtils.copy(is, os);
                    return file;
                } catch (IOException e) {
                    // Setting file to null keeps the finally block from caching it after a failed
                    // copy.
                    file = null;
                    return null;
                } finally {
                    IOUtils.closeQuietly(is);
                    IOUtils.closeQuietly(os);
                    // Only a file that exists on disk is cached, so a failed extraction is tried
                    // again on the next call.
                    if (file != null && file.exists()) {
                        sSmileyFiles.put(smileyName, file);
                    }
                }
            }
        }
        return file;
    }
}
