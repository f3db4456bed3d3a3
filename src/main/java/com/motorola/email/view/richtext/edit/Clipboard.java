package com.motorola.email.view.richtext.edit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;

/**
 * Keeps the formats of the last copy or cut beside the system clipboard, which holds only its
 * text. The formatted copy is handed out while the system clip still has the same text.
 */
class Clipboard {
    private static Clipboard sClipboard;

    private final Context mContext;
    private final ClipboardManager mManager;
    private Editable mClip;

    private Clipboard(Context context) {
        mContext = context;
        mManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    static synchronized Clipboard getClipboard(Context context) {
        if (sClipboard == null) {
            sClipboard = new Clipboard(context.getApplicationContext());
        }
        return sClipboard;
    }

    /** The formatted copy of the system clip, or null when the clip came from elsewhere. */
    Editable getPrimaryClip() {
        final ClipData clip = mManager.getPrimaryClip();
        if (mClip == null || clip == null || clip.getItemCount() == 0) {
            return null;
        }
        final CharSequence text = clip.getItemAt(0).coerceToText(mContext);
        return mClip.toString().contentEquals(text) ? mClip : null;
    }

    void saveClipData(Editable clip) {
        mClip = clip;
    }

    /** On coming back into an editor, forgets formats whose text another app has replaced. */
    void setFocus(boolean focused) {
        if (focused && getPrimaryClip() == null) {
            mClip = null;
        }
    }
}
