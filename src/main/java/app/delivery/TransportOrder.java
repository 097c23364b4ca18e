/*
 * Immutable order record. Its constructor turns null remark, note, contact and extra into empty
 * strings and trims extra only. It normalises transportType to "shipping", "delivery" or "". id,
 * reference and label are stored as given and may be null.
 */
package app.delivery;

import java.util.Locale;

public final class TransportOrder {
    public final String id;
    public final String reference;
    public final String label;
    public final int sequence;
    public final int total;
    public final String remark;
    public final String note;
    public final String contact;
    public final String transportType;
    public final String extra;
    public final boolean locked;

    public TransportOrder(String id, String reference, String label, int sequence, int total, String remark, String note, String contact, String transportType, String extra, boolean locked) {
        this.id = id;
        this.reference = reference;
        this.label = label;
        this.sequence = sequence;
        this.total = total;
        // Starts empty and serves both as the null default for text fields and as the fallback
        // transport type.
        String resolvedType = "";
        this.remark = remark == null ? resolvedType : remark;
        this.note = note == null ? resolvedType : note;
        this.contact = contact == null ? resolvedType : contact;
        this.extra = extra == null ? resolvedType : extra.trim();
        // Trimming and uppercasing with Locale.ROOT makes " s " and "Shipping" both match; an
        // unknown code such as "X" leaves the type as "".
        String upperCase = transportType == null ? resolvedType : transportType.trim().toUpperCase(Locale.ROOT);
        if ("S".equals(upperCase) || "SHIPPING".equals(upperCase)) {
            resolvedType = "shipping";
        } else if ("D".equals(upperCase) || "DELIVERY".equals(upperCase)) {
            resolvedType = "delivery";
        }
        this.transportType = resolvedType;
        this.locked = locked;
    }
}
