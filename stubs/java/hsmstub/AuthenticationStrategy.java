package hsmstub;

/** Stand-in for the native side of jni.AuthenticationStrategy (see {@link Hsm}). */
final class AuthenticationStrategy {
    private AuthenticationStrategy() {
    }

    /** A user name and password. */
    static final class UsernamePassword {
        final String username;
        final char[] password;

        UsernamePassword(String username, char[] password) {
            this.username = username;
            this.password = password.clone();
        }
    }

    static long do_createUsernamePasswordStrategy(String username, char[] password) {
        return Hsm.handle(new UsernamePassword(username, password));
    }

    static void do_delete(long strategy) {
        Hsm.free(strategy);
    }
}
