package com.bridarix.entity;

import com.bridarix.net.SocketListener;
import com.bridarix.security.RemotePassword;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.io.IOException;

/**
 * Authorization utilities used by the tool connection objects.
 */
public final class AuthUtil {
    public static final String DEFAULT_CIPHER = "RC4";

    public static void initiateAuthorizedSession(SocketListener listener,
            String serviceName, String authzType) throws IOException {
        final Tag tag = new Tag("Authorize");
        tag.addAttribute("TargetService", serviceName);
        tag.addAttribute("Type", authzType);
        listener.send(tag);
    }

    public static byte[] runSRPExchange(SocketListener listener, String serviceName, String cipherName,
            String username, String password) throws IOException {
        AuthUtil.initiateAuthorizedSession(listener, serviceName, "SRP");
        final RemotePassword rp = new RemotePassword();
        Tag tag = new Tag("SRPRequest");

        // The client key is public, so sending it in the clear is OK
        tag.addAttribute("ClientKey", rp.genClientKey());
        tag.addAttribute("Cipher", cipherName);
        tag.addAttribute("Username", username);
        listener.send(tag);

        // Wait for the server response (1st round of SRP)
        try {
            tag = listener.getXmlMessage();
        } catch (IOException ioe) {
            throw new IOException("Login credentials were rejected");
        }

        // Send the server response to the SRP library to use for further
        // communication with the server
        try {
            return rp.computeSessionKey(
                    username, password, tag.getAttribute("Salt"), tag.getAttribute("ServerKey"));
        } catch (XmlException xmle) {
            throw new IOException("Invalid response message", xmle);
        }
    }
}
