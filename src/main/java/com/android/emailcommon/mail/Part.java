/*
 * Describes a fetchable MIME entity whose body, content type, disposition and header accessors
 * read or replace its content and headers; any of them may fail with a MessagingException.
 */
package com.android.emailcommon.mail;

/** A MIME entity: headers and a body. */
public interface Part extends Fetchable {
    Body getBody() throws MessagingException;

    void setBody(Body body) throws MessagingException;

    String getContentType() throws MessagingException;

    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;

    String getMimeType() throws MessagingException;

    String[] getHeader(String name) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    void addHeader(String name, String value) throws MessagingException;
}
