/*
 * Gets and refreshes OAuth 2 bearer tokens with form-encoded HTTP POSTs and attaches the current
 * token to outgoing requests. setAuthInfo is the entry point. For password and client-credential
 * grants it fetches a new token through generateAccessToken on every call. For other grants it
 * calls refreshToken, which uses generateRefreshToken, only when no access token is held. Both
 * token methods build a key-sorted parameter map and send the client credentials either in the
 * body or as a Basic Authorization header. They post through executePost, parse the reply with
 * convertToJSON and turn the expiry field into an absolute millisecond timestamp, which
 * refreshToken stores along with the new tokens in shared mutable fields.
 */
package com.zoho.web.authentication;

import com.zoho.url.connection.ZAPostBodyURLConnection;
import com.zoho.url.connection.ZAURLConnectionResponse;
import com.zoho.url.connection.ZAURLConnectionSettings;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWebOAuth2Auth extends ZWebAuthentication {
    /**
     * Value of appendTokenIn that puts the token in the Authorization header; any other value
     * appends it to the query string instead.
     */
    private static final int HEADER = 0;
    
    // Grant Types
    private static final int AUTHORIZATION_CODE = 0;
    private static final int PASSWORD_CREDENTIAL = 2;
    private static final int CLIENT_CREDENTIAL = 3;
    private static final int REFRESH_TOKEN = 4;
    /**
     * Maps the grant constants to the grant_type body value; a grantType with no entry, such as 1,
     * yields null, and executePost then leaves grant_type out of the body.
     */
    private static final HashMap<Integer, String> GRANT_TYPE = new HashMap<>();
    
    /**
     * Value of clientCredentialsIn that sends client_id and client_secret as body fields; any
     * other value sends them as an HTTP Basic header.
     */
    private static final int CLIENT_CREDENTIAL_BODY = 0;
    
    private static final Logger LOGGER = Logger.getLogger(ZWebOAuth2Auth.class.getName());
    
    /**
     * Hosts whose expires_in is read as seconds; for any other host it is read as milliseconds.
     */
    public String[] oauthDomain;
    private final ZAURLConnectionSettings connectionSettings;
    static
    {
        GRANT_TYPE.put(AUTHORIZATION_CODE, "authorization_code");
        GRANT_TYPE.put(PASSWORD_CREDENTIAL, "password");
        GRANT_TYPE.put(CLIENT_CREDENTIAL, "client_credentials");
        GRANT_TYPE.put(REFRESH_TOKEN, "refresh_token");
    }
    
    private final int grantType;
    
    private final String userName;
    private final String password;
    
    private final String clientID;
    private final String clientSecret;
    private final String scope;
    private final int clientCredentialsIn;
    
    private String accessTokenURL;
    private String tokenPrefix;
    private int appendTokenIn;
    private final boolean extraParamInBody;
    
    String refreshTokenURL;
    String accessToken;
    String refreshToken;
    /**
     * Absolute expiry in epoch milliseconds as produced by getExpiryTime, with 0 meaning unknown.
     */
    Long expiryTime;
    
    
    /**
     * Restores a fully configured instance, including any saved access token, refresh token and
     * expiry.
     */
    public ZWebOAuth2Auth(String url, String urlMethod, String clientID, String clientSecret, int grantType, String accessTokenURL, String refreshTokenURL, String scope, String tokenPrefix, int appendTokenIn, int clientCredentialsIn, String accessToken, String refreshToken, String userName, String password, Long expiryTime, Boolean extraParamInBody, String[] oauthDomain, ZAURLConnectionSettings connectionSettings) 
    {
        super(3 , url , urlMethod);
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
        this.userName = userName;
        this.password = password;
        this.accessTokenURL = accessTokenURL;
        this.refreshTokenURL = refreshTokenURL;
        this.scope = scope;  
        this.tokenPrefix = tokenPrefix;
        this.appendTokenIn = appendTokenIn;
        this.clientCredentialsIn = clientCredentialsIn;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        this.extraParamInBody = extraParamInBody;
        this.oauthDomain = oauthDomain;
        this.connectionSettings = connectionSettings;
    }
    /**
     * Uses url as the refresh endpoint; accessTokenURL, tokenPrefix, appendTokenIn, accessToken
     * and expiryTime keep their Java defaults (null or 0).
     */
    public ZWebOAuth2Auth(String clientID, String clientSecret, String url, String urlMethod, String scope, String userName, String password, int grantType, int clientCredentialsIn, boolean extraParamInBody, String refreshToken, String[] oauthDomains, ZAURLConnectionSettings connectionSettings) 
    {
        super(3 , url , urlMethod);
        
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.refreshTokenURL = url;
        this.grantType = grantType;
        this.userName = userName;
        this.password = password;
        this.scope = scope;
        this.clientCredentialsIn = clientCredentialsIn;
        this.refreshToken = refreshToken;
        this.extraParamInBody = extraParamInBody;
        this.oauthDomain = oauthDomains;
        this.connectionSettings = connectionSettings;
    }
    /**
     * Requests a token for the configured grant and returns the parsed reply with expires_in
     * rewritten to an absolute timestamp. It returns null when the POST yields no body.
     */
    public JSONObject generateAccessToken() throws Exception
    {
        JSONObject accessTokenJson = null;
        // Keys are all Strings, so the TreeMap orders them and executePost adds body fields in
        // alphabetical key order.
        Map<Object, Object> requestParameters = new TreeMap<>();
        requestParameters.put("grant_type", GRANT_TYPE.get(grantType));
        
        if(grantType == AUTHORIZATION_CODE)
        {
            // Null values are placeholders that executePost skips, unless a same-named pair from
            // the token URL's query replaces them below.
            requestParameters.put("code", null);
            requestParameters.put("redirect_uri", null);
        }
        else if(grantType == PASSWORD_CREDENTIAL)
        {
            requestParameters.put("username", userName);
            requestParameters.put("password", password);
        }
        else if(grantType == REFRESH_TOKEN)
        {
            requestParameters.put("refresh_token", refreshToken);
        }

        if(scope != null && !scope.isEmpty())
        {
            requestParameters.put("scope", scope);
        }
        String postURL = accessTokenURL;
        if(extraParamInBody) {
            // Moves the token URL's query pairs into the body and posts to the bare URL, keeping
            // accessTokenURL for the next call. Query values replace same-named keys already set
            // above, such as grant_type or scope.
            postURL  = getURLAndParam(accessTokenURL, requestParameters);
        }
        try(ZAPostBodyURLConnection zaPostBodyURLConnection = new ZAPostBodyURLConnection(false, false, postURL, 30000, "POST"))
        {
            if(clientCredentialsIn == CLIENT_CREDENTIAL_BODY)
            {
                requestParameters.put("client_id", clientID);
                requestParameters.put("client_secret" , clientSecret);
            }
            else
            {
                // Encodes "clientID:clientSecret" with the platform default charset; for "a" and
                // "b", "a:b" becomes "YTpi", giving "Basic YTpi".
                byte[] encodedBytes = Base64.encodeBase64((clientID+":"+clientSecret).getBytes());
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString;
                zaPostBodyURLConnection.addHeaderParam("Authorization", authorizationHeader);
            }
            
            String accessTokenResponse = executePost(requestParameters, zaPostBodyURLConnection);
            
            // A null body leaves accessTokenJson null, which skips every later check, so the
            // method returns null.
            if(accessTokenResponse != null) 
            {
                accessTokenJson = convertToJSON(accessTokenResponse);
            }

            // An invalid_code error maps to its own exception; any other error value, including
            // the unknown_oauth_error set by convertToJSON, is reported as invalid credentials.
            if (accessTokenJson != null && accessTokenJson.has("error"))
            {
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString());
                if("invalid_code".equals(accessTokenJson.getString("error")))
                {
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                }
                else
                {
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
                
            }
            // A reply with neither error nor access_token is also reported as an invalid code.
            if(accessTokenJson != null && !accessTokenJson.has("access_token")) {
            	throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
            }            
        } catch (UnknownHostException | IllegalArgumentException ex) {
            // An unresolvable host or an IllegalArgumentException while building or posting the
            // request becomes an invalid token URL error. The next catch rethrows connector
            // exceptions unchanged, so the generic wrapper below does not wrap them.
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_ACCESSTOKEN_URL);
        }
        catch (ZWebConnectorException e) {
            throw e;
        }
        catch (Exception e) {
			throw new Exception(e);
		}
        // expires_in_sec is always read as seconds; a bare expires_in is read as seconds only for
        // listed hosts; with neither field the expiry is stored as 0.
        if(accessTokenJson != null) {
            if(accessTokenJson.has("expires_in_sec")){
            accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"),true));
            } else if(accessTokenJson.has("expires_in")) {
                boolean inSec = canConsiderExpiryTimeInSeconds(this.oauthDomain, this.accessTokenURL);
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"),inSec));
            } else {
                accessTokenJson.put("expires_in", 0L);
            }
        }
        return accessTokenJson;
    }
    /**
     * Returns now plus the duration minus a 5 s margin, or 0 for null, "" or "0". Example: 3600 in
     * seconds at time T gives T + 3,600,000 − 5,000 = T + 3,595,000. A non-numeric value throws
     * NumberFormatException from parseLong.
     */
    private static Long getExpiryTime(Object expObj, boolean inSeconds)
    {
        Long expiry = 0L;
        if(expObj != null && !expObj.toString().isEmpty() && !expObj.toString().equals("0"))
        {
            long duration = Long.parseLong(expObj.toString());
            expiry = System.currentTimeMillis() + ((inSeconds? (1000 * duration) : duration) - 5000); // expires 5 seconds earlier than reported
        }
        return expiry;
    }
    /**
     * Parses JSON replies directly and form-encoded ones pair by pair.
     * "access_token=abc&expires_in=3600" gives {"access_token":"abc","expires_in":"3600"} with
     * String values that are not URL-decoded. A piece without exactly one "=", such as "flag" or
     * "a=b=c", sets error to unknown_oauth_error while the other pairs are still added.
     */
    private static JSONObject convertToJSON(String accessTokenResponse) throws JSONException
    {
        JSONObject accessTokenJson = new JSONObject();
        
        // Only a leading "{" selects JSON parsing; a reply starting with whitespace goes to the
        // form branch.
        if(!accessTokenResponse.startsWith("{"))
        {
            String[] responseElements = accessTokenResponse.split("&");
            for(String responseElement : responseElements)
            {
                String[] currentElements = responseElement.split("=");
                if(currentElements.length == 2)
                {
                    accessTokenJson.put(currentElements[0], currentElements[1]);
                }
                else
                {
                    accessTokenJson.put("error", "unknown_oauth_error");
                }
            }
        }
        else
        {
            accessTokenJson = new JSONObject(accessTokenResponse);
        }
        return accessTokenJson;        
    }    
    /**
     * Matches the URL's host against the list exactly and case-sensitively, so subdomains do not
     * match. A malformed URL or a null list is logged and yields false.
     */
    private static boolean canConsiderExpiryTimeInSeconds(String[] oauthDomains, String url) {
        try
        {
            String domain = new URL(url).getHost();
            for(String oauthDomain : oauthDomains) {
                if(domain.equals(oauthDomain)) {
                    return true;
                }
            }
            return false;
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred when deciding oauth2 domain based expiry time selection :: {0}", ex);
            return false;
        }
    }
    /**
     * Keys and values are cast to String and URL-encoded. A pair whose value is null, such as the
     * authorization code when the token URL supplies none, is left out. A non-200 body is still
     * returned so callers can read its error field.
     */
    private String executePost(Map<Object, Object> requestParameters, ZAPostBodyURLConnection zaPostBodyURLConnection) throws Exception
    {
        // Every value put by the callers is a String, so the casts below hold; values are
        // URL-encoded as UTF-8 here and nowhere else.
        zaPostBodyURLConnection.addHeaderParam("Accept" , "application/json");
        zaPostBodyURLConnection.addHeaderParam("User-Agent" , "Zoho Reports App");
        for (Map.Entry<Object, Object> entry : requestParameters.entrySet())
        {
            if(entry.getValue() != null)
            {
                zaPostBodyURLConnection.addBodyParam(URLEncoder.encode(((String)entry.getKey()), "UTF-8"), URLEncoder.encode(((String)entry.getValue()), "UTF-8"));
            }
        }
        zaPostBodyURLConnection.setSkipHostNameVerification(false);
        zaPostBodyURLConnection.setFollowRedirect(true);
        zaPostBodyURLConnection.setRedirectCount(0);
        zaPostBodyURLConnection.setConnectionSettings(connectionSettings);
        // The status is only logged; a non-200 body is returned like any other so the caller's
        // error check can read it.
        ZAURLConnectionResponse response = zaPostBodyURLConnection.invokeUrl();
        int status = response.getResponseCode();
        String responseString = response.getResponseAsString();
        if (status != 200) {
            LOGGER.log(Level.INFO, "OAuth Error :: {0}", responseString);
        }
        return(responseString);
    }
    
    private static String getURLAndParam(String url, Map<Object, Object> requestParameters) {
        if(url.contains("?")) {
            String[] urlInfo = url.split("\\?");
            if(urlInfo.length == 2) {
                String[] params = urlInfo[1].split("&");
                for(String param : params) {
                    String[] keyValuePair = param.split("=");
                    if(keyValuePair.length == 2) {
                        requestParameters.put(keyValuePair[0], keyValuePair[1]);
                    }
                }
            }
            return urlInfo[0];
        }
        return url;
    }
    
    /**
     * Exchanges the stored refresh token for a new access token. Unlike generateAccessToken, it
     * parses the reply without a null check and does not require access_token; refreshToken's
     * getString throws JSONException when that field is absent.
     */
    public JSONObject generateRefreshToken() throws Exception
    {
        Map<Object, Object> requestParameters = new TreeMap<>();
        JSONObject accessTokenJson ;
        String postURL = refreshTokenURL;
        if(extraParamInBody) {
            // This runs before grant_type and refresh_token are put, so those two always override
            // same-named query pairs. refreshTokenURL keeps its query for the next refresh.
            postURL = getURLAndParam(refreshTokenURL, requestParameters);
        }
        requestParameters.put("grant_type", "refresh_token");
        requestParameters.put("refresh_token", this.refreshToken);

        requestParameters.put("oauth_signature_method", "HMAC-SHA1");
        if(scope != null && !scope.isEmpty())
        {
            requestParameters.put("scope", scope);
        }
        try(ZAPostBodyURLConnection zaPostBodyURLConnection = new ZAPostBodyURLConnection(false, false, postURL, 30000, "POST"))
        {
            if(clientCredentialsIn == CLIENT_CREDENTIAL_BODY)
            {
                requestParameters.put("client_id", clientID);
                requestParameters.put("client_secret" , clientSecret);
            }
            else
            {
                byte[] encodedBytes = Base64.encodeBase64((clientID+":"+clientSecret).getBytes());
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString;
                zaPostBodyURLConnection.addHeaderParam("Authorization", authorizationHeader);
            }
            
            String responseString = executePost(requestParameters, zaPostBodyURLConnection);
            
            accessTokenJson = convertToJSON(responseString);
            
            if(accessTokenJson.has("error"))
            {
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString());
                // Maps the error value to a specific connector exception; any unlisted value is
                // reported as invalid credentials.
                switch (accessTokenJson.getString("error")) {
                    case "invalid_code":
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                    case "invalid client":
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_CLIENT_INVALID);
                    default:
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
        }
        catch(UnknownHostException ex)
        {
            // Only an unresolvable host is translated here; any other exception propagates
            // unchanged to the caller.
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_REFRESHTOKEN_URL);
        }

        // With no expiry field the reply is returned without expires_in, and refreshToken then
        // stores 0 as the expiry.
        if(accessTokenJson.has("expires_in_sec")){
            accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"),true));
            } else if(accessTokenJson.has("expires_in")) {
                boolean inSec = canConsiderExpiryTimeInSeconds(this.oauthDomain, this.refreshTokenURL);
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"),inSec));
            }

        return accessTokenJson;
    }

    /**
     * Adds the access token to the outgoing request's headers or query string, first fetching or
     * refreshing the token as the grant requires.
     */
    @Override
    public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception
    {
        if(grantType == PASSWORD_CREDENTIAL)
        {
            JSONObject responseJson = this.generateAccessToken();
            accessToken = responseJson.getString("access_token");
        }
        else if(grantType == CLIENT_CREDENTIAL)
        {
            JSONObject responseJson = this.generateAccessToken();
            accessToken = responseJson.getString("access_token");
        }
        else if(accessToken.isEmpty()) {
        	refreshToken();
        }

        if(appendTokenIn == HEADER)
        {
            // An empty prefix yields "Bearer abc" for token "abc"; the prefix "Token" yields
            // "Token abc".
            headers.put("Authorization", (tokenPrefix.isEmpty() ? "Bearer " : tokenPrefix + " ") + accessToken);
        }
        else
        {
            // Appends "access_token=abc&", or "prefix=abc&" when a prefix is set; the trailing "&"
            // lets the caller append more parameters after it.
            queryParams.append(URLEncoder.encode(tokenPrefix.isEmpty() ? "access_token" : tokenPrefix, "UTF-8")).append("=").append(URLEncoder.encode(accessToken, "UTF-8"));
            queryParams.append("&");
       } 
    }
    /**
     * Updates the shared token state from a refresh reply. The old refresh token is kept when the
     * server does not issue a new one.
     */
    public void refreshToken() throws Exception {
    	JSONObject newTokenJson = generateRefreshToken();
        this.accessToken = newTokenJson.getString("access_token");
        this.refreshToken = newTokenJson.has("refresh_token")?newTokenJson.getString("refresh_token"):this.refreshToken;
        // expires_in here is already the absolute timestamp that generateRefreshToken put, not a
        // duration.
        this.expiryTime = (!newTokenJson.has("expires_in"))? 0L: newTokenJson.getLong("expires_in");
    }
    public String getAccessToken()
    {
        return accessToken;
    }
    public String getRefreshToken()
    {
        return refreshToken;
    }
    public String getRefreshTokenURL()
    {
        return refreshTokenURL;
    }
    /**
     * Epoch milliseconds, 0 when unknown, or null if the second constructor was used and no
     * refresh has run yet.
     */
    public Long getExpiryTime()
    {
        return expiryTime;
    }
}
