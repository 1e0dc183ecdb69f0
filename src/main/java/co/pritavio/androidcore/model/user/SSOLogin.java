package co.pritavio.androidcore.model.user;

/**
 * Answer of an SSO login request: login.regular.url opens the SSO target signed in.
 */
public class SSOLogin {

    public Login login;

    public static class Login {
        public Regular regular;
    }

    public static class Regular {
        public String url;
    }
}
