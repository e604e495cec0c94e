package unnamed;

/**
 * A stored server: device name, Bluetooth address, service name and connection URL.
 */
public final class StoredServer
{
    /**
     * Each string field is null and remember is false until assigned; nothing here checks the
     * values.
     */
    public String deviceName;
    public String address;
    public String serviceName;
    public String connectionUrl;
    public boolean remember;
}
