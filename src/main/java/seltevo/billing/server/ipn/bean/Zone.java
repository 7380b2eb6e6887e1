package seltevo.billing.server.ipn.bean;

/**
 * Zone, a row of ipn_zone_<mid>, or one of the built-in zones made by ZoneManager.
 */
public class Zone {
    private int id;
    private String title;

    /**
     * Rows are filled through the setters; the two-argument constructor suits the built-in zones.
     */
    public Zone() {
    }

    public Zone(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
