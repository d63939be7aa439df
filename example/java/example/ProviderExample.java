package example;

import com.amazonaws.cloudhsm.jce.provider.CloudHsmProvider;

import java.security.Provider;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Example program: starts the provider from a configuration file, logs in, shows the device and
 * the registered services, and closes the provider.
 *
 * Arguments: configuration file, crypto user name, password.
 */
public final class ProviderExample {
    private ProviderExample() {
    }

    public static void main(String[] args) throws Exception {
        try (CloudHsmProvider provider = new CloudHsmProvider(args[0])) {
            provider.login(null, credentials(args[1], args[2].toCharArray()));
            System.out.println("Device: " + provider.getInfo());
            for (Provider.Service service : provider.getServices()) {
                System.out.println("Service: " + service.getType() + " " + service.getAlgorithm());
            }
            provider.logout();
        }
    }

    /** A handler that answers the provider's name and password callbacks. */
    private static CallbackHandler credentials(String user, char[] password) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password);
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }
}
