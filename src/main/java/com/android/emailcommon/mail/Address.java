package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

/** One mail address with an optional personal name, as written in To/From headers. */
public class Address {
    private String mAddress;
    private String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = TextUtils.isEmpty(personal) ? null : personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** The personal name when there is one, else the address. */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    @Override
    public String toString() {
        return mPersonal == null ? mAddress : new Rfc822Token(mPersonal, mAddress, null).toString();
    }

    /** Parses a header value; gives an empty array for null or empty input, never null. */
    public static Address[] fromHeader(String header) {
        return parse(header);
    }

    /** Parses comma separated addresses, skipping the tokens that hold no '@'. */
    public static Address[] parse(String addressList) {
        if (TextUtils.isEmpty(addressList)) {
            return new Address[0];
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (!TextUtils.isEmpty(address) && address.indexOf('@') > 0) {
                addresses.add(new Address(address, token.getName()));
            }
        }
        return addresses.toArray(new Address[addresses.size()]);
    }

    /** Writes addresses as a header value, ", " between them; null for none. */
    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toString());
        }
        return sb.toString();
    }
}
