/*
 * Checked base exception for failed LDAP operations; the communication and credential exceptions
 * extend it, so callers can catch one type.
 */
package com.hcl.cm.ldap.client;

/**
 * thrown when an LDAP operation fails
 *
 */
public class LdapException extends Exception {
    private static final long serialVersionUID = 1L;

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
