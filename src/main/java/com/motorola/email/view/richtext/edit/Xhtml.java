package com.motorola.email.view.richtext.edit;

import android.content.Context;
import android.text.Editable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * This class processes HTML strings into displayable styled text.
 * Not all HTML tags are supported.
 */
public class Xhtml {
    private Xhtml() {
    }

    /**
     * Creates an object can be displayed by the toolkit {@link android.widget.TextView},
     * from the input HTML string.
     *
     * This method can recognize the following styles:
     * <ul>
     * <li> <code>&lt;b&gt;</code> bold </li>
     * <li> <code>&lt;i&gt;</code> italic </li>
     * <li> <code>&lt;u&gt;</code>underline </li>
     * <li> <code>&lt;div&gt;</code> paragraph </li>
     * <li> <code>&lt;ul&gt;</code> bulleted list </li>
     * <li> <code>&lt;li&gt;</code> list item </li>
     * <li> <code>&lt;font&gt;</code> attributes, include the following
     * <ul>
     * <li> color </li>
     * <li> font-family </li>
     * <li> font-size </li>
     * </ul>
     * </li>
     * </ul>
     *
     * @param  html          the HTML string that is going to be analyzed.
     *                       This is not checked for validity.
     * @return an object that can be displayed on {@link android.widget.TextView}.
     *
     * @see android.widget.TextView
     */
    public static Editable toSpanned(Context context, String html) {
        // Drops the last character when the decoder reports a trailing newline. The delete changes
        // data.text in place and returns it.
        final Xhtml.Data data = Xhtml.fromHtml(context, html);
        final Editable result;
        if (data.hasNewLine) {
            result = data.text.delete(data.text.length() - 1, data.text.length());
        } else {
            result = data.text;
        }

        return result;
    }

    /**
     * The original HTML data structure.
     */
    public static class Data {
        /** Text. */
        public Editable text;
        /** Background color. */
        public int bgColor;
        /** Whether a line feed exists at the end of the text */
        public boolean hasNewLine;
    };

    /**
     * Creates an {@link Editable} object that can be displayed with the {@link android.widget.TextView},
     * from the input HTML string.
     *
     * @param  html the HTML string that is going to be converted to a {@link Editable} object.
     * @return the {@link Editable} object.
     *
     * @see android.widget.TextView
     */
    public static Data fromHtml(Context context, String html) {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        final SAXParser parser;
        try {
            // Parser setup failures become unchecked exceptions. Malformed HTML does not throw
            // here, because the decoder falls back to the raw source.
            parser = factory.newSAXParser();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        };

        // The decoder accumulates text across callbacks, so a new one is made for each call.
        final XhtmlDecoder converter = new XhtmlDecoder(context, html, parser);
        return converter.convert();
    }

    /**
     * Creates an HTML string that contains the content of the {@link Editable} object.
     *
     * @param  data will be converted to an HTML string.
     * @return the HTML string produced.
     *
     * @see android.widget.TextView
     */
    public static String toHtml(Data data) {
        // A new encoder is also made for each call.
        final XhtmlEncoder converter = new XhtmlEncoder();
        return converter.convert(data);
    }
}
