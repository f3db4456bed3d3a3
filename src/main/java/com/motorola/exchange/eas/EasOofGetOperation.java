/*
 * Fetches an account's out-of-office settings from the Exchange server with a Settings Get request
 * and reads the reply into an OutOfOfficeSettings object. performOofGetOperation creates a fresh
 * settings object, runs the inherited operation and marks whether the fetch succeeded. The request
 * asks for text bodies. An inner parser walks the reply and writes the enabled state, time window,
 * start and end times, and internal and external reply messages straight into this operation's
 * settings field.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.exchange.CommandStatusException;
import com.android.exchange.EasException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.android.exchange.eas.EasOperation;
import com.motorola.emailcommon.service.OutOfOfficeSettings;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EasOofGetOperation extends EasOofOperation {

    /**
     * This operation's own settings, filled by its parser; each performOofGetOperation starts it
     * afresh for its account.
     */
    public OutOfOfficeSettings outOfOfficeSettings = new OutOfOfficeSettings();

    public EasOofGetOperation(Context context, long accountId) {
        super(context, accountId);
    }

    /**
     * A non-negative result marks the settings as updated and a negative one marks them as not
     * updated. Fields the parser filled before a failure stay set in the returned object.
     */
    public OutOfOfficeSettings performOofGetOperation(){
        outOfOfficeSettings = new OutOfOfficeSettings(getAccountId());
        int status = super.performOperation();
        if(status >= 0 ){
            outOfOfficeSettings.setIsOOFStatusUpdated(true);
        } else {
            outOfOfficeSettings.setIsOOFStatusUpdated(false);
        }
        return outOfOfficeSettings;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException,
            EasOperation.MessageInvalidException {
        // Request the out-of-office settings with plain text bodies
        final Serializer s = new Serializer();
        s.start(Tags.SETTINGS_SETTINGS)
            .start(Tags.SETTINGS_OOF)
                .start(Tags.SETTINGS_GET)
                    .start(Tags.SETTINGS_BODY_TYPE).text("TEXT")
                    .end()
                .end()
            .end()
        .end().done();
        return makeEntity(s);
    }

    /**
     * An EasException while parsing gives -101 and an IOException gives -102, the same values as
     * the invalid-response codes of EasFolderOperation.
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException ,CommandStatusException {
        final SettingRetrivalParser parser = new SettingRetrivalParser(
                response.getInputStream());
        int status = -101;

        try {
            parser.parse();
        } catch (EasException e) {
            return status;
        } catch (IOException e) {
            return -102;
        }

        // Whichever of Status or OofState was read last gives this value; it is 0 when neither
        // appears.
        status = parser.getOofStatus();
        return status;
    }

    /**
     * Not static, so it writes into the enclosing outOfOfficeSettings; getOofSettings returns that
     * same object.
     */
    private class SettingRetrivalParser extends Parser{

        /**
         * Starts at 0 and ends holding the last Status or OofState value read.
         */
        int status = 0;

        public SettingRetrivalParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {

            // A reply that does not start with Settings throws EasOofResponseParseException.
            if (nextTag(START_DOCUMENT) != Tags.SETTINGS_SETTINGS) {
                throw new EasOofOperation.EasOofResponseParseException();
            }
            while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
                switch(tag){
                    case Tags.SETTINGS_STATUS:
                        status = getValueInt();
                        // A Status other than 1 here or under Oof is the server's error: no
                        // settings were read
                        if (status != 1) {
                            throw new EasOofOperation.EasOofResponseParseException();
                        }
                        break;
                    // Breaking without skipTag lets the loop descend into Get's children, so
                    // OofState, the times and the messages inside it are handled by this same
                    // switch.
                    case Tags.SETTINGS_GET:
                        break;
                    case Tags.SETTINGS_OOF:
                        // Reads the first tag after Oof. When it is Status, the value must be 1,
                        // so enabled is set true here until a later OofState replaces it. Any
                        // other first tag is consumed without being handled.
                        if(nextTag(START_DOCUMENT) == Tags.SETTINGS_STATUS){
                            int oofstatus = getValueInt();
                            if (oofstatus != 1) {
                                throw new EasOofOperation.EasOofResponseParseException();
                            }
                            outOfOfficeSettings.setEnabled(oofstatus > 0);
                        }
                        break;
                    case Tags.SETTINGS_OOF_STATE:
                        // This overwrites the status read from Status with the state value.
                        status = getValueInt();
                        // For example, 0 gives disabled and not time based, 1 gives enabled and
                        // not time based, and 2 gives enabled and time based.
                        outOfOfficeSettings.setEnabled(status > 0);
                        // A state of 2 means the reply is limited to a time window
                        outOfOfficeSettings.setTimeBased(status == 2);
                        break;
                    case Tags.SETTINGS_START_TIME:
                        String sdate = getValue();
                        // Converting the ISO 8601 text is left to parseISO8601Date.
                        outOfOfficeSettings.setStartTime(parseISO8601Date(sdate));
                        break;
                    case Tags.SETTINGS_END_TIME:
                        String edate = getValue();
                        outOfOfficeSettings.setEndTime(parseISO8601Date(edate));
                        break;
                    case Tags.SETTINGS_OOF_MESSAGE:
                        // Only the first message section after this tag is read
                        int sectionTag = nextTag(START_DOCUMENT);
                        String message = "";
                        switch (sectionTag) {
                            // Inside a section, ReplyMessage must come before BodyType, because
                            // the message is stored only when BodyType is read: TEXT as 0, HTML as
                            // 1, and any other type stores nothing. For example, ReplyMessage
                            // "Away" followed by BodyType HTML calls setMessageInternal("Away",
                            // 1); with BodyType first, an empty message would be stored.
                            case Tags.SETTINGS_APPLIES_TO_INTERNAL:
                                // Reads until the end of OofMessage; the internal section has no
                                // Enabled case, so that tag is skipped here.
                                while (nextTag(Tags.SETTINGS_OOF_MESSAGE) != END) {
                                    switch(tag){
                                    case Tags.SETTINGS_REPLY_MESSAGE:message = getValue();break;
                                    case Tags.SETTINGS_BODY_TYPE:
                                        String body = getValue();
                                        if(body.equals("TEXT")){
                                            outOfOfficeSettings.setMessageInternal(message, 0);
                                        }

                                        if(body.equals("HTML")){
                                            outOfOfficeSettings.setMessageInternal(message, 1);
                                        }
                                    break;
                                    default: skipTag();
                                    }
                                }
                                  break;
                            // Both external sections write the external message, so the one
                            // read later wins.
                            case Tags.SETTINGS_APPLIES_TO_EXTERNAL_KNOWN:
                                while (nextTag(Tags.SETTINGS_OOF_MESSAGE) != END) {
                                    switch (tag) {
                                    // A value above 0 sets the external-enabled setting for known
                                    // senders.
                                    case Tags.SETTINGS_ENABLED:int value = getValueInt();outOfOfficeSettings.setExternalEnabled(value > 0);break;
                                    case Tags.SETTINGS_REPLY_MESSAGE: message = getValue();break;
                                    case Tags.SETTINGS_BODY_TYPE:String body = getValue();

                                    if(body.equals("TEXT")){
                                        outOfOfficeSettings.setMessageExternal(message, 0);
                                    }

                                    if(body.equals("HTML")){
                                        outOfOfficeSettings.setMessageExternal(message, 1);
                                    }
                                    break;
                                    default:skipTag();
                                    }
                                }
                                  break;
                            case Tags.SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN:
                                while (nextTag(Tags.SETTINGS_OOF_MESSAGE) != END) {
                                    switch (tag) {
                                    // Here Enabled sets setExternalAnyone instead.
                                    case Tags.SETTINGS_ENABLED:int value = getValueInt();outOfOfficeSettings.setExternalAnyone(value > 0);break;
                                    case Tags.SETTINGS_REPLY_MESSAGE: message = getValue();break;
                                    case Tags.SETTINGS_BODY_TYPE:String body = getValue();

                                    if(body.equals("TEXT")){
                                        outOfOfficeSettings.setMessageExternal(message, 0);
                                    }

                                    if(body.equals("HTML")){
                                        outOfOfficeSettings.setMessageExternal(message, 1);
                                    }
                                    break;
                                    default:skipTag();
                                    }
                                }
                                  break;
                            // Any other first tag reads no message and leaves the rest of
                            // OofMessage to the outer loop.
                            default:
                                break;
                        }
                        break;
                    default:skipTag();
                }
            }
            return true;
        }
        public int getOofStatus(){
            return status;
        }

        public OutOfOfficeSettings getOofSettings(){
            return outOfOfficeSettings;
        }
    }
}
