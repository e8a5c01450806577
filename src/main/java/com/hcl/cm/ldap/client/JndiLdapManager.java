package com.hcl.cm.ldap.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

@FileSpecAnnotation("%full_filespec: JndiLdapManager.java,16:java:J#1 %")
public class JndiLdapManager implements LdapManager {

    private static final Logger LOGGER = Logger.getLogger(JndiLdapManager.class.getName());

    private final String ldapUrl;
    private final String search_user_CN;
    private final char[] search_password;
    private final String loginAttr;
    private final String searchBase;
    private final String filter;
    private final boolean searchSubtree;
    private final String timeout;
    private final Map<String, String> basicEnv;

	private static final String GROUP_MEMBER = "member";
	private static final String GROUP_OBJECT_VAL = "group";
	private static final String GROUP_NAME = "cn";
	
	private String groupNameAttr = GROUP_NAME;
	private String groupMemberAttr = GROUP_MEMBER;
	private String groupObjectAttrVal = GROUP_OBJECT_VAL;

    private LdapContext ctx;

    public JndiLdapManager(String url, String searchUserCN, char[] searchPwd, String loginAttr, String searchBase, String filter) {
        this(url, searchUserCN, searchPwd, loginAttr, searchBase, filter, false, 20000L, 20000L);
    }

    public JndiLdapManager(String url, String searchUserCN, char[] searchPwd, String loginAttr, String searchBase, String filter, boolean searchSubtree, long connectionTimeout, long readTimeout) {
        this.ldapUrl = url;
        this.search_user_CN = searchUserCN;
        this.search_password = searchPwd.clone();
        this.searchBase = searchBase;
        this.filter = filter;
        this.loginAttr = loginAttr;
        this.searchSubtree = searchSubtree;
        this.timeout = "" + connectionTimeout;

        Arrays.fill(searchPwd, '\u0000');

        basicEnv = new HashMap<String, String>();
        basicEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        basicEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
        basicEnv.put(Context.PROVIDER_URL, url);
        basicEnv.put("com.sun.jndi.ldap.connect.pool", "true");
        basicEnv.put("com.sun.jndi.ldap.connect.timeout", "" + connectionTimeout);
        basicEnv.put("com.sun.jndi.ldap.read.timeout", "" + readTimeout);
    }

    @Override
    public void initGroupConfiguration(String groupNameAttr, String groupMemberAttr, String groupObjectAttrVal) {
		this.groupNameAttr = groupNameAttr != null ? groupNameAttr : GROUP_NAME;
		this.groupMemberAttr = groupMemberAttr != null ? groupMemberAttr : GROUP_MEMBER;
		this.groupObjectAttrVal = groupObjectAttrVal != null ? groupObjectAttrVal : GROUP_OBJECT_VAL;

		LOGGER.config("Configuring LDAP Group Settings");
		LOGGER.config("Group name attribute: " + this.groupNameAttr);
		LOGGER.config("Group member attribute: " + this.groupMemberAttr);
		LOGGER.config("Group objectclass: " + this.groupObjectAttrVal);
    }

