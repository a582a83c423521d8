/*
 * Implements HttpClient's NTLMEngine with jcifs: the Type 1 message opens the handshake, and the
 * server's Base64 Type 2 challenge is decoded and answered with a Type 3 message carrying the
 * credentials, each returned Base64-encoded.
 */
package com.briroza.nipp.util;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * 用 jcifs 生成 NTLM 握手消息
 */
public class JCIFSEngine implements NTLMEngine {

	public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
		Type1Message type1Message = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
		return Base64.encode(type1Message.toByteArray());
	}

	public String generateType3Msg(String username, String password, String domain, String workstation, String challenge) throws NTLMEngineException {
		Type2Message type2Message;
		try {
			type2Message = new Type2Message(Base64.decode(challenge));
		} catch (IOException e) {
			throw new NTLMEngineException("Invalid NTLM type 2 message", e);
		}
		// The target-type bits from the challenge are cleared before they become the Type 3 flags;
		// every other flag the server sent is echoed back.
		int flags = type2Message.getFlags() & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
		Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation, flags);
		return Base64.encode(type3Message.toByteArray());
	}
}
