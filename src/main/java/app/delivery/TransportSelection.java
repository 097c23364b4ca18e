/*
 * Pairs a key, with null turned into "", with a TransportOrder stored as given.
 */
package app.delivery;

public final class TransportSelection {
    public final String key;
    public final TransportOrder transport;

    public TransportSelection(String key, TransportOrder transportOrder) {
        this.key = key == null ? "" : key;
        this.transport = transportOrder;
    }
}
