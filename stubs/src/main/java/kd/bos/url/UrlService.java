/* Stand-in for the host platform's class kd.bos.url.UrlService. */
package kd.bos.url;

import host.OutsideServers;

/**
 * The host's own address: here the loopback server that also serves the host's OpenAPI (/kapi/…).
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return OutsideServers.baseUrl();
    }
}
