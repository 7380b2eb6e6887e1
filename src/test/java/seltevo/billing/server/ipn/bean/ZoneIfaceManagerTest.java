/*
 * Checks zones and interfaces. The zone list begins with built-in zones with negative ids before
 * the stored ones, and updateZone on a saved zone edits it in place. An interface is keyed by
 * source and number, and a second interface with the same key is refused. Renumbering frees the
 * old key, and deleting the interface and zone leaves neither behind.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import seltevo.billing.common.BaseException;
import seltevo.billing.server.ipn.DBTestBase;

public class ZoneIfaceManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_zone_1", "ipn_iface_1");
    }

    @Test
    public void zonesAndInterfaces() throws Exception
    {
        ZoneManager zm = new ZoneManager(con, 1);
        Zone zone = new Zone();
        zone.setTitle("Город");
        zm.updateZone(zone);
        zone.setTitle("Город-2");
        // The second call edits the same zone, so the list still has one stored zone after the
        // three built-in ones.
        zm.updateZone(zone);
        List<Zone> zones = zm.getZoneList();
        assertEquals(4, zones.size());
        assertEquals(-1, zones.get(0).getId());
        assertEquals("Город-2", zones.get(3).getTitle());
        // Built-in zones have negative ids, with -1 first; -3 is the global zone.
        assertEquals("Глобальная зона", zm.getZoneMap().get(-3).getTitle());

        IfaceManager im = new IfaceManager(con, 1);
        Iface iface = new Iface();
        iface.setSourceId(5);
        iface.setNumber(2);
        iface.setTitle("eth2");
        iface.setZoneId(zone.getId());
        im.updateIface(iface);
        assertEquals(zone.getId(), im.getIface(5, 2).getZoneId());

        Iface dup = new Iface();
        dup.setSourceId(5);
        dup.setNumber(2);
        dup.setTitle("eth2-copy");
        try
        {
            // Source 5 number 2 already exists, so updateIface must throw BaseException and never
            // reach fail().
            im.updateIface(dup);
            fail();
        }
        catch (BaseException e)
        {
            assertEquals("Такой номер в этом источнике уже существует", e.getMessage());
        }

        // Renumbering to 3 frees source 5 number 2.
        iface.setNumber(3);
        im.updateIface(iface);
        assertNull(im.getIface(5, 2));
        assertEquals("eth2", im.getSourceIfacesMap().get(5).get(0).getTitle());

        im.deleteIface(iface.getId());
        zm.deleteZone(zone.getId());
        assertTrue(im.getSourceIfaceList(5).isEmpty());
        assertNull(zm.getZone(zone.getId()));
    }
}
