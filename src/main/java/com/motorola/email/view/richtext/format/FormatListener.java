package com.motorola.email.view.richtext.format;

import java.util.List;

/** Told the formats in force at the cursor, e.g. so a toolbar shows them. */
public interface FormatListener {
    void onFormatChanged(List<Format> formats);
}
