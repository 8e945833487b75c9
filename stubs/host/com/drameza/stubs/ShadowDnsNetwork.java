// Stand-in for the device's DNS behind Network.getAllByName, which calls Android's
// InetAddress.getAllByNameOnNet, missing on the JVM: it resolves through the JVM's resolver.
package com.drameza.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowDnsNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }
}
