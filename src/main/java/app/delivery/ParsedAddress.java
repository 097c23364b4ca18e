/*
 * Immutable parsed scan result. The constructor normalizes task, order and customer identifiers
 * with normalizeRut, derives the customer key, truncates the text fields and normalizes the mode;
 * box, total and explicitTaskId are stored as given.
 */
package app.delivery;

public final class ParsedAddress {
	public final String taskId;
	public final String orderId;
	public final String rut;
	public final String customerKey;
	public final String company;
	public final String address;
	public final int box;
	public final int total;
	public final String comuna;
	public final String mode;
	public final String depotName;
	public final boolean explicitTaskId;

	public ParsedAddress(String taskIdArg, String orderIdArg, String rutArg, int boxArg, int totalArg, String companyArg, String addressArg, String comunaArg, String modeArg, String depotNameArg, boolean explicitTaskIdArg) {
		// Kept in a local so resolveCustomerKey gets the normalized task id, not taskIdArg.
		String taskId = DeliveryScanner.normalizeRut(taskIdArg);
		this.taskId = taskId;
		this.orderId = DeliveryScanner.normalizeRut(orderIdArg);
		this.rut = DeliveryScanner.normalizeRut(rutArg);
		// Must follow the rut assignment, since it reads the normalized value rather than
		// rutArg.
		this.customerKey = DeliveryScanner.resolveCustomerKey(this.rut, companyArg, taskId, explicitTaskIdArg);
		this.box = boxArg;
		this.total = totalArg;
		// Limits passed to truncate: company 160, address 300, comuna 100, depotName 120.
		this.company = DeliveryScanner.truncate(160, companyArg);
		this.address = DeliveryScanner.truncate(300, addressArg);
		this.comuna = DeliveryScanner.truncate(100, comunaArg);
		this.mode = DeliveryScanner.normalizeMode(modeArg);
		this.depotName = DeliveryScanner.truncate(120, depotNameArg);
		this.explicitTaskId = explicitTaskIdArg;
	}
}
