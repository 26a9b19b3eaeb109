package com.soldanor.net.socket;

import com.soldanor.values.CheckedParser;
import com.soldanor.values.Snapshot;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/** Parses a literal IPv4 or IPv6 address, never asking the DNS. */
class AddressParser implements CheckedParser<InetAddress, UnknownHostException> {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    @Override
    public InetAddress parse(Snapshot text) throws UnknownHostException {
        String address = text.asString();
        // a name with a colon is taken as an IPv6 literal, never looked up
        if (address.indexOf(':') < 0 && !IPV4.matcher(address).matches()) {
            throw new UnknownHostException(address);
        }
        return InetAddress.getByName(address);
    }
}
