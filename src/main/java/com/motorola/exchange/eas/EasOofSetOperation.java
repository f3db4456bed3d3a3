/*
 * Sends an Exchange ActiveSync Settings request that writes the account's out-of-office state,
 * then reads back the single Status value the server returns. The OutOfOfficeSettings given to the
 * constructor is kept in a field, and getRequestEntity reads it when the request is built. That
 * method turns it into four "0"/"1"/"2" flag strings and serializes an OofState, start and end
 * times, and three OofMessage blocks (internal, known external, unknown external). handleResponse
 * runs the nested OofTurnOnParser over the reply and returns the parsed status, or a negative code
 * when parsing fails.
 */
package com.motorola.exchange.eas;

import android.content.Context;

import com.android.exchange.CommandStatusException;
import com.android.exchange.EasException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Parser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.Tags;
import com.motorola.emailcommon.service.OutOfOfficeSettings;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EasOofSetOperation extends EasOofOperation {
    /**
     * @param context context for the eas operation
     * @param outOfOfficeSettings the Settings
     */
    public EasOofSetOperation(Context context, OutOfOfficeSettings outOfOfficeSettings) {
        // The account id comes from the settings object, so a null settings argument throws
        // NullPointerException here, before the field is assigned.
        super(context, outOfOfficeSettings.getAccountId());
        this.outOfOfficeSettings = outOfOfficeSettings;
    }

    /**
     * Package-private and not final, so whatever instance it holds when getRequestEntity runs is
     * what gets serialized.
     */
    OutOfOfficeSettings outOfOfficeSettings;

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        // Every flag starts at "0", so disabled settings send OofState 0 and all three Enabled
        // values as 0, whatever the time-based or external flags say.
        String setting_oof = "0";
        String setting_external = "0";
        String setting_external_anyone = "0";
        String setting_oof_state = "0";

        // The time-based and external flags are consulted only when enabled; for example, enabled,
        // time-based, external on and external-anyone off gives OofState "2", internal Enabled
        // "1", known-external "1" and unknown-external "0".
        if (outOfOfficeSettings.isEnabled()) {
            setting_oof = "1";
            setting_oof_state = "1"; //immediate
            if (outOfOfficeSettings.isTimeBased()) {
                setting_oof_state = "2"; //time based
            }
            if (outOfOfficeSettings.isExternalEnabled()) {
                setting_external = "1";
            }
            if (outOfOfficeSettings.isExternalAnyone()) {
                setting_external_anyone = "1";
            }
        }

        /*
         * The structure of the message to be sent is given below:
         * <Settings>
         *  <Oof>
         *   <Set>
         *    <Oof:OofState>oof(0/1/2)</Oof:OofState>
         *    <Oof:StartTime>time(ISO 8601 format)</Oof:StartTime>
         *    <Oof:EndTime>time</Oof:EndTime>
         *    <Oof:OofMessage> //Internal Oof
         *        <Oof:AppliesToInternal/> //Empty tag
         *        <Oof:Enabled>oof_internal</Oof:Enabled>
         *        <Oof:ReplyMessage>text</Oof:ReplyMessage>
         *        <Oof:BodyType>TEXT</Oof:BodyType>
         *    </Oof:OofMessage>
         *    <Oof:OofMessage> //External Oof (all contacts)
         *        <Oof:AppliesToExternalKnown/> //Empty tag
         *        <Oof:Enabled>oof_external_known</Oof:Enabled>
         *        <Oof:ReplyMessage>text</Oof:ReplyMessage>
         *        <Oof:BodyType>TEXT</Oof:BodyType>
         *    </Oof:OofMessage>
         *    <Oof:OofMessage> //External Oof (anyone)
         *        <Oof:AppliesToExternalUnknown/> //Empty tag
         *        <Oof:Enabled>oof_external_anyone</Oof:Enabled>
         *        <Oof:ReplyMessage>text</Oof:ReplyMessage>
         *        <Oof:BodyType>TEXT</Oof:BodyType>
         *    </Oof:OofMessage>
         *   </Set>
         *  </Oof>
         * </Settings>
         */

        final Serializer s = new Serializer();
        // Start and end times are written even when OofState is 0 or 1. The unknown-external block
        // reuses getMessageExternal as its reply text. Each start must be matched by an end before
        // done(), in the nesting shown above.
        s.start(Tags.SETTINGS_SETTINGS) // Settings
            .start(Tags.SETTINGS_OOF) // Oof
            .start(Tags.SETTINGS_SET) // Set
                .start(Tags.SETTINGS_OOF_STATE) // OofState
                    .text(setting_oof_state)
                .end()
                .start(Tags.SETTINGS_START_TIME) // StartTime
                    .text(convertDatetoISO8601(outOfOfficeSettings.getStartTime()))
                .end()
                .start(Tags.SETTINGS_END_TIME) // EndTime
                    .text(convertDatetoISO8601(outOfOfficeSettings.getEndTime()))
                .end()
                .start(Tags.SETTINGS_OOF_MESSAGE) // OofMessage
                    .start(Tags.SETTINGS_APPLIES_TO_INTERNAL) // AppliesToInternal
                    .end()
                    .start(Tags.SETTINGS_ENABLED) // Enabled
                        .text(setting_oof)
                    .end()
                    .start(Tags.SETTINGS_REPLY_MESSAGE) // ReplyMessage
                        .text(outOfOfficeSettings.getMessageInternal())
                    .end()
                    .start(Tags.SETTINGS_BODY_TYPE) // BodyType
                        .text("TEXT")
                    .end()
                .end()
                .start(Tags.SETTINGS_OOF_MESSAGE) // OofMessage
                    .start(Tags.SETTINGS_APPLIES_TO_EXTERNAL_KNOWN) // AppliesToExternalKnown
                    .end()
                    .start(Tags.SETTINGS_ENABLED) // Enabled
                        .text(setting_external)
                    .end()
                    .start(Tags.SETTINGS_REPLY_MESSAGE) // ReplyMessage
                        .text(outOfOfficeSettings.getMessageExternal())
                    .end()
                    .start(Tags.SETTINGS_BODY_TYPE) // BodyType
                        .text("TEXT")
                    .end()
                .end()
                .start(Tags.SETTINGS_OOF_MESSAGE) // OofMessage
                    .start(Tags.SETTINGS_APPLIES_TO_EXTERNAL_UNKNOWN) // AppliesToExternalUnknown
                    .end()
                    .start(Tags.SETTINGS_ENABLED) // Enabled
                        .text(setting_external_anyone)
                    .end()
                    .start(Tags.SETTINGS_REPLY_MESSAGE) // ReplyMessage
                        .text(outOfOfficeSettings.getMessageExternal())
                    .end()
                    .start(Tags.SETTINGS_BODY_TYPE) // BodyType
                        .text("TEXT")
                    .end()
                .end()
            .end()
            .end()
        .end()
        .done();

        return makeEntity(s);
    }

    /**
     * Reads the reply only up to the first Status element found after the root Settings tag; every
     * other element is skipped whole.
     */
    private static class OofTurnOnParser extends Parser {
        /**
         * -1 means no Status has been read yet; it also keeps the parse loop running, so a reply
         * without Status leaves it at -1.
         */
        int settingStatus = -1;

        public OofTurnOnParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException, EasException {
            // Any root other than Settings aborts parsing with EasOofResponseParseException.
            if (nextTag(START_DOCUMENT) != Tags.SETTINGS_SETTINGS) { // Settings
                throw new EasOofResponseParseException();
            }

            // Stops at the end of the document or as soon as a Status value has replaced the -1
            // sentinel.
            while (nextTag(START_DOCUMENT) != END_DOCUMENT && settingStatus == -1) {
                switch (tag) {
                    case Tags.SETTINGS_STATUS: // Status
                        settingStatus = getValueInt();
                        break;
                    default:
                        skipTag();
                }
            }

            return true;
        }

        public int getSettingStatus() {
            return settingStatus;
        }
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        // A parse that throws EasException returns -101 and an IOException returns -102. Otherwise
        // the parsed status is returned, which is still -1 when the reply had no Status.
        int status = -101;
        OofTurnOnParser p;
        p = new OofTurnOnParser(response.getInputStream());
        try {
            p.parse();
        } catch (EasException e) {
            return status;
        } catch (IOException e) {
            return -102;
        }
        status = p.getSettingStatus();
        return status;
    }

}
