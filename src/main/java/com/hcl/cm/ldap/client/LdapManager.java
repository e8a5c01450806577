package com.hcl.cm.ldap.client;

import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchResult;

@FileSpecAnnotation("%full_filespec: LdapManager.java,6:java:J#1 %")

public interface LdapManager {

    /**
     * Returns nothing, so a rejected login can only surface as an LdapException. The password is a
     * char array, which the caller can overwrite once the call returns.
     */
    public abstract void authenticateUser(String userId, char[] password) throws LdapException;

    /**
     * Takes the same inputs as authenticateUser, but also returns the user's SearchResult.
     */
    public abstract SearchResult authenticateUserGetData(String userId, char[] password) throws LdapException;

    /**
     * Like authenticateUser, with groupName as an added input; any failure can only surface as an
     * LdapException.
     */
    public abstract void authenticateGroupUser(String userId, char[] password, String groupName) throws LdapException;

    /**
     * Method use to authenticate user for group and get user data from LDAP server
     * 
     * @param userId
     * @param password
     * @param groupName
     * @return search result of the user if user authenticate successfully for this group.
     * @throws LdapException
     */
    public abstract SearchResult authenticateGroupUserGetData(String userId, char[] password, String groupName)
        throws LdapException;

    /**
     * Method get all user from ldap.
     * @return all users
     * @throws LdapException
     */
    public abstract List<LdapUser> getAllUsers() throws LdapException;

    /**
     * Method get all user from ldap.
     * @return all users
     * @throws LdapException
     */
    public abstract List<LdapUser> getAllUsers(String baseDn, String filter) throws LdapException;

    /**
     * retrieve all users attrib if available.
     *
     * @param attributes
     * @return
     * @throws LdapException
     */
    public abstract Map<String, Map<String, String>> getAllUsersWithAttributes(String[] attributes)
        throws LdapException;

    /**
     * Method get user attributes of a user
     * 
     * @param userId
     *            Name of the user
     * @param attrArr
     *            array of LDAP attribute of this user that need to be retreive. Need to be LDAP
     *            attributes, not LC attribute
     * @return Array of attribute of this user
     * @throws LdapException
     */
    public abstract Map<String, String> getUserAttributes( String userId, String[] attrArr, Map<String,String> searchFilters) 
        throws LdapException;

    /**
     * return all the groups the user is a member of
     *
     * @param userId
     *            the id of the user to search
     * @return one instance for each group
     * @throws LdapException
     */
    public abstract List<LdapGroup> getUserGroups(String userId) throws LdapException;

    /**
     * groupBaseDn, groupOCFilter and groupMemberAttribute take the same roles as in
     * initGroupConfiguration, but here they are given with each call.
     */
    public abstract List<LdapUser> getGroupMembers(String groupName, String groupBaseDn, String groupOCFilter,
        String groupMemberAttribute, boolean resolveGroups, String resolveType) throws LdapException;

    public abstract List<LdapUser> getGroupMembers(String groupName) throws LdapException;

    public abstract LdapGroup getGroup(String groupName) throws LdapException;
    
    /**
     * Retrieve all groups from LDAP.
     * 
     * @return group with empty users list.
     * @throws LdapException
     */
    public abstract List<LdapGroup> getAllGroups() throws LdapException;
    
    public abstract List<LdapGroup> getAllGroups(String baseDN) throws LdapException;
    
    /**
     * This is the widest overload: the base DN, the filter and the attribute names all come from
     * the caller. grouName is used as named.
     */
    public abstract List<LdapGroup> getAllGroups(String baseDN,String filter, String grouName, String memberAttribute, String objectClass) throws LdapException;
    
    /**
     * set group configuration for ldap search parameters
     * 
     * @param groupBaseDn
     *            base DN for searching for groups
     * @param groupOCFilter
     *            the ldap attribute to define object class
     * @param groupMemberAttribute
     *            the ldap attribute that lists group members
     */
    public abstract void initGroupConfiguration(String groupBaseDn, String groupOCFilter, String groupMemberAttribute);

    /**
     * load configuration variables from properties file on the classpath, and create a connection pool. only the first
     * call to init will read the files and create the pool. successive calls will return immediately
     * 
     * @throws LdapException
     *             with error in properties file
     */
    public abstract void init() throws LdapException;
}
