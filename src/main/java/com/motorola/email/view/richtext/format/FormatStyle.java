package com.motorola.email.view.richtext.format;

/** Character format: bold, italic, underline, colour, size or font over a run of text. */
public interface FormatStyle extends Format {
}
