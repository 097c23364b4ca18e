/*
 * Plain mutable record of one delivery's JSON, address, identifiers, counts, and photo and active
 * flags, with no behavior.
 */
package app.delivery;

import org.json.JSONObject;

public final class DeliveryDetails {
	public JSONObject json;
	public String address;
	public String comuna;
	public String orderId;
	public String rut;
	public String batchKey;
	public int status;
	public int total;
	public int pending;
	public boolean isPhotoUploaded;
	public boolean isActive;
}
