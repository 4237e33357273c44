package telnovan.es.security;

/**
 * A native connector (authn policy): named by class in the configuration and handed to
 * ServerDatabase.setNativeAuthPolicy together with its interface string parameter.
 */
public interface AuthPolicy {

    /**
     * The native users, each "USERNAME|REALNAME" or "USERNAME"; null when there is no listing.
     */
    public String[] getUserListing(String param);

    public boolean isValidUser(String userName, String password, String param);
}
