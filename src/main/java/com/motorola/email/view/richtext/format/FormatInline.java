package com.motorola.email.view.richtext.format;

/** Format that stands for an object in the text, such as a smiley. */
public interface FormatInline extends Format {
}
