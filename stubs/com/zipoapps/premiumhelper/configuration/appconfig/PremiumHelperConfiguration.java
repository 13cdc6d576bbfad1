/*
 * Stand-in for the premium SDK's configuration, which no registry serves: the stand-in PremiumHelper
 * needs none of it, so it holds nothing.
 */
package com.zipoapps.premiumhelper.configuration.appconfig;

import android.app.Application;

public class PremiumHelperConfiguration
{
    public static class Builder
    {
        public Builder(final Application application, final boolean flag)
        {
        }

        public Builder b(final boolean flag)
        {
            return this;
        }

        public PremiumHelperConfiguration a()
        {
            return new PremiumHelperConfiguration();
        }
    }
}
