package com.android.emailcommon.mail;

/** A part of a Multipart. */
public abstract class BodyPart implements Part {
}
