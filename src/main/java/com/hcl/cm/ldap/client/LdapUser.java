/*
 * Holds one directory user's id, name and mail values as a plain object. The package-private
 * constructor and setters let code in this package fill it, while other code can read every field
 * but change only mail and given name.
 */
package com.hcl.cm.ldap.client;

/**
 * represents a user as an object
 *
 */
@FileSpecAnnotation("%full_filespec: LdapUser.java,4:java:J#1 %")

public class LdapUser {
    private String userId;
    private String sn;            
    private String cn;            
    private String displayName;
    private String givenName;
    private String mail;


    LdapUser(String userId, String cn, String sn, String givenName, String mail) {
        this.userId = userId;        
        this.cn = cn;
        this.sn = sn;        
        // The display name is built once from given name and surname, so "Ann" and "Lee" give "Ann
        // Lee"; a null part shows as "null", and later calls to setGivenName or setSn do not
        // update it.
        this.displayName = givenName + " " + sn;
        this.givenName = givenName;
        this.mail = mail;        
    }

    
    public String getMail() {
        return mail;
    }

    
    public void setMail(String mail) {
        // A null mail becomes an empty string here, but the constructor keeps a null mail as it
        // is.
        this.mail = mail == null ? "" : mail;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSn() {
        return sn;
    }

    void setSn(String sn) {
        this.sn = sn;
    }

    public String getDisplayname() {
        return displayName;
    }

    void setDisplayname(String displayName) {
        this.displayName = displayName;
    }

    public String getCn() {
        return cn;
    }

    void setCn(String cn) {
        this.cn = cn;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }
}
