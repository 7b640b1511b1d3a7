package com.inet.mdns;

/**
 * Listener for the services that answer a query of {@link AbstractMulticastDNS#queryService(String, ServiceListener)}.
 */
public interface ServiceListener {

    /**
     * Called when the location of a service instance was received.
     *
     * @param name the name of the service instance
     * @param target the host name of the service
     * @param port the port of the service
     */
    void onServiceReceived(String name, String target, int port);

    /**
     * Called when the text of a service instance was received.
     *
     * @param name the name of the service instance
     * @param text the key=value pairs of the service, one per line
     */
    void onTextReceived(String name, String text);
}
