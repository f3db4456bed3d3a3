package com.motorola.email.view.richtext.format;

/** Format that covers whole lines, such as a bullet. */
public interface FormatParagraph extends Format {
}
