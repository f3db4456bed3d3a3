/*
 * Static helpers for the Motorola-specific mail features. It draws list-row indicators for S/MIME
 * state, send errors and priority, and reads S/MIME flag bits to pick an error dialog or decide
 * whether decrypting and verifying are finished. It also opens the S/MIME settings screen,
 * rebuilds recipient fields, and stores and shows importance values. The indicator bitmaps are
 * static fields filled by initMotoResources, so that method must run before onConversationItemDraw
 * draws anything.
 */
package com.motorola.mail.utils;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.emailcommon.mail.Address;
import com.android.ex.chips.RecipientEditTextView;
import com.android.mail.R;
import com.android.mail.browse.ConversationItemViewCoordinates;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.motorola.email.activity.smime.ExpiredPersonalCertDialog;
import com.motorola.email.activity.smime.GenericSmimeErrorDialog;
import com.motorola.email.activity.smime.InexistentPersonalCertDialog;
import com.motorola.email.activity.smime.UnavailableRecipientsCertificatesDialog;

import java.util.ArrayList;
import java.util.List;

public final class MessageUtils {

    // The Conversation.convMotorolaFlags properties are defined here.
    public static final int MOTOROLA_FLAG_SEND_SIZE_EXCEEDED = 1;
    /**
     * Each flag is a separate bit, so several can be set together in convMotorolaFlags.
     */
    public static final int MOTOROLA_FLAG_SEND_ERROR = 2;
    public static final int MOTOROLA_FLAG_RETRY_SENDING_FAILED = 4;

    /**
     * Equals 1 | 2 | 4 = 7; isSendError treats any one of these bits as a send error.
     */
    public static final int FLAG_PERSISTENT_SEND_ERROR =
            (MOTOROLA_FLAG_SEND_SIZE_EXCEEDED |
                    MOTOROLA_FLAG_SEND_ERROR |
                    MOTOROLA_FLAG_RETRY_SENDING_FAILED);

    /**
     * A separate 1, 3, 5 scale, distinct from the 0 to 2 importance and priority values tested by
     * the methods below.
     */
    public final static int MOTOROLA_CONVERSATIONS_PRIORITY_HIGH = 1;
    public final static int MOTOROLA_CONVERSATIONS_PRIORITY_NORMAL = 3;
    public final static int MOTOROLA_CONVERSATIONS_PRIORITY_LOW = 5;

    // Define the possible types of errors with S/MIME.
    public static final int SMIME_ERROR_FLAG_CERTIFICATE_EXPIRED = 1;
    /**
     * These are error codes passed to the dialog factories, not bit masks; 3 equals 1 | 2, so they
     * cannot be combined.
     */
    public static final int SMIME_ERROR_FLAG_UNAVAILABLE_RECIPIENTS_CERTIFICATES = 2;
    public static final int SMIME_ERROR_FLAG_CERTIFICATE_UNAVAILABLE = 3;

    /**
     * Extra key under which actionMessageComposerSMIMESettings passes the account id to the
     * settings screen.
     */
    public static final String BUNDLE_KEY_ACCOUNT_ID = "SMIMESettingsFragment.account_id";

    /**
     * Shared by every caller in the process; these stay null until initMotoResources has run.
     */
    private static Bitmap SEND_MAIL_ERROR;
    private static Bitmap IMPORTANCE_HIGH_ICON;
    private static Bitmap IMPORTANCE_LOW_ICON;

    private static Bitmap SMIME_ENCRYPTED;
    private static Bitmap SMIME_SIGNED;
    private static Bitmap SMIME_ENCRYPTED_AND_SIGNED;

    /**
     * Decodes every indicator bitmap from resources; calling it again replaces the previous
     * bitmaps.
     */
    public static void initMotoResources(Context context) {
        Resources res = context.getResources();

        SEND_MAIL_ERROR = BitmapFactory.decodeResource(res, R.drawable.ic_list_generic_error);
        IMPORTANCE_HIGH_ICON = BitmapFactory.decodeResource(res, R.drawable.ic_list_importance_high);
        IMPORTANCE_LOW_ICON = BitmapFactory.decodeResource(res, R.drawable.ic_list_importance_low);

        SMIME_ENCRYPTED = BitmapFactory.decodeResource(res,
                R.drawable.ic_list_encrypted_light);
        SMIME_SIGNED = BitmapFactory.decodeResource(res,
                R.drawable.ic_list_signature_light);
        SMIME_ENCRYPTED_AND_SIGNED = BitmapFactory.decodeResource(res,
                R.drawable.ic_list_encrypted_signature_light);
    }

