/*
 * Checks service links and the plans holding them. A link is valid only until its end date,
 * copying a plan carries its links, and personal plans (type 1) are left out of the common plan
 * list. The test ends by deleting the copy and its link, so only the original link remains.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ipn.DBTestBase;

public class ServiceLinkManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_service_1", "ipn_service_link_plan_1");
    }

    @Test
    public void serviceLinksAndPlans() throws Exception
    {
        ServiceLinkPlanManager planManager = new ServiceLinkPlanManager(con, 1);
        ServiceLinkPlan plan = new ServiceLinkPlan();
        plan.setTitle("Город");
        planManager.updatePlan(plan);

        ServiceLinkManager linkManager = new ServiceLinkManager(con, 1);
        ServiceLink link = new ServiceLink();
        link.setPlanId(plan.getId());
        link.setServiceID(3);
        // 4294967295 is the largest unsigned 32-bit address, and it must come back unchanged as a
        // long.
        link.setAddr2(4294967295L);
        link.setDirect(ServiceLink.INCOMING_PACKET);
        link.setDate2(new GregorianCalendar(2030, 0, 1));
        linkManager.updateServiceLink(link);
        // The link ends on 1 January 2030, so it is listed for 2025 but not for 2031.
        assertEquals(1, linkManager.getServiceLinkList(plan.getId(), 3, new GregorianCalendar(2025, 0, 1)).size());
        assertEquals(0, linkManager.getServiceLinkList(plan.getId(), 3, new GregorianCalendar(2031, 0, 1)).size());

        // a copy of the plan, as ActionServiceLinkPlanClone makes it
        ServiceLinkPlan copy = planManager.getPlanById(plan.getId());
        copy.setTitle(copy.getTitle() + " копия");
        // Id 0 makes updatePlan store the copy as a new plan with its own id.
        copy.setId(0);
        planManager.updatePlan(copy);
        linkManager.copyLinks(plan.getId(), copy.getId());
        // Service -1 and a null date list every link of the copied plan.
        List<ServiceLink> copied = linkManager.getServiceLinkList(copy.getId(), -1, null);
        assertEquals(1, copied.size());
        assertEquals(3, copied.get(0).getServiceID());
        assertEquals(4294967295L, copied.get(0).getAddr2());
        assertEquals(2, planManager.getPlanList(0).size());

        // a personal plan does not show among the common ones
        ServiceLinkPlan personal = new ServiceLinkPlan();
        personal.setTitle("PERSONAL");
        personal.setType(1);
        planManager.updatePlan(personal);
        assertEquals(2, planManager.getPlanList(0).size());
        // Type argument 0 gives the two common plans; -1 also brings the personal one, three in
        // all.
        assertEquals(3, planManager.getPlanList(-1).size());

        linkManager.deleteServiceLink(copied.get(0).getID());
        planManager.deletePlan(copy.getId());
        assertNull(planManager.getPlanById(copy.getId()));
        assertEquals(1, linkManager.getServiceLinkList().size());
    }
}
