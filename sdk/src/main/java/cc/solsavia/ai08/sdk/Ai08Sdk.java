/*
 * Bundles one BLE client and one XinWu Wi-Fi client, both built from the application context, so
 * one close() shuts both down.
 */
package cc.solsavia.ai08.sdk;

import android.content.Context;

/** Convenience container managing the lifecycle of both clients. */
public final class Ai08Sdk implements AutoCloseable {
    public static final String VERSION = "1.0.0";
    private final Ai08BleClient ble; private final XinWuWifiClient wifi;
    public Ai08Sdk(Context context, Ai08BleClient.Listener bleListener, XinWuWifiClient.Listener wifiListener) {
        ble=new Ai08BleClient(context.getApplicationContext(),bleListener);
        wifi=new XinWuWifiClient(context.getApplicationContext(),wifiListener);
    }
    public Ai08BleClient ble(){return ble;} public XinWuWifiClient wifi(){return wifi;}
    /**
     * The BLE client closes first; if ble.close() throws, wifi.release() is not reached.
     */
    @Override public void close(){ble.close();wifi.release();}
}
