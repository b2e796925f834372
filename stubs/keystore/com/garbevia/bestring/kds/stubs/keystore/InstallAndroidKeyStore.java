/*
 * Host set-up, not app code: installs the AndroidKeyStore stand-in before the first test runs.
 * Surefire names it as its JUnit run listener (see pom.xml).
 */
package com.garbevia.bestring.kds.stubs.keystore;

import java.security.Security;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class InstallAndroidKeyStore extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        if (Security.getProvider(AndroidKeyStoreStandIn.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }
}
