package seltevo.billing.server.ipn.bean;

import ru.seltevo.common.model.ListItem;

/**
 * Plan of service links, a row of ipn_service_link_plan_<mid>; type 0 is a common plan, 1 a
 * personal plan of one address range.
 */
public class ServiceLinkPlan
        implements ListItem
{
    private int id;
    /**
     * Only 0 and 1 have a meaning; setType accepts any int.
     */
    private int type;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
