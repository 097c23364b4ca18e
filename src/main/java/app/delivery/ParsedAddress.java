package app.delivery;

/**
 * Immutable record whose text fields are normalized or length-capped in the constructor.
 */
public final class ParsedAddress {
	public final String orderId;
	public final String rut;
	public final String addressRaw;
	public final String addressNormalized;
	public final String label;
	public final String comuna;
	public final int width;
	public final int height;
	public final String batchKey;
	public final String phone;
	public final String notes;
	public final boolean isEnvelope;

	public ParsedAddress(String orderIdArg, String rutArg, String addressArg, int widthArg, int heightArg, String labelArg, String comunaArg, String batchKeyArg, String phoneArg, String notesArg, boolean isEnvelopeArg) {
		String orderId = DeliveryScanner.normalizeId(orderIdArg);
		this.orderId = orderId;
		this.rut = DeliveryScanner.normalizeId(rutArg);
		this.addressRaw = DeliveryScanner.normalizeRut(addressArg);
		// Must follow the addressRaw assignment, since it reads the normalized value rather than
		// addressArg.
		this.addressNormalized = DeliveryScanner.resolveCustomerKey(this.addressRaw, labelArg, orderId, isEnvelopeArg);
		this.width = widthArg;
		this.height = heightArg;
		// Limits passed to truncate: label 160, comuna 300, batchKey 100, notes 120.
		this.label = DeliveryScanner.truncate(160, labelArg);
		this.comuna = DeliveryScanner.truncate(300, comunaArg);
		this.batchKey = DeliveryScanner.truncate(100, batchKeyArg);
		this.phone = DeliveryScanner.normalizeMode(phoneArg);
		this.notes = DeliveryScanner.truncate(120, notesArg);
		this.isEnvelope = isEnvelopeArg;
	}
}
