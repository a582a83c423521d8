/*
 * Gives HttpClient a new NTLMScheme, backed by a JCIFSEngine, each time it needs one for NTLM
 * authentication.
 */
package com.briroza.nipp.util;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new JCIFSEngine());
    }

}
