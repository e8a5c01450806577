package com.hcl.cm.ldap.client;

/**
 * thrown when a password is empty or rejected by the LDAP server
 *
 */
public class LdapInvalidCredentialsException extends LdapException {
    private static final long serialVersionUID = 1L;

    public LdapInvalidCredentialsException(String message, Throwable cause) {
        super(message, cause);
    }
}
