// Stand-in for the Facebook SDK's profile.
package com.facebook;

public class Profile
{
    private static Profile sCurrent;
    private final String mId, mName;

    /**
     * The SDK's profile also keeps split names.
     */
    public Profile(String id, String name)
    {
        mId = id;
        mName = name;
    }

    public static Profile getCurrentProfile() { return sCurrent; }

    public static void setCurrentProfile(Profile profile) { sCurrent = profile; }

    public String getId() { return mId; }

    public String getName() { return mName; }
}
