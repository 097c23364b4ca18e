/*
 * Mutable holder for a record's code, customer, driver, route and timestamp; it has no behavior.
 */
package app.delivery;

public final class RecordDetail {
    public String code;
    public String customer;
    public String driver;
    public String route;
    public long timestamp;
}
