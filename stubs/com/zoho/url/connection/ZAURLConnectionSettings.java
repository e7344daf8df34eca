// Stand-in for the connection settings of com.zoho.url.connection, a separate HTTP library that
// no registry serves. The authentication code only hands it through, so it has no members.
package com.zoho.url.connection;

public class ZAURLConnectionSettings {
}
