import java.util.HashMap;
import java.util.Map;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebOAuth1Auth;
import com.zoho.web.authentication.ZWebOAuth2Auth;

/**
 * Builds one authentication scheme from the command line, adds its information to a GET of the
 * URL and prints the headers and the query string that it got.
 */
public class AuthExample {

	private static final String USAGE = "usage: digest URL USER PASSWORD CHALLENGE"
			+ " | oauth1 URL CONSUMER_KEY CONSUMER_SECRET TOKEN TOKEN_SECRET"
			+ " | oauth2 URL TOKEN_URL CLIENT_ID CLIENT_SECRET USER PASSWORD";

	public static void main(String[] args) throws Exception {
		String scheme = args.length > 0 ? args[0] : "";
		ZWebAuthentication auth;
		if (scheme.equals("digest") && args.length == 5) {
			ZWebDigestAuth digest = new ZWebDigestAuth(args[1], "GET", args[2], args[3]);
			digest.setWWWAuthenticate(args[4]);
			auth = digest;
		} else if (scheme.equals("oauth1") && args.length == 6) {
			auth = new ZWebOAuth1Auth(args[1], "GET", args[2], args[3], "", 0, args[4], args[5]);
		} else if (scheme.equals("oauth2") && args.length == 7) {
			// Password grant (2), token in the Authorization header (0), client credentials in the body (0).
			auth = new ZWebOAuth2Auth(args[1], "GET", args[3], args[4], 2, args[2], null, null, "", 0, 0, "", null, args[5], args[6], 0L, false, new String[0], null);
		} else {
			System.err.println(USAGE);
			System.exit(2);
			return;
		}
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder queryParams = new StringBuilder();
		auth.setAuthInfo(headers, queryParams);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			System.out.println(header.getKey() + ": " + header.getValue());
		}
		System.out.println("Query: " + queryParams);
	}
}