    @Override
    public void init() throws LdapException {
        Hashtable<String, String> env = new Hashtable<String, String>(basicEnv);
        env.put(Context.SECURITY_PRINCIPAL, search_user_CN);  // specify the username
        env.put(Context.SECURITY_CREDENTIALS, new String(search_password));   // specify the password

        if (ldapUrl.startsWith("ldaps")) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        try {
            ctx = new InitialLdapContext(env, null);
        } catch (javax.naming.CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.FINE, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "LDAP initialization failed.", e);
            throw new LdapException("LDAP initialization failed.", e);
        }
    }

    @Override
    public void authenticateUser(String username, char[] password) throws LdapException {
        authenticateGroupUser(username, password, null);
    }

    @Override
    public SearchResult authenticateUserGetData(String username, char[] password) throws LdapException {
        return authenticateGroupUserGetData(username, password, null);
    }

    @Override
    public SearchResult authenticateGroupUserGetData(String username, char[] password, String groupName) throws LdapException {

	    SearchResult sr = null;
        if (password.length == 0) {
            throw new LdapInvalidCredentialsException("Password is empty.", new AuthenticationException("Password is empty."));
        }

        if (ctx == null) {
            init();
        }

        try {
            try {
                sr = authenticateLdapUserGetData(username, password, groupName);
                LOGGER.log(Level.FINE, "User authenticated: " + username);
            } catch (javax.naming.CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                sr = authenticateLdapUserGetData(username, password, groupName);
                LOGGER.log(Level.FINE, "User authenticated: " + username);
            }
        } catch (AuthenticationException e) {
            throw LdapUtil.getLdapAuthenticationException(e);
        } catch (javax.naming.CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.WARNING, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            String message = "Unable to authenicate the user: " + username;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }

        return sr;
    }

	@Override
	public void authenticateGroupUser(String username, char[] password, String groupName) throws LdapException {
		if (password.length == 0) {
			throw new LdapInvalidCredentialsException("Password is empty.", new AuthenticationException("Password is empty."));
		}

		if (ctx == null) {
			init();
		}

        try {
            try {
                authenticateLdapUser(username, password, groupName);
                LOGGER.log(Level.FINE, "User authenticated: " + username);
            } catch (javax.naming.CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                authenticateLdapUser(username, password, groupName);
                LOGGER.log(Level.FINE, "User authenticated: " + username);
            }
        } catch (AuthenticationException e) {
            throw LdapUtil.getLdapAuthenticationException(e);
        } catch (javax.naming.CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.WARNING, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            String message = "Unable to authenicate the user: " + username;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }
    }

    @Override
    public List<LdapUser> getAllUsers() throws LdapException {
    	return getAllUsers(loginAttr, "*");
    }
    
    public List<LdapUser> getAllUsersWithPagination(LdapContext pagedCtx, String searchFilter, String searchValue) throws NamingException, IOException {
    	  int pageSize = 75;
    	  byte[] cookie = null;
    	  List<LdapUser> userList = new ArrayList<>();
    	  NamingEnumeration<SearchResult> results = null;
    	  int total = 0;
		try {
      	  pagedCtx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, Control.NONCRITICAL) });	 

    	  do {
    		 SearchControls userSearchCtls = new SearchControls();
			 userSearchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			 results = pagedCtx.search(this.searchBase, searchFilter, userSearchCtls);				
		     while (results.hasMoreElements()) {
		            SearchResult sr = results.next();
		            Attributes attrs = sr.getAttributes();
		            userList.add(new LdapUser(LdapUtil.getStringAttributeValue(attrs.get(loginAttr)),
		                    LdapUtil.getStringAttributeValue(attrs.get("cn")),
		                    LdapUtil.getStringAttributeValue(attrs.get("sn")),
		                    LdapUtil.getStringAttributeValue(attrs.get("givenName")),
		                    LdapUtil.getStringAttributeValue(attrs.get("mail")))
		            );
		            total++;
		        }
		     
	        Control[] controls = pagedCtx.getResponseControls();
	        if (controls != null) {
                for (int i = 0; i < controls.length; i++) {
                    if (controls[i] instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc =
                              (PagedResultsResponseControl)controls[i];
                           prrc.getResultSize();
                           cookie = prrc.getCookie();
                    } 
                }
            } 
	        else {
                LOGGER.info("No controls received from server, while user retrieval.");
	        }
	        pagedCtx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
    	  } while (cookie != null);
    	  LOGGER.info("Total user count : "+total);
		} catch (Exception e) {
			 LOGGER.info("Error while retrieving user list : "+e.getMessage());
			 throw e;
		} finally {
			 pagedCtx.close();
		}
        
    	
    	
    	return userList;
    }

    @Override
    public List<LdapUser> getAllUsers(String key, String val) throws LdapException {
        if (ctx == null) {
            init();
        }

        StringBuilder sb = new StringBuilder();

        if (filter != null) {
            sb.append("(" + filter + ")");
        }

        if (key != null) {
            if (sb.length() != 0) {
                sb.insert(0, "(&");
                sb.append("(" + key + "=" + val + ")");
                sb.append(")");
            } else {
                sb.append(key + "=" + val);
            }
        }
       
        // Try a paged search first
		try {
			Hashtable baseEnv = ctx.getEnvironment();
			LdapContext pagedCtx = new InitialLdapContext(baseEnv, null);

			return getAllUsersWithPagination(pagedCtx, sb.toString(), val);
			
		}catch(Exception e) {
		 LOGGER.info("Error while user retrieval, "+e.getMessage());
		}
		
		// If the paged search fails, fall back to a plain search.
        List<LdapUser> userList = new ArrayList<LdapUser>();
        int total = 0;
        try {
            NamingEnumeration<SearchResult> results;
            try {
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            } catch (javax.naming.CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            }

            while (results.hasMoreElements()) {
            	total++;           	
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();
                userList.add(new LdapUser(LdapUtil.getStringAttributeValue(attrs.get(loginAttr)),
                        LdapUtil.getStringAttributeValue(attrs.get("cn")),
                        LdapUtil.getStringAttributeValue(attrs.get("sn")),
                        LdapUtil.getStringAttributeValue(attrs.get("givenName")),
                        LdapUtil.getStringAttributeValue(attrs.get("mail")))
                );
            }
        } catch (javax.naming.CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.FINE, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "Unable to get all users from the LDAP Server.", e);
            throw new LdapException("Unable to get all users from the LDAP Server.", e);
        }
        System.out.println("total Users : "+total);
        System.out.println("serach base  : "+searchBase);
        System.out.println("search filter : "+sb.toString());

        return userList;
    }

    @Override
    public Map<String,Map<String,String>> getAllUsersWithAttributes(String[] userAttr) throws LdapException {
        String key = loginAttr;
        String val = "*";
        Map<String,Map<String,String>> userList = new HashMap<String,Map<String,String>>();
        List<String> userAttrList = Arrays.asList(userAttr);
		if (ctx == null) {
			init();
		}

        StringBuilder sb = new StringBuilder();

        if (filter != null) {
            sb.append("(" + filter + ")");
        }

        if (key != null) {
            if (sb.length() != 0) {
                sb.insert(0, "(&");
                sb.append("(" + key + "=" + val + ")");
                sb.append(")");
            } else {
                sb.append(key + "=" + val);
            }
        }

        try {
            NamingEnumeration<SearchResult> results;
            try {
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            } catch (CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            }
            while (results.hasMoreElements()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();
                HashMap<String,String> attrMap = new HashMap<String, String>();
                for (String userAttrIdentifier : userAttrList){
                    Attribute attr = attrs.get(userAttrIdentifier);
                    if (attr != null){
                        attrMap.put(userAttrIdentifier,(String) attr.get(0));
                    }
                }
                Attribute attr = attrs.get(loginAttr);
                if (attr != null) {
                    userList.put((String) attr.get(0), attrMap);
                }
            }
        } catch (CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.FINE, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "Unable to get all users from the LDAP Server.", e);
            throw new LdapException("Unable to get all users from the LDAP Server.", e);
        }
        return userList;
    }

    @Override
    public Map<String, String> getUserAttributes(String userName, String[] attrList, Map<String,String> attrMap) throws LdapException {
        String key = loginAttr;
        String val = escapeFilterValue(userName);
        Map<String, String> userDetails = new HashMap<String, String>();
        List<String> userAttrList = Arrays.asList(attrList);
        if (ctx == null) {
            init();
        }

        StringBuilder sb = new StringBuilder();

        if (filter != null) {
            sb.append("(" + filter + ")");
        }

        if (key != null) {
            if (sb.length() != 0) {
                sb.insert(0, "(&");
                sb.append("(" + key + "=" + val + ")");
                sb.append(")");
            } else {
                sb.append(key + "=" + val);
            }
        }

        try {
            NamingEnumeration<SearchResult> results;
            try {
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            } catch (CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                results = ctx.search(searchBase, sb.toString(), getSearchControls());
            }
            while (results.hasMoreElements()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();

                for (String userAttrIdentifier : userAttrList){
                    Attribute attr = attrs.get(userAttrIdentifier);
                    if (attr != null){
                        userDetails.put(attrMap.get(userAttrIdentifier), (String) attr.get(0));
                    }
                }
            }
        } catch (CommunicationException e) {
            String message = "Unable to connect to the LDAP Server: " + ldapUrl + " (Connection timeout = " + timeout + "ms)";
            LOGGER.log(Level.FINE, message, e);
            throw new LdapCommunicationException(message, e);
        } catch (NamingException e) {
            LOGGER.log(Level.FINE, "Unable to get all users from the LDAP Server.", e);
            throw new LdapException("Unable to get all users from the LDAP Server.", e);
        }
        return userDetails;
    }

    private void authenticateLdapUser(String username, char[] password, String groupName) throws NamingException, LdapException {
        StringBuilder sb = new StringBuilder("(" + loginAttr + "=" + escapeFilterValue(username) + ")");
        
        if (filter != null) {
            sb.insert(0, "(&");
            sb.append("(" + filter + "))");
        }

        NamingEnumeration<SearchResult> results = ctx.search(searchBase, sb.toString(), getSearchControls());
        if (results.hasMoreElements()) {

            SearchResult sr = results.nextElement();
            if (results.hasMoreElements()) {
                LOGGER.log(Level.FINE, "Multiple user exists with the name " + username);
                throw new LdapException("Multiple user exists with the name " + username);
            }

            String userDn = sr.getNameInNamespace();

            Hashtable<String, String> env = new Hashtable<String, String>(basicEnv);

            env.put(Context.SECURITY_PRINCIPAL, userDn);   // specify the user DN
            env.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));   // specify the password

            //  If we can't open a connection, authentication failed
            new InitialDirContext(env).close();
            
            if (groupName != null) {
                SearchControls searchCtls = new SearchControls();
                searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
                String searchFilter = "(" + groupMemberAttr + "=" + escapeFilterValue(userDn) + ")";

                //Search based on the group first
                try {
                    NamingEnumeration<SearchResult> enumJoin = ctx.search(groupName, searchFilter, searchCtls);
                    if (!enumJoin.hasMoreElements()) {
                        throw new LdapException(String.format("User '%s' is not a group memeber '%s'", username, groupName));
                    }
                } catch (NameNotFoundException e) {
                    //group does not exist
                    throw new LdapException(String.format("Invalid group : %s", groupName));
                }
            }
        } else {
            LOGGER.log(Level.FINE, "User not found: " + username);
            throw new LdapException("User not found: " + username);
        }
        
    }

	private SearchResult authenticateLdapUserGetData(String username, char[] password, String groupName) throws NamingException, LdapException {
        StringBuilder sb = new StringBuilder("(" + loginAttr + "=" + escapeFilterValue(username) + ")");

	    if (filter != null) {
            sb.insert(0, "(&");
            sb.append("(" + filter + "))");
        }
        
        NamingEnumeration<SearchResult> results = ctx.search(searchBase, sb.toString(), getSearchControls());
        if (results.hasMoreElements()) {

            SearchResult sr = results.nextElement();
            if (results.hasMoreElements()) {
                LOGGER.log(Level.FINE, "Multiple user exists with the name " + username);
                throw new LdapException("Multiple user exists with the name " + username);
            }

            String userDn = sr.getNameInNamespace();

            Hashtable<String, String> env = new Hashtable<String, String>(basicEnv);

            env.put(Context.SECURITY_PRINCIPAL, userDn);   // specify the user DN
            env.put(Context.SECURITY_CREDENTIALS, String.valueOf(password));   // specify the password

            //  If we can't open a connection, authentication failed
            new InitialDirContext(env).close();

            if (groupName != null) {
                SearchControls searchCtls = new SearchControls();
                searchCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
                String searchFilter = "(" + groupMemberAttr + "=" + escapeFilterValue(userDn) + ")";

                //Search based on the group first
                try {
                    NamingEnumeration<SearchResult> enumJoin = ctx.search(groupName, searchFilter, searchCtls);
                    if (!enumJoin.hasMoreElements()) {
                        throw new LdapException(String.format("User '%s' is not a group memeber '%s'", username, groupName));
                    }
                } catch (NameNotFoundException e) {
                    //group does not exist
                    throw new LdapException(String.format("Invalid group : %s", groupName));
                }
            }
            return sr;
        } else {
            LOGGER.log(Level.FINE, "User not found: " + username);
            throw new LdapException("User not found: " + username);
        }

    }

    private SearchControls getSearchControls() {
        SearchControls searchCtls = new SearchControls();
        if (searchSubtree) {
        	searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        }
        return searchCtls; 
    }

    // Escapes the special characters of an LDAP filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }


    @Override
    public List<LdapGroup> getUserGroups(String username) throws LdapException {
        List<LdapGroup> groupList = new ArrayList<LdapGroup>();
    	if (ctx == null) {
            init();
        }

        StringBuilder sb = new StringBuilder("(" + loginAttr + "=" + escapeFilterValue(username) + ")");

        if (filter != null) {
            sb.insert(0, "(&");
            sb.append("(" + filter + "))");
        }
        SearchControls tempCtls = getSearchControls();
        
        try {
            NamingEnumeration<SearchResult> results;
            try {
                results = ctx.search(searchBase, sb.toString(), tempCtls);
            } catch (CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                results = ctx.search(searchBase, sb.toString(), tempCtls);
            }

            tempCtls.setReturningAttributes(new String[]{groupMemberAttr, groupNameAttr, "DN"});
            tempCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            
            if (results.hasMoreElements()) {

                    SearchResult sr = results.nextElement();
                    if (results.hasMoreElements()) {
                        LOGGER.log(Level.FINE, "Multiple user exists with the name " + username);
                        throw new LdapException("Multiple user exists with the name " + username);
                    }
                    
                    String userDn = sr.getNameInNamespace();
				    String newSearchBase = getGroupSearchBase();
				    
                    NamingEnumeration<SearchResult> enumJoin = ctx.search(newSearchBase, "(" + groupMemberAttr + "=" + escapeFilterValue(userDn) + ")", tempCtls);
                    while (enumJoin.hasMoreElements()) {
                        SearchResult sResult = enumJoin.nextElement();
                        Attributes attrs = sResult.getAttributes();
                        Attribute attribute = attrs.get(groupMemberAttr);
                        List<String> attrList = new ArrayList<String>();
                        if (attribute != null) {
                            NamingEnumeration<?> valEnum = attribute.getAll();
                            while (valEnum.hasMoreElements()) {
                                attrList.add(valEnum.next().toString());
                            }
                        }
                        
                        groupList.add(new LdapGroup(LdapUtil.getStringAttributeValue(attrs.get(groupNameAttr)), sResult.getNameInNamespace(), attrList));
                    }
            

            } else {
                LOGGER.log(Level.FINE, "User not found: " + username);
                throw new LdapException("User not found: " + username);
            }

        } catch (NamingException e) {
            String message = "Unable to get all groups for the user: " + username;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }

        
        return groupList;
    }

    private String getGroupSearchBase() {
        String dc = "dc=";
        String commaSep = ",";
        int index = search_user_CN.toLowerCase().indexOf(dc);
        if (index > 0) {
            return search_user_CN.substring(index);
        }
        
        index = search_user_CN.toLowerCase().indexOf(commaSep);
        if (index > 0) {
            return search_user_CN.substring(index + 1);
        }
        return search_user_CN;
    }

    private String getGroupSearchBase(String grpBase) {
        String dc = "dc=";
        String commaSep = ",";
        int index = grpBase.toLowerCase().indexOf(dc);
        if (index > 0) {
            return grpBase.substring(index);
        }
        
        index = grpBase.toLowerCase().indexOf(commaSep);
        if (index > 0) {
            return grpBase.substring(index + 1);
        }
        return grpBase;
    }
    
    /**
     * Members of a group DN
     *
     * @param searchBase DN of the group
     * @return the members that have a given name or a surname
     */
    @Override
    public List<LdapUser> getGroupMembers(String searchBase) throws LdapException {
        List<LdapUser> groupMembres = new ArrayList<LdapUser>();

        if (ctx == null) {
            init();
        }
        
        try {
			Attribute memAttr = null;
			
			SearchControls tempctls = new SearchControls();
			tempctls.setReturningAttributes(new String[]{groupMemberAttr});
			tempctls.setSearchScope(SearchControls.OBJECT_SCOPE);
			
			NamingEnumeration<SearchResult> grpEnum;
			try {
				grpEnum = ctx.search(searchBase, "(objectClass="+groupObjectAttrVal+")", tempctls);
			} catch (CommunicationException e) {
				LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
				// Retry the ldap connection
				init();
				grpEnum = ctx.search(searchBase, "objectClass="+groupObjectAttrVal, tempctls);
			}

			if (grpEnum.hasMore()) {
				SearchResult groupObject = grpEnum.nextElement();
				Attributes attrs = groupObject.getAttributes();
				memAttr = attrs.get(groupMemberAttr);
				StringBuilder objectSb = new StringBuilder("(objectClass=*)");

				if (memAttr != null) {
					for (int i = 0; i < memAttr.size(); i++) {
						String memberName = (String) memAttr.get(i);
						SearchControls tempCtls = new SearchControls();
						//ignore if attribute has invalid/wrong value
						if(memberName.equals("uid=dummymemberdn")) {
							continue;
						}
						tempCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

						NamingEnumeration<SearchResult> results = ctx.search(memberName, objectSb.toString(), tempCtls);

						if (results.hasMoreElements()) {
							SearchResult objectResult = results.nextElement();
							Attributes obAttrs = objectResult.getAttributes();
							//Trying to ignore all groups from member's attribute.
							if (obAttrs.get("givenName")!= null || obAttrs.get("sn")!= null)
							groupMembres.add(new LdapUser(LdapUtil.getStringAttributeValue(obAttrs.get(loginAttr)),
									LdapUtil.getStringAttributeValue(obAttrs.get("cn")),
									LdapUtil.getStringAttributeValue(obAttrs.get("sn")),
									LdapUtil.getStringAttributeValue(obAttrs.get("givenName")),
									LdapUtil.getStringAttributeValue(obAttrs.get("mail")))
									);
						} else {
							LOGGER.warning("User not found:" + memberName);
						}
					}
				}
			}
			
		} catch (NamingException e) {
			String message = "Unable to get members for the group: " + searchBase;
			LOGGER.log(Level.FINE, message, e);
			throw new LdapException(message, e);
		}

        return groupMembres;
    }


	@Override
    public List<LdapUser> getGroupMembers(String searchBase, String groupMemberAttr, String membObjClass, String objectClassVal,
                                          boolean groupSearchSubtree, String membAttrVal) throws LdapException {
        List<LdapUser> groupMembres = new ArrayList<LdapUser>();

        if (ctx == null) {
            init();
        }

        try {

            // search the group object
            Attribute memAttr = null;

            SearchControls tempctls = new SearchControls();
            tempctls.setReturningAttributes(new String[]{groupMemberAttr});
            tempctls.setSearchScope(SearchControls.OBJECT_SCOPE);

            NamingEnumeration<SearchResult> grpEnum;
            try {
                grpEnum = ctx.search(searchBase, "(objectClass=" + objectClassVal + ")", tempctls);
            } catch (CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                grpEnum = ctx.search(searchBase, "objectClass=" + objectClassVal, tempctls);
            }


            if (grpEnum.hasMore()) {
                SearchResult groupObject = grpEnum.nextElement();
                Attributes attrs = groupObject.getAttributes();
                memAttr = attrs.get(groupMemberAttr);
                StringBuilder filterSb = new StringBuilder("(" + membAttrVal + ")");

                if (memAttr != null) {
                    for (int i = 0; i < memAttr.size(); i++) {
                        String memberName = (String) memAttr.get(i);
                        SearchControls tempCtls = new SearchControls();
                        //ignore if attribute has invalid/wrong value
                        if (memberName.equals("uid=dummymemberdn")) {
                            continue;
                        }
                        tempCtls.setSearchScope(SearchControls.OBJECT_SCOPE);

                        NamingEnumeration<SearchResult> results = ctx.search(memberName, filterSb.toString(), tempCtls);

                        if (results.hasMoreElements()) {
                            SearchResult objectResult = results.nextElement();
                            Attributes obAttrs = objectResult.getAttributes();
                            groupMembres.add(new LdapUser(LdapUtil.getStringAttributeValue(obAttrs.get(loginAttr)),
                                    LdapUtil.getStringAttributeValue(obAttrs.get("cn")),
                                    LdapUtil.getStringAttributeValue(obAttrs.get("sn")),
                                    LdapUtil.getStringAttributeValue(obAttrs.get("givenName")),
                                    LdapUtil.getStringAttributeValue(obAttrs.get("mail")))
                            );
                        } else {
                            LOGGER.warning("User not found:" + memberName);
                        }
                    }
                }
            }

        } catch (NamingException e) {
            String message = "Unable to get members for the group: " + searchBase;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }
        return groupMembres;
    }

	    @Override
	    public LdapGroup getGroup(String searchBase) throws LdapException {
	    	
	    	LdapGroup grp = null;
	    	
	        if (ctx == null) {
	            init();
	        }
	
	        SearchControls tempCtls = new SearchControls();
	        tempCtls.setReturningAttributes(new String[]{groupMemberAttr, groupNameAttr, "DN"});
	        tempCtls.setSearchScope(SearchControls.OBJECT_SCOPE);
	
	        try {
	        	NamingEnumeration<SearchResult> results;
	        	String objectSearchFilter = "(objectClass="+groupObjectAttrVal+")";
	        	
				try {
					results = ctx.search(searchBase,objectSearchFilter,tempCtls);
				} catch (CommunicationException e) {
					LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
					// Retry the ldap connection
					init();
					results = ctx.search(searchBase, objectSearchFilter, tempCtls);
				}
	
	            if (results.hasMoreElements()) {
	                SearchResult sResult = results.nextElement();
	                Attributes attrs = sResult.getAttributes();
	                Attribute attribute = attrs.get(groupMemberAttr);
	                List<String> attrList = new ArrayList<String>();
	                if (attribute != null) {
	                    NamingEnumeration<?> valEnum = attribute.getAll();
	                    while (valEnum.hasMoreElements()) {
	                        attrList.add(valEnum.next().toString());
	                    }
	                }

	                grp = new LdapGroup(LdapUtil.getStringAttributeValue(attrs.get(groupNameAttr)), sResult.getNameInNamespace(), attrList);
	            }  
	            else {
	            	LOGGER.log(Level.WARNING, "Unable to find group: "+searchBase);
	            }
	
	        } catch (NamingException e) {
	            String message = "Unable to find group: " + searchBase;
	            LOGGER.log(Level.FINE, message, e);
	            throw new LdapException(message, e);
	        }
			return grp;
	    }

    @Override
    public List<LdapGroup> getAllGroups() throws LdapException {
        List<LdapGroup> groupList = new ArrayList<LdapGroup>();

		if (ctx == null) {
			init();
		}

        SearchControls tempCtls = new SearchControls();
        tempCtls.setReturningAttributes(new String[]{groupMemberAttr, groupNameAttr, "DN"});
        tempCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String searchBase = getGroupSearchBase();

        try {
            NamingEnumeration<SearchResult> results;
            
            try{
            	results = ctx.search(searchBase, "(objectClass="+groupObjectAttrVal+")", tempCtls);
            } catch (CommunicationException e) {
				LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
				// Retry the ldap connection
				init();
				results = ctx.search(searchBase, "(objectClass="+groupObjectAttrVal+")", tempCtls);
			}

            while (results.hasMoreElements()) {
                SearchResult sResult = results.nextElement();
                Attributes attrs = sResult.getAttributes();
                Attribute attribute = attrs.get(groupMemberAttr);
                List<String> attrList = new ArrayList<String>();
                if (attribute != null) {
                    NamingEnumeration<?> valEnum = attribute.getAll();
                    while (valEnum.hasMoreElements()) {
                        attrList.add(valEnum.next().toString());
                    }
                }

                groupList.add(new LdapGroup(LdapUtil.getStringAttributeValue(attrs.get(groupNameAttr)), sResult.getNameInNamespace(), attrList));
            }
        } catch (NamingException e) {
            String message = "Unable to get all groups from " + searchBase;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }
        return groupList;
    }

    @Override
    public List<LdapGroup> getAllGroups(String grpName) throws LdapException {
        List<LdapGroup> groupList = new ArrayList<LdapGroup>();

        if (ctx == null) {
            init();
        }

        SearchControls tempCtls = new SearchControls();
        tempCtls.setReturningAttributes(new String[] {groupMemberAttr, groupNameAttr, "DN"});
        tempCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String searchBase = getGroupSearchBase();
        String grpFilter = "cn="+grpName;
        try {
            NamingEnumeration<SearchResult> results;
            
            try{
            	results = ctx.search(searchBase, "(&(objectClass="+groupObjectAttrVal+")("+grpFilter+"))", tempCtls);
             } catch (CommunicationException e) {
				LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
				// Retry the ldap connection
				init();
				results = ctx.search(searchBase, "(&(objectClass="+groupObjectAttrVal+")("+grpFilter+"))", tempCtls);
			}

            while (results.hasMoreElements()) {
                SearchResult sResult = results.nextElement();
                Attributes attrs = sResult.getAttributes();
                Attribute attribute = attrs.get(groupMemberAttr);
                List<String> attrList = new ArrayList<String>();
                if (attribute != null) {
                    NamingEnumeration<?> valEnum = attribute.getAll();
                    while (valEnum.hasMoreElements()) {
                        attrList.add(valEnum.next().toString());
                    }
                }

                groupList.add(new LdapGroup(LdapUtil.getStringAttributeValue(attrs.get(groupNameAttr)), sResult.getNameInNamespace(), attrList));
            }
        } catch (NamingException e) {
            String message = "Unable to get all groups from " + searchBase;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }
        return groupList;
    }

    @Override
    public List<LdapGroup> getAllGroups(String grpName,String grpAttr, String grpNamAttr, String objClass, String grpBase) throws LdapException {
        List<LdapGroup> groupList = new ArrayList<LdapGroup>();

        if (ctx == null) {
            init();
        }

        SearchControls tempCtls = new SearchControls();
        tempCtls.setReturningAttributes(new String[] {grpAttr, grpNamAttr, "DN"});
        tempCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String searchBase = getGroupSearchBase(grpBase);
        String grpFilter = "cn="+grpName;
        try {
            NamingEnumeration<SearchResult> results;

            try{
                results = ctx.search(searchBase, "(&(objectClass="+objClass+")("+grpFilter+"))", tempCtls);
            } catch (CommunicationException e) {
                LOGGER.log(Level.FINE, "Unable to connect to the LDAP Server: " + ldapUrl + ". Try re-connecting...");
                // Retry the ldap connection
                init();
                results = ctx.search(searchBase, "(&(objectClass="+objClass+")("+grpFilter+"))", tempCtls);
            }

            while (results.hasMoreElements()) {
                SearchResult sResult = results.nextElement();
                Attributes attrs = sResult.getAttributes();
                Attribute attribute = attrs.get(grpAttr);
                List<String> attrList = new ArrayList<String>();
                if (attribute != null) {
                    NamingEnumeration<?> valEnum = attribute.getAll();
                    while (valEnum.hasMoreElements()) {
                        attrList.add(valEnum.next().toString());
                    }
                }

                groupList.add(new LdapGroup(LdapUtil.getStringAttributeValue(attrs.get(grpNamAttr)), sResult.getNameInNamespace(), attrList));
            }
        } catch (NamingException e) {
            String message = "Unable to get all groups from " + searchBase;
            LOGGER.log(Level.FINE, message, e);
            throw new LdapException(message, e);
        }
        return groupList;
    }
    
}
