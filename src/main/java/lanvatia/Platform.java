package lanvatia;

// Platform serves as the proxy for all platform-specific code.
public interface Platform {
    /**
     * Implemented either by Java classes or by Go objects through proxyPlatform.
     */
    String interfaceName();

    String interfacesJSON();

    boolean protect(int fd);
}
