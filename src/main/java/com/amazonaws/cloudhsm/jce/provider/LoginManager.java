package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.AuthenticationStrategy;
import com.amazonaws.cloudhsm.jce.jni.exception.LogoutException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Logs the provider's session in and out.
 */
final class LoginManager {
    /** Not instantiable. */
    private LoginManager() {}

    /**
     * Asks the handler for a username and a password and logs the provider's session in with them.
     *
     * @param handler handler answering a NameCallback and a PasswordCallback
     * @param provider the provider whose session logs in
     * @throws LoginException if the handler fails or gives no data, or the login fails
     */
    static void login(final CallbackHandler handler, final CloudHsmProvider provider) throws LoginException {
        // A null handler is refused before any callback exists, so this path has nothing to wipe
        // or free.
        if (handler == null) {
            throw new LoginException(ErrorMessages.LOGIN_CALLBACKHANDLER_IS_NULL.getMessage());
        }
        final NameCallback nameCallback = new NameCallback("username: ");
        final PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        // Both are declared outside the try so the finally block can wipe the password and free
        // the strategy on every exit, including a throw from handle.
        char[] password = null;
        AuthenticationStrategy strategy = null;
        try {
            handler.handle(new Callback[] {nameCallback, passwordCallback});
            final String name = nameCallback.getName();
            password = passwordCallback.getPassword();
            // Either value missing stops the login before a strategy is created. The message names
            // only one of them, the name when both are absent.
            if (name == null || password == null) {
                final String missing = MessageFormat.format(
                        ErrorMessages.PARAMETER_OBJECT_IS_NULL.getMessage(), name == null ? "name" : "password");
                throw new LoginException(MessageFormat.format(
                        ErrorMessages.LOGIN_CALLBACKHANKDER_DATA_INVALID.getMessage(), missing));
            }
            strategy = AuthenticationStrategy.createUsernamePasswordStrategy(name, password);
            provider.getSession().login(strategy);
        } catch (IOException e) {
            final LoginException loginException =
                    new LoginException(ErrorMessages.LOGIN_CALLBACKHANDLER_IO_EXCEPTION.getMessage());
            loginException.initCause(e);
            throw loginException;
        } catch (UnsupportedCallbackException e) {
            final LoginException loginException =
                    new LoginException(ErrorMessages.LOGIN_CALLBACKHANDLER_UNSUPPORTED_CALLBACK_USED.getMessage());
            loginException.initCause(e);
            throw loginException;
        } catch (LoginException | RuntimeException e) {
            // These are rethrown unchanged, so the missing-data LoginException above is not
            // rewrapped as an unknown exception by the clause below.
            throw e;
        } catch (Exception e) {
            final LoginException loginException =
                    new LoginException(MessageFormat.format(ErrorMessages.UNKNOWN_EXCEPTION.getMessage(), e));
            loginException.initCause(e);
            throw loginException;
        } finally {
            // getPassword hands back a copy, so the callback's own array and the local copy are
            // each cleared.
            passwordCallback.clearPassword();
            if (password != null) {
                Arrays.fill(password, '\0');
            }
            // The strategy is freed whether login succeeded or not. It stays null if the handler,
            // the data check or strategy creation threw first.
            if (strategy != null) {
                strategy.delete();
            }
        }
    }

    /**
     * Logs the provider's session out.
     *
     * @param provider the provider whose session logs out
     * @throws LogoutException if the logout fails
     */
    static void logout(final CloudHsmProvider provider) throws LogoutException {
        try {
            provider.getSession().logout();
        } catch (LogoutException | RuntimeException e) {
            // A LogoutException or an unchecked exception passes through as is. Only other checked
            // failures are wrapped.
            throw e;
        } catch (Exception e) {
            final LogoutException logoutException =
                    new LogoutException(MessageFormat.format(ErrorMessages.UNKNOWN_EXCEPTION.getMessage(), e));
            logoutException.initCause(e);
            throw logoutException;
        }
    }
}
