package com.renmelia.cotweet.api;

import android.os.Environment;

import com.renmelia.cotweet.SocialEngageApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state for one signed-in user: credentials, API domain, the server-supplied user context,
 * the chosen workgroup and channel, and the permission flags derived from them.
 */
public class Context {
  /**
   * API Domain to communicate with. Generally, this is the default mobile API domain,
   * unless some configuration was changed.
   */
  public final static String API_DOMAIN = "mobileapi.socialhub.example";
  private String _apiDomain = API_DOMAIN;

  public final static String API_DOMAIN_IMH = "enterprise-imh.socialhub.example";
  private final static String COOKIE_NAME = "_cotweet_session";
  
  public final static String FLURRY_API_KEY = "CHANGE-ME";
  
  /**
   * Internal tracking flag to determine if the api has been initialized to communicate in
   * IMH mode. Generally this can be left alone.
   */
  private boolean _imhFlag = false;
  private String _imhCookie = null;

  /**
   * Changes whether or not SSL is used. Generally, it should be true, unless you are debugging without
   * a real certificate
   */
  public final static Boolean USES_SECURE_CONNECTION = true;
  private Boolean _usesSecureConnection;
  
  /**
   * The number of seconds to wait before cancelling a request for timeout
   */
  private final static int URL_REQUEST_TIMEOUT = 60;

  private Boolean requestLogging = false;
  private String _username;
  private String _password;
  private Workgroup _currentWorkgroup = null;
  
  private Boolean userRequiresApproval = false;
  private Boolean userIsLeader = false;
  private Boolean userIsContributor = false;
  private Boolean userIsViewer = false;
  private Boolean userIsApprovalRequestor = false;
  private Boolean orgHasApprovalWorkflow = false;
  
  private Channel _currentChannel = null;
  private List<Workgroup> _workgroups = null;
  private List<Message> _messages = null;
  private Map<Integer,Member> _members = null;
  private DefaultHttpClient _client;
  private DefaultHttpClient _remoteClient;
  public Context() {
    super();
    _usesSecureConnection = Context.USES_SECURE_CONNECTION;
  }
  
  /**
   * Initializes context with a defined username and password
   * @param username
   * @param password
   */
  public Context(String username, String password) {
    this();
    setUsername(username);
    setPassword(password);
  }
  
  /**
   * Retrieves the current context, based off of state stored in Application.
   * @return
   */
  public static Context getCurrentContext() {
    Context context = SocialEngageApplication.getInstance().getContext();
    if (context == null) {
      throw new RuntimeException("Context is invalid");
    }
    return context;
  }
  
  /**
   * Resets all state stored in Application. Returns back to "reset" stage.
   */
  public static void resetCurrentContext() {
    SocialEngageApplication.getInstance().init();
  }
  
  /**
   * Determines if the current context is enabled for IMH (internal message hub)
   * @return
   */
  public boolean isImh() {
    return _imhFlag;
  }

  /**
   * Turning IMH on also switches the domain. Turning it off keeps the current domain, so call
   * setApiDomain to go back.
   */
  public void setImh(boolean imh) {
    if (imh) {
      this.setApiDomain(Context.API_DOMAIN_IMH);
    }
    _imhFlag = imh;
  }
  
  public void setImhCookie(String imhCookie) {
    _imhCookie = imhCookie;
  }
  
