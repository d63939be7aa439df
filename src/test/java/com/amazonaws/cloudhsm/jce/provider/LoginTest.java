/*
 * Tests the provider's explicit login with a callback handler, the ways it fails, and implicit
 * login from the HSM_USER and HSM_PASSWORD system properties. Providers.provider creates a
 * provider that has not logged in, so each test controls the login itself.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

class LoginTest {

    @Test
    void logsInWithAHandlerAndOut() throws Exception {
        try (CloudHsmProvider provider = Providers.provider("login-handler")) {
            provider.login(null, Providers.handler(Providers.USER, Providers.PASSWORD));
            provider.logout();
            // A handler set on the provider is used when login is given none.
            provider.setCallbackHandler(Providers.handler(Providers.USER, Providers.PASSWORD));
            provider.login(null, null);
            provider.logout();
        }
    }

    @Test
    void badLoginsAreRefused() throws Exception {
        try (CloudHsmProvider provider = Providers.provider("login-errors")) {
            assertThrows(LoginException.class, () -> provider.login(null, Providers.handler(Providers.USER, "wrong")));
            assertThrows(LoginException.class, () -> provider.login(null, Providers.handler("nobody", Providers.PASSWORD)));
            // With no handler passed and none set, login fails.
            assertThrows(LoginException.class, () -> provider.login(null, null));
            // A non-null Subject is refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class,
                    () -> provider.login(new Subject(), Providers.handler(Providers.USER, Providers.PASSWORD)));
        }
    }

    @Test
    void implicitLoginFromSystemPropertiesLocksExplicitLogin() throws Exception {
        // The properties must be set before the provider is created, because the implicit login
        // happens then.
        System.setProperty("HSM_USER", Providers.USER);
        System.setProperty("HSM_PASSWORD", Providers.PASSWORD);
        try (CloudHsmProvider provider = Providers.provider("login-implicit")) {
            // Once logged in from the properties, both explicit login and logout throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class,
                    () -> provider.login(null, Providers.handler(Providers.USER, Providers.PASSWORD)));
            assertThrows(IllegalStateException.class, provider::logout);
        } finally {
            // System properties are shared across the JVM, so they are cleared in finally even
            // when an assertion fails.
            System.clearProperty("HSM_USER");
            System.clearProperty("HSM_PASSWORD");
        }
        // Implicit login with a wrong password fails the start.
        System.setProperty("HSM_USER", Providers.USER);
        System.setProperty("HSM_PASSWORD", "wrong");
        try {
            // The LoginException comes from creating the provider, so no provider is left to
            // close.
            assertThrows(LoginException.class, () -> Providers.provider("login-implicit-wrong"));
        } finally {
            System.clearProperty("HSM_USER");
            System.clearProperty("HSM_PASSWORD");
        }
    }
}
