/*
 * Splits a parameter string on '&' into a map of keys to URL-decoded values, built once in the
 * constructor and read by getParameter. With ignoreCase set, keys are lowercased with the English
 * locale both when stored and when looked up. Lookups with a default go through a new
 * RequestBuilder over the same session and request.
 */
package com.soldanor.query;

import com.soldanor.http.chunked.UrlDecoder;
import com.soldanor.values.Snapshot;
import com.soldanor.values.SplitIterator;
import com.soldanor.values.TextCursor;
import com.soldanor.p.text.ParameterMap;

import java.util.Locale;

class QueryParameters extends ParameterSource {

    private static final String charset;
    /**
     * True when assertions are off for Session; getParameterWithDefault reads it to choose between
     * throwing and returning an empty snapshot.
     */
    static final boolean        assertionsDisabled;
    final Session               session;
    private final ParameterMap  params;

    static {
        // XOR-decode the obfuscated constant
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 68;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 95;
                    break;
                case 3:
                    mask = 76;
                    break;
                case 4:
                    mask = 105;
                    break;
                case 5:
                    mask = 112;
                    break;
                default:
                    mask = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (87 ^ mask));
        }
        charset = new String(chars).intern();
        assertionsDisabled = !Session.class.desiredAssertionStatus();
    }

    public QueryParameters(Session session, TextCursor allParams) throws ProtocolException {
        super(session, allParams);
        String[] flags = Settings.getFlags();
        this.session = session;
        params = new ParameterMap();
        // Each token between '&' is one name=value pair; a token with no '=' is not stored.
        for (SplitIterator it = allParams.tokenFor('&'); it.hasNext();) {
            TextCursor name = it.next();
            int eqPos = name.indexOf('=', 0);
            if (eqPos != -1) {
                // Only the value is URL-decoded. For a=x%20y the key stays the raw text a, while
                // the value is x%20y decoded with charset.
                Snapshot k = name.substring(0, eqPos).snapshot();
                TextCursor valCursor = name.skip(eqPos + 1);
                Snapshot value = UrlDecoder.decode(valCursor.snapshot(), charset);
                if (ignoreCase) {
                    params.put(k.toLowerCase(Locale.ENGLISH), value);
                    if (flags != null)
                        continue;
                }
                params.put(k, value);
            }
            if (flags == null)
                break;
        }
    }

    @Override
    public Snapshot getParameter(String key) {
        // Uses the same locale as the constructor, so the key matches the stored lowercase form.
        if (ignoreCase)
            key = key.toLowerCase(Locale.ENGLISH);
        return params.get(key);
    }

    @Override
    public Snapshot getParameterWithDefault(String key, String defaultString) {
        ParameterLookup reqBuild;
        try {
            reqBuild = new RequestBuilder(session, request(), null);
        } catch (ProtocolException ex) {
            // With Session assertions on, a failed build throws. Otherwise the caller gets an
            // empty snapshot rather than the default.
            if (!assertionsDisabled)
                throw new AssertionError();
            return Snapshot.EMPTY;
        }
        return reqBuild.getParameterWithDefault(key, defaultString);
    }
}