    /**
     * Draws up to three indicators at positions taken from coordinates: the S/MIME icon, the
     * send-error icon and the importance icon.
     */
    public static void onConversationItemDraw(Context context, Conversation conversation, Canvas canvas, TextPaint paint, ConversationItemViewCoordinates coordinates) {
        // S/MIME state indicator (0x4: signed, 0x8: encrypted).
        boolean signed = (conversation.convSmimeFlags & 0x4) != 0;
        boolean encrypted = (conversation.convSmimeFlags & 0x8) != 0;
        Bitmap smimePicture = null;

        // For example, smime flags 0xC have both 0x4 and 0x8 set and get the combined icon; flags
        // 0x4 alone get the signed icon.
        if (encrypted && signed) {
            smimePicture = SMIME_ENCRYPTED_AND_SIGNED;
        } else if (encrypted) {
            smimePicture = SMIME_ENCRYPTED;
        } else if (signed) {
            smimePicture = SMIME_SIGNED;
        }

        if (smimePicture != null) {
            canvas.drawBitmap(smimePicture,
                    coordinates.smimeX,
                    coordinates.smimeY,
                    paint);
        }

        // The send-error icon is drawn at the checkmark coordinates.
        if (isSendError(conversation)) {
            canvas.drawBitmap(SEND_MAIL_ERROR,
                    coordinates.checkmarkX,
                    coordinates.checkmarkY,
                    paint);
        }

        // Priority 2 is high, 0 is low.
        if (conversation.priority == 2) {
            // Any priority other than 2 or 0 draws no importance icon.
            canvas.drawBitmap(IMPORTANCE_HIGH_ICON,
                    coordinates.importanceX,
                    coordinates.importanceY,
                    paint);
        } else if (conversation.priority == 0) {
            canvas.drawBitmap(IMPORTANCE_LOW_ICON,
                    coordinates.importanceX,
                    coordinates.importanceY,
                    paint);
        }
    }

    /**
     * Determine if conversation falls under the send error category.
     */
    public static boolean isSendError(Conversation conv) {
        // For example, convMotorolaFlags 2 gives 2 & 7 = 2, so this is true even when no S/MIME
        // error bit is set.
        boolean sendError = false;
        sendError |= (conv.convMotorolaFlags & FLAG_PERSISTENT_SEND_ERROR) != 0;
        // 0x1000: S/MIME sending error
        sendError |= (conv.convSmimeFlags & 0x1000) != 0;
        return sendError;
    }

    /**
     * Identifies the S/MIME related errors of message and act upon them. Show the corresponding warnings to the user.
     * @param fm the fragment manager to show the UI dialog elements.
     * @param message the message being checked for S/MIME errors.
     */
    public static void actOnSmimeSendingErrors(FragmentManager fm, Message message) {
        // Only messages with the 0x1000 sending-error bit are examined. The bits 0x4000, 0x2000
        // and 0x8000 are checked in that order, and the first match picks the dialog. If none is
        // set, no dialog is shown.
        if ((message.smimeFlags & 0x1000) != 0) {
            GenericSmimeErrorDialog dialog = null;
            if ((message.smimeFlags & 0x4000) != 0) {
                dialog = ExpiredPersonalCertDialog.newInstance(SMIME_ERROR_FLAG_CERTIFICATE_EXPIRED);
            } else if ((message.smimeFlags & 0x2000) != 0) {
                // Passes the recipient addresses parsed from the message's invalid-recipient
                // header to the dialog.
                dialog = UnavailableRecipientsCertificatesDialog.newInstance(SMIME_ERROR_FLAG_UNAVAILABLE_RECIPIENTS_CERTIFICATES, getFailedRecipients(message));
            } else if ((message.smimeFlags & 0x8000) != 0) {
                dialog = InexistentPersonalCertDialog.newInstance(SMIME_ERROR_FLAG_CERTIFICATE_UNAVAILABLE);
            }

            if (dialog != null) {
                // The dialog is shown with a null fragment tag.
                dialog.show(fm, null);
            }
        }
    }

    /**
     * Returns an empty list, never null, when the invalid-recipient header is null or empty;
     * otherwise it holds the bare address of each parsed entry, in header order.
     */
    public static ArrayList<String> getFailedRecipients(Message message) {
        ArrayList<String> failedAddresses = new ArrayList<String>();
        String failedRecipients = message.mInvalidRecipients;
        if (!TextUtils.isEmpty(failedRecipients)) {
            for (Address failedAddress : Address.fromHeader(failedRecipients)) {
                failedAddresses.add(failedAddress.getAddress());
            }
        }
        return failedAddresses;
    }

    public static void actionMessageComposerSMIMESettings(Activity fromActivity, Account account) {
        // Opens the account's settings URI with ACTION_EDIT, limited to this app's package. The
        // extras name the S/MIME settings fragment and its title.
        Intent intent = new Intent(Intent.ACTION_EDIT, account.settingsIntentUri);
        intent.setPackage(fromActivity.getPackageName());
        intent.putExtra(":android:show_fragment", "com.motorola.email.setup.SMIMESettingsFragment");
        // The title is passed as a resource id, not as resolved text.
        intent.putExtra(":android:show_fragment_title", R.string.motorola_settings_smime_label);
        // ContentUris.parseId reads the numeric last path segment of the account URI.
        long accId = ContentUris.parseId(account.uri);
        intent.putExtra(BUNDLE_KEY_ACCOUNT_ID, accId);
        fromActivity.startActivity(intent);
    }

