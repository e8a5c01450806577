package com.hcl.cm.ldap.client;

/**
 * thrown when the LDAP server can't be reached
 *
 */
public class LdapCommunicationException extends LdapException {
    private static final long serialVersionUID = 1L;

    public LdapCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
