/*
 * Mutable holder grouping delivery details, raw JSON, child entries, a retry count and a dirty
 * flag.
 */
package app.delivery;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BatchItem {
	public DeliveryDetails details;
	public final ArrayList children = new ArrayList();
	public JSONObject json;
	public int retryCount;
	public boolean dirty;
}