  /**
   * Builds a new client on every call. Basic credentials are added only when no IMH cookie is set;
   * otherwise the session cookie authenticates.
   */
  public DefaultHttpClient getClient() {
    // Port -1 means the scheme's default port. The AuthScope uses the same host and port, so
    // credentials are offered only to the API domain.
    HttpHost targetHost = new HttpHost(getApiDomain(), -1, getUsesSecureConnection() ? "https" : "http");
    
    // Configure HttpParams to enable timeouts
    HttpParams params = new BasicHttpParams();
    // Both timeouts take milliseconds: 60 s * 1000 = 60000 ms, for connecting and for each socket
    // read.
    HttpConnectionParams.setConnectionTimeout(params, URL_REQUEST_TIMEOUT * 1000);
    HttpConnectionParams.setSoTimeout(params, URL_REQUEST_TIMEOUT * 1000);
    // Redirects are not followed, so callers receive 3xx responses themselves.
    params.setBooleanParameter("http.protocol.handle-redirects", false);
    DefaultHttpClient client = new DefaultHttpClient(params);
    
    if (_imhCookie == null) {
      if (getUsername() != null) {
        client.getCredentialsProvider().setCredentials(
                new AuthScope(targetHost.getHostName(), targetHost.getPort()), 
                new UsernamePasswordCredentials(getUsername(), getPassword())
                );
      }
    }
    else {
      // Use cookie-based auth instead
      BasicClientCookie cookie = new BasicClientCookie(COOKIE_NAME, _imhCookie);
      cookie.setDomain(getApiDomain());
      cookie.setPath("/");
      
      // set the cookie to expire in a day
      Calendar cal = Calendar.getInstance();
      // Expiry is now plus one calendar day.
      cal.add(Calendar.DATE, 1);
      cookie.setExpiryDate(cal.getTime());
      client.getCookieStore().addCookie(cookie);
    }
    
    // The first client built is kept. Later clients take over its cookie store, so cookies from
    // any response carry over. The username, password, domain and security setters clear _client,
    // and the next call then starts a fresh store.
    if (_client == null) {
      _client = client;
    }
    else {
      client.setCookieStore(_client.getCookieStore());
    }
    return client;
  }
  
