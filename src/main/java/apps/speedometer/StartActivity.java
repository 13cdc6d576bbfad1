/*
 * Declares StartActivity as an empty subclass of PHSplashActivity, so all of its behaviour comes
 * from that superclass.
 */
package apps.speedometer;

import com.zipoapps.premiumhelper.ui.splash.PHSplashActivity;

public class StartActivity extends PHSplashActivity {}
