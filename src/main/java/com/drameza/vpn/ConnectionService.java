package com.drameza.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

import lanvatia.Engine;
import lanvatia.Lanvatia;
import lanvatia.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The VPN service: it registers itself with the app while it lives, runs in the foreground, owns
 * the TUN and hands it to the engine.
 */
public final class ConnectionService extends VpnService implements Platform {
    private VPNApp app; private ParcelFileDescriptor tun; private Engine engine;

    @Override public void onCreate() { super.onCreate(); app = (VPNApp) getApplication(); app.service = this; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.brand_logo).setContentTitle("绿灯VPN").setContentText("VPN 隧道已启动").setOngoing(true).build());
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() { disconnect(); if (app.service == this) app.service = null; super.onDestroy(); }

    /** Replaces any running tunnel: a new TUN carries all traffic, and the engine gets its descriptor. */
    synchronized void connect(String config) throws Exception {
        disconnect();
        tun = new Builder().setSession("绿灯VPN").setMtu(1500).addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0).addDnsServer(InetAddress.getByName("172.19.0.2")).establish();
        if (tun == null) throw new Exception("未获得 VPN 授权");
        try { engine = Lanvatia.start(config, tun.getFd(), Locale.getDefault().toLanguageTag(), this); }
        catch (Exception e) { disconnect(); throw e; }
        app.onStateChange(VPNApp.State.UP);
    }

    synchronized void disconnect() {
        if (engine != null) { engine.close(); engine = null; }
        if (tun != null) { try { tun.close(); } catch (Exception ignored) {} tun = null; }
    }

    /** The interface of the active network, which the engine's own sockets leave through. */
    @Override public String interfaceName() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        LinkProperties link = cm.getLinkProperties(cm.getActiveNetwork());
        return link == null || link.getInterfaceName() == null ? "" : link.getInterfaceName();
    }

    /** The device's interfaces that are up, other than loopback and tunnels: name, index, MTU and addresses. */
    @Override public String interfacesJSON() {
        JSONArray list = new JSONArray();
        try { for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback() || nic.isPointToPoint()) continue;
            JSONArray addresses = new JSONArray(); for (InterfaceAddress a : nic.getInterfaceAddresses()) addresses.put(a.getAddress().getHostAddress().replaceAll("%.*", "") + "/" + a.getNetworkPrefixLength());
            list.put(new JSONObject().put("name", nic.getName()).put("index", nic.getIndex()).put("mtu", nic.getMTU()).put("addresses", addresses)); } }
        catch (Exception ignored) {}
        return list.toString();
    }
}
