package com.android.mail.lib.html.parser;

/**
 * The HTML element and attribute definitions that an {@link HtmlWhitelist} hands out.
 */
public final class HTML {
    private HTML() {}

    /** An HTML element, by its tag name. */
    public static final class Element {
        public final String name;

        public Element(String name) {
            this.name = name;
        }
    }

    /** An HTML attribute, by its name. */
    public static final class Attribute {
        public final String name;

        public Attribute(String name) {
            this.name = name;
        }
    }
}
