// Stand-in for the Facebook SDK's login result; the new token is AccessToken's current one.
package com.facebook.login;

public class LoginResult
{
}
