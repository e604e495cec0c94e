package unnamed;

/**
 * A stored server: device name, Bluetooth address, service name and connection URL.
 */
public final class Credentials
{
    public String username;
    public String password;
    public String host;
    public String token;
    public boolean remember;
}
