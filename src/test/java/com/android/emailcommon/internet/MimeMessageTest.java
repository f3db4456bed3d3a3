/*
 * Parses a hand-built multipart message through MimeMessage's stream constructor and checks that
 * each piece comes out decoded. The subject's encoded word is unfolded and decoded. collectParts
 * splits the part tree into viewable and attachment lists. The body fields are then read from the
 * viewables, and the content ID, filename and bytes from the attachment.
 */
package com.android.emailcommon.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.android.emailcommon.mail.Part;
import com.android.emailcommon.utility.ConversionUtilities;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** A whole message parsed from a stream, as S/MIME hands over decrypted content. */
public class MimeMessageTest {

    @Test
    public void parsedPartsAreDecodedAndSorted() throws Exception {
        // The leading space on the line after Content-Type tests header folding; the text part is
        // quoted-printable in ISO-8859-1, so =F6 comes out as ö only when that charset is applied.
        String raw = "Subject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\r\n"
                + "Content-Type: multipart/mixed;\r\n boundary=\"b1\"\r\n\r\n"
                + "--b1\r\nContent-Type: text/plain; charset=iso-8859-1\r\n"
                + "Content-Transfer-Encoding: quoted-printable\r\n\r\nsch=F6n\r\n"
                + "--b1\r\nContent-Type: image/png\r\nContent-ID: <img1@x>\r\n"
                + "Content-Disposition: inline; filename=\"a.png\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\nAAEC/w==\r\n--b1--\r\n";
        MimeMessage mm = new MimeMessage(
                new ByteArrayInputStream(raw.getBytes(StandardCharsets.US_ASCII)));

        assertEquals("Grüße", MimeUtility.unfoldAndDecode(mm.getHeader("Subject")[0]));
        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(mm, viewables, attachments);
        assertEquals("schön", ConversionUtilities.parseBodyFields(viewables).textContent);
        // The inline image is expected as the only attachment, with the angle brackets of its
        // Content-ID stripped and its base64 body decoded to the four raw bytes asserted below.
        Part image = attachments.get(0);
        assertEquals(1, attachments.size());
        assertEquals("img1@x", image.getContentId());
        assertEquals("a.png", MimeUtility.getHeaderParameter(image.getDisposition(), "filename"));
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff},
                IOUtils.toByteArray(image.getBody().getInputStream()));
    }
}