  /**
   * Created once and reused. It has the same timeouts but no credentials or cookies, and the
   * credential setters do not reset it.
   */
  public DefaultHttpClient getRemoteClient() {
    if (_remoteClient == null) {
      // Configure HttpParams to enable timeouts
      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, URL_REQUEST_TIMEOUT * 1000);
      HttpConnectionParams.setSoTimeout(params, URL_REQUEST_TIMEOUT * 1000);
      _remoteClient = new DefaultHttpClient(params);
    }
    return _remoteClient;
  }

  /**
   * Determines if request logging is used. If it is turned on, request / response
   * data is dumped to log output.
   * @return
   */
  public Boolean getRequestLogging() {
    return requestLogging;
  }

  /**
   * Enables or disables request logging. If it is turned on, request / response
   * data is dumped to log output.
   * @param value
   */
  public void setRequestLogging(Boolean value) {
    requestLogging = value;
  }

  private JSONObject _userContext;

  /**
   * Returns the current user context, updated with the current workgroup,
   * organization and channel ids when a workgroup is set.
   * @return
   */
  public JSONObject getUserContext() {
    // Without a current workgroup the stored context is returned unchanged. Otherwise its
    // "context" node is overwritten in place on each call, so the stored object carries the latest
    // ids.
    if (_userContext != null && _currentWorkgroup != null) {
      // add to the context object before return so it contains the latest changes to the 
      // object.
      try {
        JSONObject contextNode = _userContext.getJSONObject("context");
        JSONArray channelArray = new JSONArray();
        // A selected channel narrows channel_ids to that one id. Otherwise every channel of the
        // workgroup is listed.
        if (_currentChannel != null) {
          channelArray.put(_currentChannel.getId());
        }
        else {
          for(Channel channel : _currentWorkgroup.getChannels()) {
            channelArray.put(channel.getId());
          }
        } 
        contextNode.put("workgroup_id", _currentWorkgroup.getId());
        contextNode.put("channel_ids", channelArray);
        contextNode.put("organization_id", _currentWorkgroup.getOrganizationID());
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
    return _userContext;
  }

  /**
   * Sets the user context. This is triggered off of a user context request, ideally
   * you will not do this normally.
   * @param value
   */
  public void setUserContext(JSONObject value) {
    // A new context drops the cached workgroups, members and current workgroup so they are rebuilt
    // from it. Permission flags and the current channel are kept.
    _workgroups = null;
    _currentWorkgroup = null;
    _members = null;
    _userContext = value;
    File file = new File(getStoragePath());
    // create local storage directory if it doesn't exist
    if (!file.exists())
      file.mkdir();
  }

  /**
   * Returns the currently logged in workgroup for this context.
   * @return
   */
  public Workgroup getCurrentWorkgroup() {
    return _currentWorkgroup;
  }

  /**
   * Marks a specific workgroup as the current workgroup for this context.
   * @param value
   */
  public void setCurrentWorkgroup(Workgroup value) {
    // Assign first: the permission pass reads the user context through getUserContext, which
    // writes this workgroup's ids into it. A null workgroup, or no user context, throws
    // NullPointerException there. A channel picked in another workgroup is dropped.
    _currentWorkgroup = value;
    _currentChannel = null;
    setContextAndUserPermissionsForWorkgroup(_currentWorkgroup);
  }
  
  /**
   * Sets all relevant permissions for the logged in user.
   * @param workgroup
   */
  private void setContextAndUserPermissionsForWorkgroup(Workgroup workgroup) {
    // get the current members of the group
    List<Member> members = workgroup.getMembers();
    
    // get the member ID of the logged in user
    int contextAgentID = 0;
    int currentMemberAgentID = 0;
    int currentUserID = 0;
    ArrayList<Integer> userRoles = new ArrayList<Integer>();
    try {
      // A missing agent_id or "context" gives 0. When no member matches, currentUserID stays 0,
      // and the role pass then picks entries whose membership_id is missing or 0.
      contextAgentID = getUserContext().getJSONObject("context").optInt("agent_id");
      if (members != null) {
        for (Member member : members) {
          if (member != null) {
            currentMemberAgentID = member.getAgentId();
            if (currentMemberAgentID == contextAgentID) {
              currentUserID = member.getId();
              break;
            }
          }
        }
      }
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
    
    // get the organization level role IDs for this workgroup and the current user
    try {
      for (int x = 0; x < workgroup.getJSONObject().getJSONArray("members").length(); x++) {
        JSONObject currentJSONObj = workgroup.getJSONObject().getJSONArray("members").getJSONObject(x);
        
        int currentMemberID = currentJSONObj.optInt("membership_id");
        if (currentMemberID == currentUserID) {
          userRoles.add(currentJSONObj.optInt("role_id"));
        }
      }
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
    
    // from the organization level, determine if there is approval workflow and what the 
    // give permissions are, if any, to the logged in user
    JSONArray orgRoles = null;
    setOrgHasApprovalWorkflow(false);
    try {
      // Only the first organization with a matching id is used. If it lacks "org_settings", the
      // exception is thrown before orgRoles is assigned, so no role flags are set.
      for (int x = 0; x < getUserContext().getJSONArray("data").length(); x++) {
        JSONObject currentOrg = getUserContext().getJSONArray("data").getJSONObject(x);
        if (currentOrg.optInt("id") == workgroup.getOrganizationID()) {
          JSONArray orgSettings = currentOrg.getJSONArray("org_settings");
          orgRoles = currentOrg.getJSONArray("roles");
          for (int y = 0; y < orgSettings.length(); y++) {
            JSONObject currentSetting = orgSettings.getJSONObject(y);
            if (currentSetting.optString("name").equalsIgnoreCase("approval_workflow")
                && currentSetting.optString("value").equalsIgnoreCase("true")) {
              // Reset to false above, so it holds for the organization of this workgroup.
              setOrgHasApprovalWorkflow(true);
              break;
            }
          }
          break;
        }
      }
    }
    catch (JSONException ex) {
      ex.printStackTrace();
    }
      
    // set the permissions for the current user (false by default)
    setUserRequiresApproval(false);
    setUserIsLeader(false);
    setUserIsContributor(false);
    setUserIsViewer(false);
    setUserIsApprovalRequestor(false);

    // get the correct role for set the user's permissions
    if (orgRoles != null) {
      try {
        // A user with several roles can get several flags at once. Names are compared ignoring
        // case, and an unrecognised name sets none.
        for (int role : userRoles) {
          for (int y = 0; y < orgRoles.length(); y++) {
            JSONObject currentRole = orgRoles.getJSONObject(y);
            int currentRoleID = currentRole.optInt("id");
            if (role == currentRoleID) {
              String currentRoleName = currentRole.optString("name");
              if (!currentRoleName.equals("")) {
                if (currentRoleName.equalsIgnoreCase("Leader")) {
                  setUserIsLeader(true);
                }
                else if (currentRoleName.equalsIgnoreCase("Contributor")) {
                  setUserIsContributor(true);
                }
                else if (currentRoleName.equalsIgnoreCase("Viewer")) {
                  setUserIsViewer(true);
                }
                else if (currentRoleName.equalsIgnoreCase("Approval Requestor")) {
                  setUserIsApprovalRequestor(true);
                }
              }
              
              // A role without "permissions" throws JSONException, which ends the loop for all
              // remaining roles.
              JSONArray rolePermissions = currentRole.getJSONArray("permissions");
              if (rolePermissions != null) {
                for (int z = 0; z < rolePermissions.length(); z++) {
                  JSONObject permission = rolePermissions.getJSONObject(z);
                  if (permission.optString("name").equalsIgnoreCase("approval_required")
                      && permission.optString("value").equalsIgnoreCase("true")) {
                    setUserRequiresApproval(true);
                    break;
                  }
                }
              }
              // Only the first role entry with a matching id is applied.
              break;
            }
          }
        }
      }
      catch (JSONException ex) {
        ex.printStackTrace();  
      }
    }
  }

  public Boolean getUserRequiresApproval() {
    return userRequiresApproval;
  }

  public void setUserRequiresApproval(Boolean userRequiresApproval) {
    this.userRequiresApproval = userRequiresApproval;
  }

  public Boolean getUserIsLeader() {
    return userIsLeader;
  }

  public void setUserIsLeader(Boolean userIsLeader) {
    this.userIsLeader = userIsLeader;
  }

  public Boolean getUserIsContributor() {
    return userIsContributor;
  }

  public void setUserIsContributor(Boolean userIsContributor) {
    this.userIsContributor = userIsContributor;
  }

  public Boolean getUserIsViewer() {
    return userIsViewer;
  }

  public void setUserIsViewer(Boolean userIsViewer) {
    this.userIsViewer = userIsViewer;
  }

  public Boolean getUserIsApprovalRequestor() {
    return userIsApprovalRequestor;
  }

  public void setUserIsApprovalRequestor(Boolean userIsApprovalRequestor) {
    this.userIsApprovalRequestor = userIsApprovalRequestor;
  }
  
  public Boolean getOrgHasApprovalWorkflow() {
    return orgHasApprovalWorkflow;
  }

  public void setOrgHasApprovalWorkflow(Boolean orgHasApprovalWorkflow) {
    this.orgHasApprovalWorkflow = orgHasApprovalWorkflow;
  }
  
  /**
   * Returns the current channel used for filtering. If none is set, the channels
   * associated with the current workgroup are used for querying.
   * @return
   */
  public Channel getCurrentChannel() {
    return _currentChannel;
  }

  /**
   * Sets the current channel for filtering. Not generally recommended.
   * @param value
   */
  public void setCurrentChannel(Channel value) {
    _currentChannel = value;
  }
  
  /**
   * Gets the first Twitter channel in the list of channels for the currently logged in workgroup
   * @return The first Twitter channel from the list or null if non-available.
   */
  public Channel getDefaultTwitterChannel() {
    // Requires a current workgroup, and a medium on every channel checked before the first Twitter
    // one.
    List<Channel> channels = _currentWorkgroup.getChannels();
    for(Channel channel : channels) {
      if (channel.getMedium().equalsIgnoreCase("twitter")) {
        return channel;
      }
    }
    return null;
  }

  /**
   * Returns the username associated with this account.
   * @return
   */
  public String getUsername() {
    return _username;
  }

  /**
   * Sets the username associated with this account.
   * @param value
   */
  public void setUsername(String value) {
    // Dropping the shared client makes the next getClient start a new cookie store, so a session
    // cookie from the old credentials is not reused.
    _client = null;
    _username = value;
  }

  /**
   * Returns the password associated with this account
   * @return
   */
  public String getPassword() {
    return _password;
  }

  /**
   * Sets the password associated with this account.
   * @param value
   */
  public void setPassword(String value) {
    _client = null;
    _password = value;
  }

  /**
   * Gets a list of {@link com.renmelia.cotweet.api.Workgroup} objects. If authenticated,
   * will return available workgroups from the user context, sorted by name.
   * @return
   */
  public List<Workgroup> getWorkgroups() {
    // Built once from the user context and cached until setUserContext clears it. Each workgroup
    // item is changed in place to carry its organization's id and name.
    if (_workgroups == null) {
      JSONObject context = getUserContext();
      if ( context == null ) {
        return null;
      }
	    try {
        JSONArray organizations = context.optJSONArray("data");
        // No "data" array, or no organizations in it, gives null, not an empty list.
        if (organizations == null || organizations.length() < 1) {
          return null;
        }
        _workgroups = new ArrayList<Workgroup>();
        for (int x = 0; x < organizations.length(); x++) {
          int currentOrgID = organizations.getJSONObject(x).optInt("id");
          String currentOrgName = organizations.getJSONObject(x).optString("name");
          JSONArray workgroups = organizations.getJSONObject(x).optJSONArray("workgroups");
          if (workgroups == null) {
            continue;
          }
          for(int i = 0; i < workgroups.length(); i++) {
              JSONObject item = workgroups.getJSONObject(i);
              item.put("organizationID", currentOrgID);
              item.putOpt("organizationName", currentOrgName);
              _workgroups.add(new Workgroup(item));
          }
        }
      }
      catch (JSONException ex) {
        ex.printStackTrace();
      }
    }
    // Sorts the cached list in place on every call, so a list returned earlier is reordered too.
    // Names compare ignoring case; a null name throws.
    Collections.sort(_workgroups, new Comparator<Workgroup>() {
		   @Override
			 public int compare(Workgroup p1, Workgroup p2) {
				 String name1 = p1.getName();
		     String name2 = p2.getName();
		  	 return name1.compareToIgnoreCase(name2);
       }
    });
    return _workgroups;
  }

  /**
   * Returns the medium string, given a channel ID and the already loaded groups
   * @param channelID
   */
  public String getMediumFromChannelId(int channelID) {
    String medium = null;
    List<Workgroup> groups = getWorkgroups();
    // The last matching channel across all workgroups wins, and no match gives null. Requires
    // getWorkgroups to return non-null.
    for (Workgroup group : groups) {
      List<Channel> channels = group.getChannels();
      for (Channel channel : channels) {
        if (channel.getId() == channelID) {
          medium = channel.getMedium();
        }
      } 
    }
    return medium;
  }
  
  /**
   * Gets the list of {@link com.renmelia.cotweet.api.Message} objects that are "selected"
   * for this context. Usually this list is generated from user selection in a UI, and does not
   * maintain state outside of that.
   * @return
   */
  public List<Message> getMessages() {
    return _messages;
  }

  /**
   * Sets the list of {@link com.renmelia.cotweet.api.Message} objects that are "selected"
   * for this context. Usually this list is generated from user selection in a UI, and does not
   * maintain state outside of that.
   * @param value
   */
  public void setMessages(List<Message> value) {
    _messages = value;
  }

  /**
   * Lazy-loads a list of {@link com.renmelia.cotweet.api.Member} objects that the current
   * user has access to.
   * @return
   */
  public Map<Integer,Member> getMembers() {
    // Merges the memberships of all organizations, keyed by member id; the first record for an id
    // wins. An organization without memberships, or an entry that is no object, adds none.
    if (_members == null) {
      _members = new HashMap<Integer,Member>();
      JSONArray allMemberships = new JSONArray();
      try {
        JSONArray data = getUserContext().getJSONArray("data");
        for( int index=0; index<data.length(); index++ ){
            JSONArray memberships = data.getJSONObject(index).optJSONArray("memberships");
            for( int i=0; memberships != null && i<memberships.length(); i++ ){
                JSONObject member = memberships.optJSONObject(i);
                if (member != null) {
                    allMemberships.put(member);
                }
            }
        }
      }
      catch (JSONException e) {
      }
      if (allMemberships.length() > 0) {
        for (int i = 0; i < allMemberships.length(); i++) {
          Member m = null;
          try {
            m = new Member(allMemberships.getJSONObject(i));
          }
          catch (JSONException e) {  }
          if (m != null) {
            if (!_members.containsKey(m.getId())) {
              _members.put(m.getId(), m);
            }
          }
        }
      }
    }
    return _members;
  }
  
  /**
   * Returns the path to the local storage for the application. You may find
   * this value useful when caching files or storing data. Will be created as needed.
   * This is set to the root of the CoTweet directory.
   * @return
   */
  public String getStoragePath() {
  	return getStoragePath(null);
  }
  
  /**
   * Returns the path to the local storage for the application. You may find
   * this value useful when caching files or storing data. Will be created as needed.
   * This is generally set to {root}/CoTweet, and then the subfolder value is added to
   * it. When using subfolder, always make sure to navigate below the root, and never
   * allow external elements to navigate the filesystem path.
   * @return
   */
  public String getStoragePath(String subfolder) {
    // A null or empty subfolder gives the root. Otherwise a trailing slash is added, e.g. "img"
    // becomes ".../CoTweet/img/". The returned absolute path has no trailing slash.
    if (subfolder == null || subfolder.length() < 1) {
      subfolder = "";
    }
    else {
      if (!subfolder.endsWith("/")) {
        subfolder = subfolder + "/";
      }
    }
    // mkdirs also creates missing parents. Its result is not checked, so the returned path may not
    // exist.
    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CoTweet/" + subfolder;
    File file = new File(path);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file.getAbsolutePath();
  }
  
  private android.content.Context _appContext = null;
  public android.content.Context getAppContext() {
    return _appContext;
  }
  public void setAppContext(android.content.Context ctx) {
    _appContext = ctx;
  }
  
  /**
   * Returns the current API DOMAIN to communicate with. 
   * 
   * @return
   */
public String getApiDomain() {
    if (_apiDomain == null) {
      if (this.isImh()) {
        return API_DOMAIN_IMH;
      }
      return API_DOMAIN;
    } else {
      return _apiDomain;
    }
  }

  /**
   * Sets the API DOMAIN to communicate with.
   * @param domain
   */
  public void setApiDomain(String domain) {
    // Any domain change drops the shared client, so the next getClient builds credentials and
    // cookies for the new host. Null or empty resets to the default for the current IMH mode.
    _client = null;
    if (domain != null && domain.length() > 0) {
      _apiDomain = domain;
    }
    else {
      if (this.isImh()) {
        _apiDomain = API_DOMAIN_IMH;
      }
      else {
        _apiDomain = API_DOMAIN;
      }
    }
  }
  
  /**
   * Returns true if SSL should be used
   * @return
   */
  public Boolean getUsesSecureConnection() {
    return _usesSecureConnection;
  }

  /**
   * Enables or disables the use of secure connection
   * @param value
   */
  public void setUsesSecureConnection(Boolean value) {
    // Dropping the client makes the next getClient use the new scheme.
    _client = null;
    _usesSecureConnection = value;
  }
}