    public static void putSmimeFlags(ContentValues values, int smimeflags) {
        // Writes the flags under the "smimeFlags" column name.
        values.put("smimeFlags", smimeflags);
    }

    /**
     * Returns true for messages that are neither signed nor encrypted. For example, 0x40C (signed,
     * encrypted, decrypted, not verified) gives false, while 0xC0C gives true.
     */
    public static boolean isSmimeParsingComplete(int smimeFlags) {
        // 0x4: signed, 0x8: encrypted, 0x400: decrypted, 0x800: verified
        boolean isSmimeMessage =
                (smimeFlags & (0x4 | 0x8)) != 0;
        if (isSmimeMessage) {
            final boolean encrypted = (smimeFlags & 0x8) != 0;
            // The "> 0" tests are equivalent to "!= 0" for these single low bits.
            final boolean decrypted = (smimeFlags & 0x400) > 0;
            boolean decryptComplete =
                    !encrypted || decrypted;
            final boolean signed = (smimeFlags & 0x4) != 0;
            final boolean verified = (smimeFlags & 0x800) > 0;
            boolean sigComplete =
                    !signed || verified;
            return decryptComplete && sigComplete;
        }
        return true;
    }

    /**
     * Rebuilds the field: it parses the current addresses, clears the text, then re-appends each
     * one not in addressesToRemove, keeping their order. Matching uses List.contains on the exact
     * address string, and only the bare address is re-added, so display names are dropped.
     */
    public static void removeAddresses(RecipientEditTextView recipientsTextView, List<String> addressesToRemove) {
        Address[] currentAddresses = getAddresses(recipientsTextView);
        recipientsTextView.setText("");
        for (int i = 0; i < currentAddresses.length; i++) {
            if (!addressesToRemove.contains(currentAddresses[i].getAddress())) {
                addAddress(recipientsTextView, currentAddresses[i].getAddress());
            }
        }

    }

    public static void addAddress(RecipientEditTextView recipientsTextView, String address) {
        // Each address is appended with a trailing ", " separator, ready for the next one.
        recipientsTextView.append(address + ", ");
    }

    /**
     * Return packed addresses from a TextView.
     */
    public static String getPackedAddresses(TextView view) {
        // Newlines become spaces before parsing, so entries split across lines still parse as one
        // list; the result is the packed header form of the parsed addresses.
        Address[] addresses = Address.parse(view.getText().toString().trim()
                .replace("\n", " "));
        return Address.toHeader(addresses);
    }

    public static Address[] getAddresses(TextView view) {
        return Address.parse(view.getText().toString().trim()
                .replace("\n", " "));
    }

    public static void putImportance(ContentValues cv, int value) {
        // Stores the value under the "importance" column name.
        cv.put("importance", value);
    }

    public static void setImportanceView(ImageView ib, int value) {

        // 0 shows the low icon, 1 hides the view and 2 shows the high icon; any other value leaves
        // the view unchanged.
        switch (value) {
            case 0: // low
                ib.setImageResource(R.drawable.ic_ab_importance_low);
                ib.setVisibility(View.VISIBLE);
                break;
            case 1: // normal
                 ib.setVisibility(View.GONE);
                 break;
            case 2: // high
                ib.setImageResource(R.drawable.ic_ab_importance_high);
                ib.setVisibility(View.VISIBLE);
                break;
         }
    }

    public static void updateImportanceMenu(int importance,Menu menu) {
        int optionId = 0;
        MenuItem item = null;
        // Any other importance leaves optionId at 0, so no menu item is checked; the null check
        // also covers a menu without the item.
        switch (importance) {
          case 0: // low
             optionId = R.id.imp_low;
             break;
          case 1: // normal
             optionId = R.id.imp_normal;
             break;
          case 2: // high
             optionId = R.id.imp_high;
             break;
        }
        if (optionId != 0) {
            item = menu.findItem(optionId);
        }
        if (item != null) {
            item.setChecked(true);
        }
    }

    public static void updateImportanceIndicator(int importance,ImageView imp) {
        int resourceId = 0;
        switch (importance) {
            case 0: // low
                resourceId = R.drawable.ic_ab_importance_low;
                break;
            case 1: // normal
                break;
            case 2: // high
                resourceId = R.drawable.ic_ab_importance_high;
                break;
        }
        // Unlike setImportanceView, normal and unknown values both hide the indicator here.
        if (resourceId != 0) {
            imp.setImageResource(resourceId);
            imp.setVisibility(View.VISIBLE);
        } else {
            imp.setVisibility(View.GONE);
        }
    }
}
