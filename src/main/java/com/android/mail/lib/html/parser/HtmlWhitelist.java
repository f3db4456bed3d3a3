package com.android.mail.lib.html.parser;

/**
 * Controls which elements and attributes are filtered by HtmlParser.
 *
 * TODO: return a "MaybeElement" loosely-formed HTML tag that needs further verification
 * and return values from this class as one of:
 * 1. Rejected = not whitelisted
 * 2. AutoClose
 * 3. etc.
 */
public interface HtmlWhitelist {
    /**
     * Takes a tag name and returns an HTML Element definition, or null if the
     * element is not in the whitelist.
     */
    public HTML.Element lookupElement(String tagName);
    /**
     * Takes an attribute name and returns an HTML Attribute definition, or null
     * if the attribute is not in the whitelist.
     */
    public HTML.Attribute lookupAttribute(String attributeName);
}
