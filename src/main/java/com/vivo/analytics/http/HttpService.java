package com.vivo.analytics.http;

/**
 * What HttpEngine needs from its host: the network state and the body transforms.
 */
public interface HttpService {
    /**
     * The current connection type, as NetUtils reports it (1 is wifi).
     */
    int getNetworkType();

    /**
     * Whether a request limited to netType may go out over the given connection type.
     */
    boolean isNetworkAllowed(int netType, int connection);

    byte[] encrypt(byte[] data);

    boolean isNetworkAvailable();

    byte[] compress(byte[] data);
}
