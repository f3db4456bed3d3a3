package com.android.emailcommon.mail;

import java.io.InputStream;

/** The content of a part: decoded bytes, or a Multipart. */
public interface Body {
    InputStream getInputStream() throws MessagingException;
}
