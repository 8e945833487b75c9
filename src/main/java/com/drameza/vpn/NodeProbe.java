/*
 * Measures TCP connect latency to a host:port endpoint over a non-VPN network with internet
 * access, returning a millisecond figure or a status message. measure parses the text with
 * endpoint and picks a network with physical. It then makes three attempts, each resolving the
 * host through that network on the shared lookup pool and connecting within a 3-second budget, and
 * reduces the successful times with median.
 */
package com.drameza.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class NodeProbe {
    /**
     * Shared by all measure calls; running lookups here lets each one be abandoned after 3
     * seconds.
     */
    private static final ExecutorService dns = Executors.newFixedThreadPool(2);

    static InetSocketAddress endpoint(String value) throws Exception {
        URI u = new URI("tcp://" + value);
        if (u.getHost() == null || u.getPort() < 1 || u.getPort() > 65535 ||
            u.getRawUserInfo() != null || !u.getRawPath().isEmpty() || u.getQuery() != null || u.getFragment() != null)
            throw new IllegalArgumentException();
        return InetSocketAddress.createUnresolved(u.getHost().replace("[", "").replace("]", ""), u.getPort()); }

    static int median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        // measure passes two or three times: with three the middle one is taken, with two they are
        // averaged, e.g. 40 and 51 give 45.5, rounded to 46; the result is never below 1.
        double result = sorted.size() % 2 == 1 ? sorted.get(sorted.size() / 2) :
            (sorted.get(0) + sorted.get(1)) / 2.0;
        return (int) Math.max(1, Math.round(result)); }

    // A network with internet access that is not a VPN
    static boolean physical(ConnectivityManager cm, Network network) {
        NetworkCapabilities c = network == null ? null : cm.getNetworkCapabilities(network);
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN); }

    static String measure(VPNApp app, String value) {
        InetSocketAddress target;
        try { target = endpoint(value); } catch (Exception e) { return "地址无效"; }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        // Otherwise the last non-VPN internet network seen is kept, with the scan stopping early
        // at the first validated one.
        if (!physical(cm, network)) {
            network = null;
            for (Network candidate : cm.getAllNetworks()) {
                if (physical(cm, candidate)) {
                    network = candidate;
                    if (cm.getNetworkCapabilities(candidate).hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        break; } } }
        if (network == null) return "无可用网络";
        Network selected = network;
        List<Long> values = new ArrayList<>();
        boolean timedOut = false;
        for (int attempt = 0; attempt < 3; attempt++) {
            // Checked before every attempt; an interrupted lookup restores the flag so the next
            // pass returns here.
            if (Thread.currentThread().isInterrupted() || !physical(cm, selected)) return "网络已变化";
            long start = SystemClock.elapsedRealtime();
            InetAddress[] addresses;
            // Resolution goes through the selected network, and its time counts against the
            // attempt's 3000 ms budget.
            Future<InetAddress[]> lookup = dns.submit(() -> selected.getAllByName(target.getHostString()));
            try {
                addresses = lookup.get(3, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                timedOut = true;
                continue;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                continue;
            } catch (Exception e) {
                continue;
            } finally {
                lookup.cancel(true);
            }
            for (InetAddress address : addresses) {
                // Each address gets only what is left of that budget; a connect timeout moves on
                // to the next address, and a success ends the attempt.
                int remaining = (int) (3000 - (SystemClock.elapsedRealtime() - start));
                if (remaining <= 0) { timedOut = true; break; }
                try (Socket socket = new Socket()) {
                    socket.bind(new InetSocketAddress(0));
                    ConnectionService service = app.service;
                    // The probe must bypass the tunnel; without protection it cannot measure directly
                    if (service != null && !service.protect(socket)) return "无法直连测量";
                    selected.bindSocket(socket);
                    try {
                        socket.connect(new InetSocketAddress(address, target.getPort()), remaining);
                        values.add(SystemClock.elapsedRealtime() - start);
                        break;
                    } catch (SocketTimeoutException e) {
                        timedOut = true;
                    } catch (IOException ignored) {}
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                    break;
                } catch (Exception e) {
                    break;
                }
            } }
        // A network change during probing discards the times. Two or more successes report the
        // median and one is reported as unstable; with none, any timeout reports a timeout,
        // otherwise a connection failure.
        if (!physical(cm, selected)) return "网络已变化";
        return values.size() >= 2 ? median(values) + " ms" :
            values.size() == 1 ? "连接不稳定" : timedOut ? "超时" : "无法连接"; }
}
