/*
 * Stand-in for the premium SDK's remote settings, which no registry serves: no remote values here, so
 * every setting keeps its default.
 */
package settings;

public class Settings
{
    public String getString(final String key, final String defaultValue)
    {
        return defaultValue;
    }
}
